/*
 * Encrypts or opens block devices with LUKS, using a passphrase from an encryption context built
 * from the configuration. For each device in order, it formats the device if it has no LUKS
 * header, then opens it and collects the mapper path. The plaintext passphrase is written to a
 * fixed key file before the loop and deleted in a finally block, so the file is removed whether
 * the loop completes or throws. Each executor failure is rethrown as an EMRDiskEncryptorException
 * whose code names the failed step, with the device in the message.
 */
package aws157.instancecontroller.encryptor;

import aws157.instancecontroller.client.DiskEncryptionConfiguration;
import aws157.instancecontroller.encryptor.EMRDiskEncryptorException.ErrorCode;
import aws157.instancecontroller.encryptor.context.EncryptionContext;
import aws157.instancecontroller.encryptor.context.EncryptionContextFactory;
import aws157.instancecontroller.encryptor.provider.EncryptedPassphraseFileProvider;
import aws157.instancecontroller.encryptor.provider.LUKSPassphraseProvider;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Disk encryption implementation with LUKS encryption scheme.
 */
public class LUKSDiskEncryptor implements DiskEncryptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(LUKSDiskEncryptor.class);

    private final DiskEncryptionConfiguration diskEncryptionConfiguration;
    private final EncryptionCommandExecutor encryptionCommandExecutor;
    private final EncryptedPassphraseFileProvider encryptedPassphraseFileProvider;

    private LUKSDiskEncryptor(DiskEncryptionConfiguration diskEncryptionConfiguration,
        EncryptionCommandExecutor encryptionCommandExecutor,
        EncryptedPassphraseFileProvider encryptedPassphraseFileProvider) {
        this.diskEncryptionConfiguration = diskEncryptionConfiguration;
        this.encryptionCommandExecutor = encryptionCommandExecutor;
        this.encryptedPassphraseFileProvider = encryptedPassphraseFileProvider;
    }

    /**
     * The constructor is private, so every instance passes these null checks, each of which throws
     * NullPointerException with the given message.
     */
    public static LUKSDiskEncryptor newDiskEncryptor(DiskEncryptionConfiguration diskEncryptionConfiguration,
            EncryptionCommandExecutor encryptionCommandExecutor,
            EncryptedPassphraseFileProvider encryptedPassphraseFileProvider) {
        Preconditions.checkNotNull(diskEncryptionConfiguration,
            "diskEncryptionConfiguration is null");
        Preconditions.checkNotNull(encryptionCommandExecutor,
            "encryptionCommandExecutor is null");
        Preconditions.checkNotNull(encryptedPassphraseFileProvider,
            "encryptedPassphraseFileProvider is null.");
        return new LUKSDiskEncryptor(diskEncryptionConfiguration, encryptionCommandExecutor,
            encryptedPassphraseFileProvider);
    }

    @Override
    public List<String> encryptOrOpen(List<String> devicesToEncrypt) throws EMRDiskEncryptorException {
        // This check runs before the enabled check, so an empty or null list fails even when
        // encryption is disabled.
        if (devicesToEncrypt == null || devicesToEncrypt.isEmpty()) {
            throw new EMRDiskEncryptorException(ErrorCode.EMPTY_DEVICE_LIST);
        }

        if (!diskEncryptionConfiguration.isEncryptionEnabled()) {
            // When encryption is disabled, no passphrase is fetched or written, and the caller
            // gets back the same list it passed in.
            return devicesToEncrypt;
        }

        List<String> encryptedDeviceList = Lists.newArrayList();
        // Both steps run before the try, so if either throws, the finally never runs and no
        // key-file deletion is attempted.
        String passphrase = getLUKSPassphrase();
        writeDiskKeyPassphrase(passphrase);
        try {
            // Stops at the first failure. With three devices where the second fails to open, the
            // exception names the second device and the first stays mapped.
            for (String device : devicesToEncrypt) {
                // A device that already has a LUKS header skips formatting, which keeps its
                // contents. It is then opened with the same passphrase.
                if (!isDiskEncrypted(device)) {
                    encryptDisk(device);
                }
                // The path returned by formatting is ignored, and the open step supplies the path
                // collected here.
                encryptedDeviceList.add(openDisk(device));
            }
        } finally {
            encryptedPassphraseFileProvider.deleteDiskKey(
                EncryptedDiskConstants.LUKS_PASSPHRASE_PATH);
        }
        return encryptedDeviceList;
    }

    private String getLUKSPassphrase() {
        EncryptionContext context = EncryptionContextFactory.newEncryptionContext(
            diskEncryptionConfiguration);
        LUKSPassphraseProvider provider = context.newLUKSPassphraseProvider(
            encryptedPassphraseFileProvider);
        String passphrase = provider.getPassphrase();
        // An empty passphrase is rejected as well as null, so cryptsetup never receives an empty
        // key file.
        if (Strings.isNullOrEmpty(passphrase)) {
            throw new EMRDiskEncryptorException(ErrorCode.PASSPHRASE_PROVIDER_ERROR,
                "retrieved passphrase is null or empty");
        }
        return passphrase;
    }

    private void writeDiskKeyPassphrase(String passphrase) {
        try {
            encryptedPassphraseFileProvider.writeDiskKey(passphrase, EncryptedDiskConstants.LUKS_PASSPHRASE_PATH);
        } catch (RuntimeException e) {
            LOGGER.error("Failed to write disk passphrase", e);
            // Only RuntimeExceptions are converted. The underlying message is kept, but the
            // original exception is not attached as the cause.
            throw new EMRDiskEncryptorException(ErrorCode.CREATE_PASSPHRASE_FILE_FAILED, e.getMessage());
        }
    }

    private String encryptDisk(String deviceToEncrypt) {
        LOGGER.info("Trying to encrypt disk {}.", deviceToEncrypt);
        try {
            String encryptedDevicePath = encryptionCommandExecutor.encryptDisk(
                EncryptedDiskConstants.LUKS_PASSPHRASE_PATH, deviceToEncrypt);
            return encryptedDevicePath;
        } catch (RuntimeException e) {
            LOGGER.error("Failed to encrypt disk", e);
            // The original exception is logged above but not attached, so the thrown message
            // carries only the device path.
            throw new EMRDiskEncryptorException(ErrorCode.ENCRYPT_DEVICE_FAILED, deviceToEncrypt);
        }
    }

    private String openDisk(String deviceToOpen) {
        LOGGER.info("Trying to open disk {}.", deviceToOpen);
        try {
            String encryptedDevicePath = encryptionCommandExecutor.openEncryptedDisk(
                EncryptedDiskConstants.LUKS_PASSPHRASE_PATH, deviceToOpen);
            return encryptedDevicePath;
        } catch (RuntimeException e) {
            LOGGER.error("Failed to open disk", e);
            throw new EMRDiskEncryptorException(ErrorCode.OPEN_DEVICE_FAILED, deviceToOpen);
        }
    }

    private boolean isDiskEncrypted(String device) {
        try {
            boolean isDiskEncrypted = encryptionCommandExecutor.isDiskEncrypted(device);
            LOGGER.info("Device {} is encrypted: {}", device, isDiskEncrypted);
            return isDiskEncrypted;
        } catch (RuntimeException e) {
            LOGGER.error("Failed to check if disk is encrypted", e);
            // The check runs before any formatting, so a failure here leaves that device
            // untouched.
            throw new EMRDiskEncryptorException(ErrorCode.DETERMINE_DEVICE_ENCRYPTION_FAILED, device);
        }
    }
}
