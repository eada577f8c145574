/*
 * Supplies AWS credentials through the SDK provider chain. The first source is the static keys
 * fs.s3.awsAccessKeyId and fs.s3.awsSecretAccessKey from the core-site configuration group. The
 * chain falls back to the instance profile provider when that first provider throws. The
 * configuration-backed provider builds its credentials lazily on first use and then keeps
 * returning the same object.
 */
package aws157.instancecontroller.util;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.config.ConfigGroup;
import aws157.instancecontroller.config.ConfigSet;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSCredentialsProviderChain;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmrCredentialsProvider extends AWSCredentialsProviderChain {
    
    private static final Logger LOG = LoggerFactory.getLogger(EmrCredentialsProvider.class);

    /**
     * Order sets precedence: keys configured in core-site win over instance profile credentials.
     */
    public EmrCredentialsProvider(Context context) {
        super(
            new AWSCredentialsProvider[] {
                new Ec2MetadataCredentialsProvider(context),
                new InstanceProfileCredentialsProvider()
            });
    }
    

    /**
     * Implementation of the AWSCredentialsProvider interface that loads the AWS credentials
     * from Ec2 Instance Metadata if the hadoop core-site has a awsAccessKeyId configuration.
     * If accessKey and secretKey are null, instances will use instance profile credentials.
     * 
     */
    private static class Ec2MetadataCredentialsProvider implements AWSCredentialsProvider {

        private final Context context;
        /**
         * Stays null until a refresh succeeds; if refresh throws, it remains null and the next
         * getCredentials call retries the configuration lookup.
         */
        private AWSCredentials credentials;

        public Ec2MetadataCredentialsProvider(Context context) {
            this.context = context;
            credentials = null;
        }

        @Override
        public AWSCredentials getCredentials() {
            if (credentials == null) {
                // Lazy: the configuration is read on first request, not at construction.
                refresh();
            }
            return credentials;
        }

        @Override
        public void refresh() {
            ConfigSet configSet = context.getConfigSet();
            String accessKey = null;
            String secretKey = null;
            if (configSet.containsClassification("core-site")) {
                ConfigGroup configGroup = context.getConfigSet().getGroup("core-site");
                if (configGroup.containsKey("fs.s3.awsAccessKeyId")) {
                    accessKey = configGroup.getValue("fs.s3.awsAccessKeyId");
                }
                if (configGroup.containsKey("fs.s3.awsSecretAccessKey")) {
                    secretKey = configGroup.getValue("fs.s3.awsSecretAccessKey");
                }
            }
            // Only masked forms of the keys are logged.
            LOG.debug("Creating Ec2MetadataCredentialsProvider accessKey={}, secretKey={}",
                    getPrintableCredential(accessKey), getPrintableCredential(secretKey));
            // BasicAWSCredentials check for null accessKey or secretKey upon construction and
            // throw IllegalArgumentException.
            credentials = new BasicAWSCredentials(accessKey, secretKey);
        }

        // Return the first 3 chars of the credential, followed by an ellipsis
        private String getPrintableCredential(String value) {
            if (value == null) {
                return value;
            }
            // Values shorter than 3 characters come back whole; for example, "abcdef" becomes
            // "abc..." and "ab" stays "ab".
            if (value.length() < 3) {
                return value;
            }
            return value.substring(0, 3) + "...";
        }
    }
}
