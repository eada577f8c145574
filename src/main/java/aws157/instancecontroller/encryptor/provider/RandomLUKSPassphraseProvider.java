package aws157.instancecontroller.encryptor.provider;

import java.util.UUID;

/**
 * A {@link LUKSPassphraseProvider} that generates UUID as passphrase.
 */
public class RandomLUKSPassphraseProvider implements LUKSPassphraseProvider {

	@Override
	public String getPassphrase() {
		// Nothing is stored, so every call returns a different 36-character value.
		return UUID.randomUUID().toString();
	}
}
