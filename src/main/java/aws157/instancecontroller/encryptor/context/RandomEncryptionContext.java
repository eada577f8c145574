/*
 * Context for the random-key mode: it ignores the passphrase file provider it is given and returns
 * a new RandomLUKSPassphraseProvider on every call. It keeps no client and no state besides the
 * enabled flag.
 */
package aws157.instancecontroller.encryptor.context;

import aws157.instancecontroller.encryptor.provider.EncryptedPassphraseFileProvider;
import aws157.instancecontroller.encryptor.provider.LUKSPassphraseProvider;
import aws157.instancecontroller.encryptor.provider.RandomLUKSPassphraseProvider;

/**
 * EncryptionContext implementation that generates a new random encryption key, and returns it as the key.
 */
public class RandomEncryptionContext extends EncryptionContext {

    public RandomEncryptionContext(boolean encryptionEnabled) {
        super(encryptionEnabled);
    }

    @Override
    public LUKSPassphraseProvider newLUKSPassphraseProvider(EncryptedPassphraseFileProvider
                                                                    encryptedPassphraseFileProvider) {
        return new RandomLUKSPassphraseProvider();
    }
}
