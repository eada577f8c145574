package aws157.instancecontroller.encryptor;

/**
 * Thin wrapper over cryptsetup. passphrasePath must name an existing key file. Every failure
 * surfaces as an unchecked exception, including failed argument checks, which raise
 * IllegalArgumentException. LUKSDiskEncryptor turns these into EMRDiskEncryptorException codes.
 * The mapper path always uses the device's base name, for example /dev/xvdb maps to
 * /dev/mapper/xvdb.
 */
public interface EncryptionCommandExecutor {
    /**
     * Execute command: cryptsetup luksFormat. Passphrase is read from the key file at passphrasePath.
     *
     * @param deviceToEncrypt The path and device name of the device. e.g. /dev/xvdb
     * @return The Device name the disk is mapped to for encryption. e.g. /dev/mapper/xvdb
     * @throws RuntimeException when there is error executing the command.
     */
    public String encryptDisk(String passphrasePath, String deviceToEncrypt) throws RuntimeException;

    /**
     * Execute command: cryptsetup luksOpen. Passphrase is read from the key file at passphrasePath.
     *
     * @param deviceToOpen The path and device name of the device. e.g. /dev/xvdb
     * @return The Device name the disk is to be opened. e.g. /dev/mapper/xvdb
     * @throws RuntimeException when there is error executing the command.
     */
    public String openEncryptedDisk(String passphrasePath, String deviceToOpen) throws RuntimeException;

    /**
     * Execute command: cryptsetup isLuks
     *
     * @param deviceToCheck The path and device name of the device. e.g. /dev/xvdb
     * @return true if the device is encrypted already. false if device is not encrypted.
     * @throws RuntimeException when there is error executing the command.
     */
    public boolean isDiskEncrypted(String deviceToCheck) throws RuntimeException;

    /**
     * Get the encrypted Device path for a regular disk path
     *
     * @param deviceToEncrypt The path and device name of the device. e.g. /dev/xvdb
     * @return The Device name for the disk to encrypt. e.g. /dev/mapper/xvdb
     */
    public String getEncryptedDeviceFor(String deviceToEncrypt);
}
