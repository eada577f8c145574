/*
 * Fixed paths shared by the disk encryption code. Most of them sit under one base directory, but
 * the plaintext passphrase key file is kept in /dev/shm.
 */
package aws157.instancecontroller.encryptor;

public final class EncryptedDiskConstants {
    private EncryptedDiskConstants() {

    }

    private static final String LUKS_BASE_DIRECTORY = "/var/setup-devices";

    public static final String CUSTOM_PROVIDER_LIB_PATH = LUKS_BASE_DIRECTORY + "/lib/";
    public static final String CUSTOM_PROVIDER_MATERIAL_PATH = LUKS_BASE_DIRECTORY + "/.materialDescription";

    public static final String LUKS_ENCRYPTED_PASSWD_FILE = LUKS_BASE_DIRECTORY + "/.encrypted-diskKey";
    public static final String LUKS_PASSPHRASE_PATH = "/dev/shm/.diskKey";
    public static final String ENCRYPTION_RESULT_PATH = LUKS_BASE_DIRECTORY + "/diskEncryptionResult.json";
    /**
     * Joined with a device's last path segment, so /dev/xvdb maps to /dev/mapper/xvdb.
     */
    public static final String LUKS_ENCRYPTED_DEVICE_PREFIX = "/dev/mapper/";
}
