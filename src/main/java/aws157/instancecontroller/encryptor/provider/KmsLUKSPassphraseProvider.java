/*
 * Supplies the disk encryption passphrase through AWS KMS. If the encrypted passphrase file
 * provider reports an existing file, the stored Base64 ciphertext is decrypted by KMS. Otherwise a
 * new AES_256 data key is generated under the configured key ARN, its plaintext becomes the
 * passphrase, and its ciphertext is written to a fixed path. Key bytes cross between KMS and text
 * as Base64 in both directions through the two static helpers. KMS key errors are mapped to
 * EMRDiskEncryptorException codes that carry the key ARN.
 */
package aws157.instancecontroller.encryptor.provider;

import aws157.instancecontroller.encryptor.EMRDiskEncryptorException;
import aws157.instancecontroller.encryptor.EMRDiskEncryptorException.ErrorCode;
import aws157.instancecontroller.encryptor.context.KmsEncryptionContext;

import com.amazonaws.services.kms.AWSKMS;
import com.amazonaws.services.kms.model.DecryptRequest;
import com.amazonaws.services.kms.model.DecryptResult;
import com.amazonaws.services.kms.model.DisabledException;
import com.amazonaws.services.kms.model.GenerateDataKeyRequest;
import com.amazonaws.services.kms.model.GenerateDataKeyResult;
import com.amazonaws.services.kms.model.KMSInvalidStateException;
import com.amazonaws.services.kms.model.NotFoundException;
import com.amazonaws.util.Base64;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link LUKSPassphraseProvider} that uses AWS KMS service to generate
 * or decrypt the passphrase.
 */
public class KmsLUKSPassphraseProvider implements LUKSPassphraseProvider {
    private static final Logger log = LoggerFactory
            .getLogger(KmsLUKSPassphraseProvider.class);

    /**
     * Asks KMS for a 256-bit key, so the plaintext is 32 bytes and its Base64 passphrase is 44
     * characters.
     */
    private static final String KMS_KEY_SPEC = "AES_256";

    // AWS KMS client
    private final AWSKMS kms;

    // The configuration object contains the KMS key ID.
    private final KmsEncryptionContext kmsContext;

    // file provider
    private final EncryptedPassphraseFileProvider encryptedPassphraseFileProvider;

    /**
     * Creates a new <code>KmsLUKSPassphraseProvider</code> object.
     *
     * @param context
     *            The EMR+KMS encryption configurations.
     */
    public KmsLUKSPassphraseProvider(
            KmsEncryptionContext context,
            AWSKMS awskms,
            EncryptedPassphraseFileProvider encryptedPassphraseFileProvider) {
        this.kmsContext = context;
        this.kms = awskms;
        this.encryptedPassphraseFileProvider = encryptedPassphraseFileProvider;
    }

    @Override
    public String getPassphrase() {
        try {
            String passphrase;
            // An existing ciphertext means a key was already made, so decrypting it gives back the
            // same passphrase; a new data key is generated only when no file exists.
            if (encryptedPassphraseFileProvider.isEncryptedPassphraseFileExists()) {
                String encryptedPassphrase = readEncryptedPassphraseFile();
                passphrase = decrypt(encryptedPassphrase);
            } else {
                GenerateDataKeyResult dataKeyResult = generateDataKey();
                // Both branches return the Base64 text of the raw key bytes, so a freshly
                // generated passphrase and a later decrypted one are the same string.
                passphrase = fromByteBuffer(dataKeyResult.getPlaintext());
                String encryptedPassphrase = fromByteBuffer(dataKeyResult
                        .getCiphertextBlob());
                // The write runs after the plaintext is obtained. If the write throws, no
                // passphrase is returned and the failure reaches the catches below.
                saveEncryptedDiskKey(encryptedPassphrase);
            }
            return passphrase;
        } catch (NotFoundException e) {
            // KMS key failures are reported by code with the key ARN, not the KMS message.
            throw new EMRDiskEncryptorException(
                    ErrorCode.KMS_KEY_NOT_FOUND, kmsContext.getKmsKeyArn());
        } catch (DisabledException e) {
            throw new EMRDiskEncryptorException(
                    ErrorCode.KMS_KEY_DISABLED, kmsContext.getKmsKeyArn());
        } catch (KMSInvalidStateException e) {
            throw new EMRDiskEncryptorException(
                    ErrorCode.KMS_KEY_PENDING_IMPORT_OR_DELETION,
                    kmsContext.getKmsKeyArn());
        } catch (EMRDiskEncryptorException e) {
            // Rethrown unchanged so an already mapped error, such as READ_PASSPHRASE_FILE_FAILED,
            // is not rewrapped as PASSPHRASE_PROVIDER_ERROR by the catch-all below.
            throw e;
        } catch (Exception e) {
            log.error("KmsLUKSPhassphraseProvider failed.", e);
            throw new EMRDiskEncryptorException(
                    ErrorCode.PASSPHRASE_PROVIDER_ERROR, e.getMessage());
        }
    }

    /**
     * Read encrypted passphrase file.
     */
    private String readEncryptedPassphraseFile() {
        try {
            String encryptedPassphrase = encryptedPassphraseFileProvider.readEncryptedPassphraseFile();
            return encryptedPassphrase;
        } catch (RuntimeException ex) {
            // Any runtime failure while reading becomes READ_PASSPHRASE_FILE_FAILED, keeping only
            // the cause's message.
            throw new EMRDiskEncryptorException(
                    ErrorCode.READ_PASSPHRASE_FILE_FAILED, ex.getMessage());
        }
    }

    private String decrypt(String encryptedPassphrase) {
        // No key ID is sent; for symmetric keys KMS identifies the key from the ciphertext blob
        // itself.
        DecryptResult result = kms.decrypt(new DecryptRequest()
                .withCiphertextBlob(toByteBuffer(encryptedPassphrase)));

        String plainText = fromByteBuffer(result.getPlaintext());
        return plainText;
    }

    private GenerateDataKeyResult generateDataKey() {
        GenerateDataKeyRequest dataKeyRequest = new GenerateDataKeyRequest()
                .withKeyId(kmsContext.getKmsKeyArn())
                .withKeySpec(KMS_KEY_SPEC);

        GenerateDataKeyResult result = kms.generateDataKey(dataKeyRequest);
        return result;
    }

    /**
     * Save encrypted diskKey.
     *
     * @param cypherText
     *            , the encrypted diskKey.
     */
    private void saveEncryptedDiskKey(String cypherText) {
        encryptedPassphraseFileProvider.writeDiskKey(cypherText,
                "/var/setup-devices/.encrypted-diskKey");
    }

    static String fromByteBuffer(ByteBuffer buffer) {
        // A read-only view has its own position, so copying from it leaves the caller's buffer
        // unchanged. Only the bytes from position to limit are encoded.
        ByteBuffer dup = buffer.asReadOnlyBuffer();
        byte[] result = new byte[dup.remaining()];
        dup.get(result);

        return Base64.encodeAsString(result);
    }

    static ByteBuffer toByteBuffer(String string) {
        // Inverse of fromByteBuffer: Base64 text is decoded and wrapped without copying.
        return ByteBuffer.wrap(Base64.decode(string));
    }
}
