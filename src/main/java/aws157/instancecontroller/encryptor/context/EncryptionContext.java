/*
 * Base type for the encryption modes: it fixes at construction whether at-rest encryption is on,
 * and each subclass decides which LUKS passphrase provider to build from a provider of the
 * encrypted passphrase file.
 */
package aws157.instancecontroller.encryptor.context;

import aws157.instancecontroller.encryptor.provider.EncryptedPassphraseFileProvider;
import aws157.instancecontroller.encryptor.provider.LUKSPassphraseProvider;

/**
 * Selects the encryption configuration & implementation for the disk encryptor.
 */
public abstract class EncryptionContext {
    private boolean atRestEncryptionEnabled;

    public EncryptionContext(boolean atRestEncryptionEnabled) {
        this.atRestEncryptionEnabled = atRestEncryptionEnabled;
    }

    public boolean isEncryptionEnabled() {
        return atRestEncryptionEnabled;
    }

    public abstract LUKSPassphraseProvider newLUKSPassphraseProvider(EncryptedPassphraseFileProvider
                                                                             encryptedPassphraseFileProvider);

}
