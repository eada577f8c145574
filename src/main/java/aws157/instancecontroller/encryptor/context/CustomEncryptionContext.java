/*
 * Holds the settings of a custom key provider (the provider class name, the provider value and a
 * list of parameters) and builds a passphrase provider from them on request. Each
 * newLUKSPassphraseProvider call creates a fresh S3 client wrapped for retries. It then hands that
 * client, this context and the supplied file provider to CustomLUKSPassphraseProvider.
 */
package aws157.instancecontroller.encryptor.context;

import aws157.instancecontroller.encryptor.provider.CustomLUKSPassphraseProvider;
import aws157.instancecontroller.encryptor.provider.EncryptedPassphraseFileProvider;
import aws157.instancecontroller.encryptor.provider.LUKSPassphraseProvider;
import aws157.instancecontroller.util.AWSClientFactory;
import aws157.instancecontroller.util.RetryableAWSClientFactory;

import com.amazonaws.services.s3.AmazonS3;

import java.util.List;

/**
 * A Custom EncryptionContext that encrypts the disks using a password sourced from a custom provider.
 */
public class CustomEncryptionContext extends EncryptionContext {
    private String customEncryptionKeyProvider;
    private List<String> customEncryptionKeyParams;
    private String customProviderClassName;

    /**
     * The class name comes before the provider value here, unlike the field order, so callers must
     * pass arguments in this sequence. The parameter list is stored as given.
     */
    public CustomEncryptionContext(boolean diskEncryptionEnabled,
                                   String customProviderClassName,
                                   String customEncryptionKeyProvider,
                                   List<String> customEncryptionKeyParams) {
        super(diskEncryptionEnabled);
        this.customEncryptionKeyProvider = customEncryptionKeyProvider;
        this.customEncryptionKeyParams = customEncryptionKeyParams;
        this.customProviderClassName = customProviderClassName;
    }

    public String getCustomEncryptionKeyProvider() {
        return customEncryptionKeyProvider;
    }

    public List<String> getCustomEncryptionKeyParams() {
        return customEncryptionKeyParams;
    }

    public String getCustomProviderClassName() {
        return customProviderClassName;
    }

    @Override
    public LUKSPassphraseProvider newLUKSPassphraseProvider(EncryptedPassphraseFileProvider
                                                            encryptedPassphraseFileProvider) {
        // A new client is built on every call, and nothing is cached between calls.
        AmazonS3 retryableS3 = RetryableAWSClientFactory.newRetryableAmazonS3Client(AWSClientFactory.newS3());
        return new CustomLUKSPassphraseProvider(this, retryableS3, encryptedPassphraseFileProvider);
    }

}
