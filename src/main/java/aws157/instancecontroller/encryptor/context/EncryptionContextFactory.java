/*
 * Maps a disk encryption configuration to the matching EncryptionContext by its encryption mode.
 * Every context gets the enabled flag, and each mode reads only the fields it needs.
 */
package aws157.instancecontroller.encryptor.context;

import aws157.instancecontroller.client.DiskEncryptionConfiguration;
import aws157.instancecontroller.encryptor.EMRDiskEncryptorException;

public final class EncryptionContextFactory {
    private EncryptionContextFactory() {
    }

    public static EncryptionContext newEncryptionContext(DiskEncryptionConfiguration context) {
        switch (context.getEncryptionMode()) {
            case Custom:
                return new CustomEncryptionContext(context.isEncryptionEnabled(),
                                                   context.getCustomEncryptionKeyProviderClass(),
                                                   context.getCustomEncryptionKeyProvider(),
                                                   context.getCustomEncryptionKeyProviderParams());
            // Only this branch reads the KMS key ARN, just as only the Custom branch reads the
            // custom provider fields.
            case AwsKms:
                return new KmsEncryptionContext(context.isEncryptionEnabled(), context.getKmsKeyArn());
            case RandomKey:
                return new RandomEncryptionContext(context.isEncryptionEnabled());
            // Any other mode value ends in an EMRDiskEncryptorException carrying
            // UNKNOWN_ENCRYPTION_MODE and the mode. A null mode fails earlier, since switching on
            // a null enum throws NullPointerException.
            default:
                throw new EMRDiskEncryptorException(EMRDiskEncryptorException.ErrorCode.UNKNOWN_ENCRYPTION_MODE,
                        context.getEncryptionMode());
        }
    }
}
