/*
 * Runs cryptsetup through sudo to check, format and open LUKS devices, and times each run. Each
 * command is built from a template, split on whitespace and handed to ProcessRunner. Mapped paths
 * are derived rather than read from cryptsetup: the device's last path segment is appended to the
 * mapper prefix. Format and open throw a RuntimeException holding stderr on a nonzero exit. Every
 * operation first checks that its inputs exist, and each successful one logs its duration in whole
 * seconds.
 */
package aws157.instancecontroller.encryptor;

import static aws157.instancecontroller.encryptor.EncryptedDiskConstants.LUKS_ENCRYPTED_DEVICE_PREFIX;

import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.ProcessRunner;
import aws157.instancecontroller.util.ProcessRunner.CommandResult;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptionCommandExecutorImpl implements EncryptionCommandExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(EncryptionCommandExecutorImpl.class);

    /**
     * Because the commands are split on whitespace, device and key-file paths must not contain
     * spaces, or the arguments shift.
     */
    private static final String IS_LUKS_CMD = "sudo cryptsetup isLuks %s";
    private static final String LUKS_OPEN_CMD = "sudo cryptsetup luksOpen -q --key-file %s %s %s";
    private static final String LUKS_FORMAT_CMD = "sudo cryptsetup luksFormat -q --key-file %s %s";

    @Override
    public String encryptDisk(String passphrasePath, String deviceToEncrypt) {
        // The checks throw NullPointerException or IllegalArgumentException, both
        // RuntimeExceptions, which LUKSDiskEncryptor catches and wraps.
        Preconditions.checkNotNull(passphrasePath);
        Preconditions.checkArgument(isPassphraseFileExists(passphrasePath));
        Preconditions.checkArgument(isDeviceExists(deviceToEncrypt));

        Stopwatch stopwatch = Stopwatch.createStarted();
        // luksFormat does not create a mapping, so this path only becomes usable once
        // openEncryptedDisk maps the device under the same name.
        String encryptedDevicePath = getEncryptedDeviceFor(deviceToEncrypt);

        execCommand(String.format(LUKS_FORMAT_CMD, passphrasePath, deviceToEncrypt), true);
        stopwatch.stop();
        // Elapsed time is truncated, so a 900 ms run logs 0 seconds.
        long duration = stopwatch.elapsed(TimeUnit.SECONDS);
        LOG.info("encryptDisk {} took {} seconds", deviceToEncrypt, duration);
        return encryptedDevicePath;
    }

    @Override
    public String openEncryptedDisk(String passphrasePath, String deviceToOpen) {
        Preconditions.checkNotNull(passphrasePath);
        Preconditions.checkArgument(isPassphraseFileExists(passphrasePath));
        Preconditions.checkArgument(isDeviceExists(deviceToOpen));

        Stopwatch stopwatch = Stopwatch.createStarted();
        // The last path segment serves as the luksOpen mapping name, so /dev/xvdb is mapped as
        // xvdb and the returned /dev/mapper/xvdb matches it.
        String encryptedMnt = getDeviceName(deviceToOpen);
        String encryptedDevicePath = getEncryptedDeviceFor(deviceToOpen);

        execCommand(String.format(LUKS_OPEN_CMD, passphrasePath, deviceToOpen, encryptedMnt), true);
        stopwatch.stop();
        long duration = stopwatch.elapsed(TimeUnit.SECONDS);
        LOG.info("OpenEncryptedDisk {} took {} seconds", deviceToOpen, duration);
        return encryptedDevicePath;
    }

    @Override
    public boolean isDiskEncrypted(String device) {
        Preconditions.checkArgument(isDeviceExists(device));

        Stopwatch stopwatch = Stopwatch.createStarted();

        // isLuks exits with 0 for a LUKS device, 1 for a non-LUKS device
        CommandResult result = execCommand(String.format(IS_LUKS_CMD, device), false);

        boolean isLuksDevice;
        // Any exit code other than 0 or 1 means the check itself failed, so it throws instead of
        // guessing.
        switch (result.code) {
            case 0:
                isLuksDevice = true;
                break;
            case 1:
                isLuksDevice = false;
                break;
            default:
                throw new RuntimeException(result.stderr);
        }

        stopwatch.stop();
        long duration = stopwatch.elapsed(TimeUnit.SECONDS);
        LOG.info("isDiskEncrypted {} took {} seconds", device, duration);
        return isLuksDevice;
    }

    @Override
    public String getEncryptedDeviceFor(String device) {
        return LUKS_ENCRYPTED_DEVICE_PREFIX + getDeviceName(device);
    }

    private boolean isDeviceExists(String device) {
        return FileUtils.exists(device);
    }

    private boolean isPassphraseFileExists(String passphrasePath) {
        return FileUtils.fileExists(passphrasePath);
    }

    private String getDeviceName(String device) {
        File devicePath = new File(device);
        return devicePath.getName();
    }

    /**
     * With throwOnError false, the caller receives the raw result and interprets the exit code
     * itself.
     */
    private CommandResult execCommand(String command, boolean throwOnError) {
        CommandResult commandResult = ProcessRunner.execCommand(StringUtils.split(command));
        if (throwOnError && commandResult.code != 0) {
            throw new RuntimeException(commandResult.stderr);
        }
        return commandResult;
    }
}
