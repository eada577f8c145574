/*
 * Builds KMS and S3 clients that take credentials from the EC2 instance profile and use the region
 * found when the class loads. When the loaded application properties give a non-empty endpoint,
 * the client is pointed at that endpoint.
 */
package aws157.instancecontroller.util;

import aws157.instancecontroller.ApplicationProperties;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kms.AWSKMS;
import com.amazonaws.services.kms.AWSKMSClient;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AWSClientFactory class is used to create different AWS clients
 */

public final class AWSClientFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(AWSClientFactory.class);
    /**
     * The region and properties are resolved once, when the class is first used, and are shared by
     * every client made afterwards.
     */
    private static final Region CURRENT_REGION = Regions.getCurrentRegion();
    private static final ApplicationProperties PROPERTIES = ApplicationProperties.loadDefault();

    private AWSClientFactory() {
    }

    public static AWSKMS newKms() {
        return newKms(Optional.<ClientConfiguration>absent());
    }

    /**
     * An absent configuration builds the client with SDK defaults; a present one is passed to the
     * constructor and logged.
     */
    public static AWSKMS newKms(Optional<ClientConfiguration> clientConfigurationOptional) {
        if (clientConfigurationOptional.isPresent()) {
            LOGGER.info("Client configuration found for KMS client");
        }
        AWSKMS awskms = clientConfigurationOptional.isPresent() ? new AWSKMSClient(
                new InstanceProfileCredentialsProvider(),
                clientConfigurationOptional.get()) : new AWSKMSClient(
                new InstanceProfileCredentialsProvider());
        awskms.setRegion(CURRENT_REGION);
        // setEndpoint comes after setRegion, so a configured endpoint replaces the one the region
        // would choose.
        if (!Strings.isNullOrEmpty(PROPERTIES.getKmsEndpoint())) {
            awskms.setEndpoint(PROPERTIES.getKmsEndpoint());
        }
        return awskms;
    }

    public static AmazonS3 newS3() {
        AmazonS3 s3 = new AmazonS3Client(new InstanceProfileCredentialsProvider());
        s3.setRegion(CURRENT_REGION);
        if (!Strings.isNullOrEmpty(PROPERTIES.getS3Endpoint())) {
            s3.setEndpoint(PROPERTIES.getS3Endpoint());
        }
        return s3;
    }
}
