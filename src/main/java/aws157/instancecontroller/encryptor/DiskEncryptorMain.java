/*
 * Command-line entry point that takes block device paths as arguments, LUKS-encrypts or opens
 * them, and prints one resulting device path per line on standard output. It first points log4j at
 * a rolling file, requires /dev/shm to exist, and reads the disk encryption configuration from
 * user data. With no configuration, the input paths are printed unchanged. On success it stores a
 * SUCCEEDED result as JSON and prints the mapper paths. On any failure it stores a FAILED result
 * with an error code and prints a list built from each device's current encryption state.
 */
package aws157.instancecontroller.encryptor;

import aws157.instancecontroller.client.DiskEncryptionConfiguration;
import aws157.instancecontroller.encryptor.EMRDiskEncryptorException.ErrorCode;
import aws157.instancecontroller.encryptor.EncryptionResult.Result;
import aws157.instancecontroller.encryptor.provider.EncryptedPassphraseFileImpl;
import aws157.instancecontroller.util.Ec2Metadata;
import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.userdata.UserDataProvider;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskEncryptorMain {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiskEncryptorMain.class);
    private static final String TMPFS_PATH = "/dev/shm";

    public static void main(String [] args) {
        // Output keeps argument order. With no arguments and a configuration present, the
        // encryptor throws EMPTY_DEVICE_LIST, which leads to a FAILED result and empty output.
        List<String> devices = Arrays.asList(args);
        try {
            // Logging is configured before anything else, so the tmpfs failure below is also
            // written to the log file.
            configLog4j();
            // The plaintext passphrase key file lives under /dev/shm, so encryption cannot proceed
            // without it.
            if (!isTmpFSExists(TMPFS_PATH)) {
                throw new EMRDiskEncryptorException(EMRDiskEncryptorException.ErrorCode.TMPFS_NOT_FOUND);
            }

            Optional<DiskEncryptionConfiguration> diskEncryptionConfigurationOptional = getDiskEncryptionConfiguration();
            if (!diskEncryptionConfigurationOptional.isPresent()) {
                LOGGER.info("Cannot find disk encryption configuration in user data. do nothing.");
                printStandardOut(devices);
                return;
            }
            DiskEncryptor diskEncryptor = aws157.instancecontroller.encryptor.LUKSDiskEncryptor.newDiskEncryptor(
                diskEncryptionConfigurationOptional.get(),
                new EncryptionCommandExecutorImpl(), EncryptedPassphraseFileImpl.getInstance());

            List<String> encryptedDevices = diskEncryptor.encryptOrOpen(devices);
            storeEncryptionResult(new EncryptionResult(Result.SUCCEEDED));
            printStandardOut(encryptedDevices);
        } catch (EMRDiskEncryptorException e) {
            LOGGER.error("Disk encryption failed", e);
            storeEncryptionResult(new EncryptionResult(Result.FAILED, e));
            printStandardOut(buildOutputList(devices));
        } catch (Throwable ex) {
            LOGGER.error("Unhandled disk encrypted failure", ex);
            storeEncryptionResult(
                new EncryptionResult(Result.FAILED, new EMRDiskEncryptorException(ErrorCode.DISK_ENCRYPTION_ERROR,
                    ex.getMessage())));
            printStandardOut(buildOutputList(devices));
        }
    }

    /**
     * Resetting the repository drops any previous appenders, so this process logs only to this
     * file, at INFO and above.
     */
    private static void configLog4j() {
        org.apache.log4j.Logger rootLogger = org.apache.log4j.Logger.getRootLogger();
        rootLogger.getLoggerRepository().resetConfiguration();

        DailyRollingFileAppender fileAppender = new DailyRollingFileAppender();
        fileAppender.setName("diskEncryptorAppender");
        fileAppender.setFile("/var/setup-devices/logs/setup-devices/DiskEncryptor.log");
        fileAppender.setLayout(new PatternLayout("%d{ISO8601} %p %t: %m%n"));
        fileAppender.setThreshold(Level.INFO);
        // The hour field in the pattern makes the file roll over hourly. Older files get that
        // date-and-hour suffix.
        fileAppender.setDatePattern("." + "yyyy-MM-dd-HH");
        fileAppender.setAppend(true);
        // The file is opened only once activateOptions runs, which must happen after all the
        // setters.
        fileAppender.activateOptions();

        rootLogger.addAppender(fileAppender);
    }

    private static Optional<DiskEncryptionConfiguration> getDiskEncryptionConfiguration() {
        new Ec2Metadata();
        DiskEncryptionConfiguration userDataDiskEncryptionConfiguration =
            UserDataProvider.getUserData().diskEncryptionConfiguration;
        // Absent when user data carries no encryption configuration, which main treats as nothing
        // to do.
        return Optional.fromNullable(userDataDiskEncryptionConfiguration);
    }

    private static void printStandardOut(List<String> encryptedDevices) {
        for(String device : encryptedDevices) {
            System.out.println(device);
        }
    }

    /**
     * Builds a best-effort device list after a failure. A device that already has a LUKS header is
     * reported by its mapper path, for example /dev/xvdb becomes /dev/mapper/xvdb. Any other
     * device, or one whose check throws (including a missing device), is reported by its input
     * path.
     */
    private static List<String> buildOutputList(List<String> inputDevices) {
        List<String> deviceOutputList = Lists.newArrayList();
        EncryptionCommandExecutor luksCmdExecutor = new EncryptionCommandExecutorImpl();
        for (String device: inputDevices) {
            try {
                if (luksCmdExecutor.isDiskEncrypted(device)) {
                    deviceOutputList.add(luksCmdExecutor.getEncryptedDeviceFor(device));
                } else {
                    deviceOutputList.add(device);
                }
            } catch (Exception e) {
                LOGGER.warn("Cannot determine encryption state of " + device, e);
                deviceOutputList.add(device);
            }
        }
        return deviceOutputList;
    }

    /**
     * Gson skips null fields by default, so a success result serializes with only the result
     * field.
     */
    private static void storeEncryptionResult(EncryptionResult encryptionResult) {
        Gson gson = new Gson();
        String encryptionResultLog = gson.toJson(encryptionResult);
        FileUtils.writeStringToFile(encryptionResultLog, EncryptedDiskConstants.ENCRYPTION_RESULT_PATH);
    }

    private static boolean isTmpFSExists(String path) {
        return FileUtils.dirExists(path);
    }
}
