package aws157.instancecontroller.client;

import java.util.List;

/**
 * How the local disks are encrypted, from the user data. The mode picks which of the key settings
 * apply: the custom provider ones for Custom, the KMS key for AwsKms, none for RandomKey.
 */
public class DiskEncryptionConfiguration {

    public enum EncryptionMode {
        Custom,
        AwsKms,
        RandomKey
    }

    private boolean encryptionEnabled;
    private EncryptionMode encryptionMode;
    private String customEncryptionKeyProviderClass;
    private String customEncryptionKeyProvider;
    private List<String> customEncryptionKeyProviderParams;
    private String kmsKeyArn;

    public boolean isEncryptionEnabled() {
        return encryptionEnabled;
    }

    public EncryptionMode getEncryptionMode() {
        return encryptionMode;
    }

    public String getCustomEncryptionKeyProviderClass() {
        return customEncryptionKeyProviderClass;
    }

    public String getCustomEncryptionKeyProvider() {
        return customEncryptionKeyProvider;
    }

    public List<String> getCustomEncryptionKeyProviderParams() {
        return customEncryptionKeyProviderParams;
    }

    public String getKmsKeyArn() {
        return kmsKeyArn;
    }
}
