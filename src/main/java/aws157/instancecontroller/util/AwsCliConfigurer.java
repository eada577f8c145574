package aws157.instancecontroller.util;

import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.HadoopConfigurator;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a default-profile AWS CLI config from the S3 keys in the Hadoop configuration when no
 * instance profile is present.
 */
public class AwsCliConfigurer {
    private static final Logger logger = LoggerFactory.getLogger(AwsCliConfigurer.class);
    private static final String AWS_CLI_CONFIG_FILE_PATH = "/home/hadoop/.aws/config";
    // keys used in core-site.xml to configure s3 credentials.
    protected static final String FS_S3_AWSACCESSKEYID = "fs.s3.awsAccessKeyId";
    protected static final String FS_S3_AWSSECRETACCESSKEY = "fs.s3.awsSecretAccessKey";

    public static void config(ExtraInstanceData extraInstanceData, Map<String, HadoopConfigurator.ConfigEntry> config) {
        config(extraInstanceData, config, AWS_CLI_CONFIG_FILE_PATH);
    }

    /**
     * If aws cli config file doesn't exist, then a new config file will be created from the
     * s3 credentials in the given configuration.
     *
     * @return true if a new config file is created.
     * @return false if fail to create a new config file or a config file already exists.
     */
    protected static boolean config(ExtraInstanceData extraInstanceData,
                                    Map<String, HadoopConfigurator.ConfigEntry> config,
                                    String awsCliConfigFilePath) {
        // A null flag counts as no instance profile. With a profile, the CLI finds credentials on
        // its own.
        if (extraInstanceData.hasIAMInstanceProfile != null && extraInstanceData.hasIAMInstanceProfile) {
            logger.info("AWS CLI is already configured because instance profile was specified.");
            return false;
        }

        // if config file or directory already exists, then no need to create a new one.
        File awsCliConfigFile = new File(awsCliConfigFilePath);
        // Never overwrites: an existing file or a directory at this path both stop here.
        if (awsCliConfigFile.exists()) {
            logger.info("{} already exists as a {}.", awsCliConfigFilePath, (awsCliConfigFile.isFile()) ? "file" : "directory");
            return false;
        }

        // if either access key or secret access key is null or empty, don't create config file.
        HadoopConfigurator.ConfigEntry accessKeyEntry = config.get(FS_S3_AWSACCESSKEYID);
        // Both keys must be non-empty; nothing is written if either one is missing.
        if (accessKeyEntry == null || Strings.isNullOrEmpty(accessKeyEntry.getValue())) {
            logger.warn("Failed to configure AWS CLI: {} is not specified.", FS_S3_AWSACCESSKEYID);
            return false;
        }
        String accessKey = accessKeyEntry.getValue();

        HadoopConfigurator.ConfigEntry secretKeyEntry = config.get(FS_S3_AWSSECRETACCESSKEY);
        if (secretKeyEntry == null || Strings.isNullOrEmpty(secretKeyEntry.getValue())) {
            logger.warn("Failed to configure AWS CLI: {} is not specified.", FS_S3_AWSSECRETACCESSKEY);
            return false;
        }
        String secretKey = secretKeyEntry.getValue();

        // if parent of config file does not exist, then create it.
        File dir = awsCliConfigFile.getParentFile();
        // An existing parent is reused; otherwise the whole chain of directories is created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            logger.warn("Failed to configure AWS CLI: cannot create directories {}.", dir.getAbsolutePath());
            return false;
        }

        // Returns true only once the bytes are written. A write failure can leave a partial file,
        // which makes later calls stop at the exists check.
        try (FileOutputStream os = new FileOutputStream(awsCliConfigFile)){
            os.write(getUTF8Content(accessKey, secretKey));
            logger.info("AWS CLI config file {} has been created.", awsCliConfigFilePath);
            return true;
        } catch (IOException ioe) {
            logger.warn("Failed to configure AWS CLI.", ioe);
            return false;
        }
    }

    /**
     * Keys "A" and "B" give "[default]\naws_access_key_id = A\naws_secret_access_key = B\n".
     * Values are not escaped.
     */
    protected static byte[] getUTF8Content(String accessKey, String secretKey) throws IOException {
        StringBuilder content = new StringBuilder();
        content.append("[default]\n");
        content.append("aws_access_key_id = " + accessKey + "\n");
        content.append("aws_secret_access_key = " + secretKey + "\n");
        return content.toString().getBytes(StandardCharsets.UTF_8.name());
    }
}
