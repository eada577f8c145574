/*
 * Unchecked exception that carries an ErrorCode. The code's description is a String.format
 * template, filled from the constructor's varargs to form the exception message. Each code also
 * has a user-error flag, which is false unless the two-argument enum constructor sets it.
 */
package aws157.instancecontroller.encryptor;

public class EMRDiskEncryptorException extends RuntimeException {
    private ErrorCode errorCode;

    /**
     * The number of %s placeholders differs per code: none for TMPFS_NOT_FOUND, two for
     * CUSTOM_PROVIDER_CONTEXT_INVALID.
     */
    public enum ErrorCode {
        EMPTY_DEVICE_LIST("Device list cannot be empty"),
        UNKNOWN_ENCRYPTION_MODE("Encryption mode %s is not recognized"),
        ENCRYPT_DEVICE_FAILED("Failed to encrypt device: %s"),
        OPEN_DEVICE_FAILED("Failed to open device: %s"),
        DETERMINE_DEVICE_ENCRYPTION_FAILED("Failed to determine if disk is encrypted: %s"),
        TMPFS_NOT_FOUND("LUKS passphrase temporarily location (/dev/shm) cannot be found"),
        DISK_ENCRYPTION_ERROR("DiskEncryptor failure: %s"),

        PASSPHRASE_PROVIDER_ERROR("Passphrase provider failure: %s"),
        CREATE_PASSPHRASE_FILE_FAILED("Failed to create passphrase file: %s"),
        READ_PASSPHRASE_FILE_FAILED("Failed to read passphrase file: %s"),
        /**
         * Codes built with true are flagged as user errors. Codes built with only a description
         * default to false.
         */
        KMS_KEY_NOT_FOUND(true, "KMS key %s could not be found"),
        KMS_KEY_DISABLED(true, "KMS key %s has been disabled"),
        KMS_KEY_PENDING_IMPORT_OR_DELETION(true, "KMS key %s is pending to import or deletion"),

        CUSTOM_PROVIDER_DOWNLOAD_FAILED(true, "Failed to download custom EncryptionMaterialProvider: %s"),
        CUSTOM_PROVIDER_DOWNLOAD_FAILED_INTERNAL("Failed to download custom EncryptionMaterialProvider due to internal error: %s"),
        CUSTOM_PROVIDER_LOADING_FAILED(true, "Failed to load custom EncryptionMaterialsProvider: %s"),
        CUSTOM_PROVIDER_RETRIEVE_MATERIAL_DESCRIPTION_FAILED("Failed to retrieve stored material description: %s"),
        CUSTOM_PROVIDER_ENCRYPTION_MATERIALS_NULL(true, "EncryptionMaterials fetched from EncryptionMaterialsProvider is null"),
        CUSTOM_PROVIDER_SECRET_KEY_NULL(true, "SecretKey fetched from EncryptionMaterials is null"),
        CUSTOM_PROVIDER_MASTER_KEY_INVALID("MasterKeyId should be the same as used for encryption"),
        CUSTOM_PROVIDER_CONTEXT_INVALID("Context used for decryption should be the same as encryption. Expected: %s; Actual: %s"),
        CUSTOM_PROVIDER_SUPPORTED_ALGORITHM_ERROR(true, "Algorithm %s is not supported"),
        CUSTOM_PROVIDER_DECRYPT_FAILED(true, "Failed to decrypt passphrase using custom EncryptionMaterialProvider: %s"),
        CUSTOM_PROVIDER_EXECUTION_FAILED(true, "Failed to execute custom EncryptionMaterialProvider: %s"),
        CUSTOM_PROVIDER_AWS_CRYPTO_FAILED("AWSCrypto failed: %s")
        ;

        private final String description;
        private final boolean userError;

        private ErrorCode(boolean userError, String description) {
            this.description = description;
            this.userError = userError;
        }
        
        /**
         * Shorthand that marks the code as not a user error.
         */
        private ErrorCode(String userMessage) {
            this(false, userMessage);
        }

        public String getDescription() {
            return description;
        }

        public boolean isUserError() {
            return userError;
        }
    }

    /**
     * Delegates with a null cause. For example, ENCRYPT_DEVICE_FAILED with "/dev/xvdb" yields the
     * message "Failed to encrypt device: /dev/xvdb".
     */
    public EMRDiskEncryptorException(ErrorCode errorCode, Object... varArgs) {
        this(null, errorCode, varArgs);
    }

    public EMRDiskEncryptorException(Throwable t, ErrorCode errorCode, Object... varArgs) {
        // The message is formatted once, here. Passing fewer arguments than the template has
        // placeholders makes String.format throw, while extra arguments are ignored.
        super(String.format(errorCode.description, varArgs), t);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
