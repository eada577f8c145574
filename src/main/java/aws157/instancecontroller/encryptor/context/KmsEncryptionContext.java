/*
 * Builds a KMS-backed passphrase provider for a given key ARN. On each newLUKSPassphraseProvider
 * call it reads the instance's client settings from user data and turns any proxy settings into an
 * SDK ClientConfiguration. It creates a KMS client with that configuration, or without one when
 * none is set, and wraps the client for retries. The client, this context and the file provider
 * then go to KmsLUKSPassphraseProvider.
 */
package aws157.instancecontroller.encryptor.context;

import aws157.instancecontroller.client.AwsClientConfiguration;
import aws157.instancecontroller.encryptor.provider.EncryptedPassphraseFileProvider;
import aws157.instancecontroller.encryptor.provider.KmsLUKSPassphraseProvider;
import aws157.instancecontroller.encryptor.provider.LUKSPassphraseProvider;
import aws157.instancecontroller.util.AWSClientFactory;
import aws157.instancecontroller.util.Ec2Metadata;
import aws157.instancecontroller.util.RetryableAWSClientFactory;
import aws157.instancecontroller.util.userdata.UserDataProvider;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.services.kms.AWSKMS;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import javax.annotation.Nullable;

/**
 * A KMS-based EncryptionContext.
 */
public class KmsEncryptionContext extends EncryptionContext {
    private String kmsKeyArn;

    public KmsEncryptionContext(boolean encryptionEnabled, String kmsKeyArn) {
        super(encryptionEnabled);
        this.kmsKeyArn = kmsKeyArn;
    }

    public String getKmsKeyArn() {
        return this.kmsKeyArn;
    }

    @Override
    public LUKSPassphraseProvider newLUKSPassphraseProvider(EncryptedPassphraseFileProvider
                                                                    encryptedPassphraseFileProvider) {
        // User data is fetched first and then converted, so a missing configuration travels on as
        // an absent Optional rather than as a null.
        Optional<ClientConfiguration> clientConfigurationOptional =
                toClientConfiguration(getInstanceAwsClientConfigurationFromUserData());
        AWSKMS retryableKms =
                RetryableAWSClientFactory.newRetryableAWSKMSClient(AWSClientFactory.newKms(clientConfigurationOptional));
        return new KmsLUKSPassphraseProvider(this, retryableKms, encryptedPassphraseFileProvider);
    }

    private static Optional<AwsClientConfiguration> getInstanceAwsClientConfigurationFromUserData() {
        new Ec2Metadata();
        // This field is null when user data carries no client configuration, and fromNullable
        // turns that into an absent Optional.
        AwsClientConfiguration awsClientConfiguration = UserDataProvider.getUserData().instanceAwsClientConfiguration;
        return Optional.fromNullable(awsClientConfiguration);
    }

    private static Optional<ClientConfiguration> toClientConfiguration(Optional<AwsClientConfiguration>
                                                                               awsClientConfigurationOptional) {
        // Guava's transform calls apply only when a value is present, so the @Nullable argument is
        // not null in practice. An absent input comes back absent without building a
        // ClientConfiguration.
        return awsClientConfigurationOptional.transform(new Function<AwsClientConfiguration,
                ClientConfiguration>() {
            @Nullable
            @Override
            public ClientConfiguration apply(@Nullable AwsClientConfiguration awsClientConfiguration) {
                // Only the six proxy fields are copied, and every other client setting keeps the
                // default of a new ClientConfiguration.
                ClientConfiguration clientConfiguration = new ClientConfiguration();
                clientConfiguration.setProxyDomain(awsClientConfiguration.getProxyDomain());
                clientConfiguration.setProxyHost(awsClientConfiguration.getProxyHost());
                clientConfiguration.setProxyPassword(awsClientConfiguration.getProxyPassword());
                clientConfiguration.setProxyUsername(awsClientConfiguration.getProxyUsername());
                clientConfiguration.setProxyWorkstation(awsClientConfiguration.getProxyWorkstation());
                clientConfiguration.setProxyPort(awsClientConfiguration.getProxyPort());
                return clientConfiguration;
            }
        });
    }
}
