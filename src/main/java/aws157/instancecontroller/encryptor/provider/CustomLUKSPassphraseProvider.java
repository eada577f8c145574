/*
 * Supplies a LUKS disk passphrase by loading a customer's EncryptionMaterialsProvider from a jar
 * fetched from S3, then using that provider's AES/GCM key as an AWS Encryption SDK master key. On
 * the first run it asks the provider for materials by an encryption context holding the cluster
 * id, saves the returned materials description as JSON, draws a random passphrase and writes it
 * encrypted through the passphrase file provider. On later runs it reads that ciphertext and
 * description back, asks the provider for the same key by description, decrypts, and checks the
 * key id and context. Failures surface as EMRDiskEncryptorException with specific error codes.
 */
package aws157.instancecontroller.encryptor.provider;

import static aws157.instancecontroller.encryptor.EMRDiskEncryptorException.ErrorCode.CUSTOM_PROVIDER_CONTEXT_INVALID;
import static aws157.instancecontroller.encryptor.EMRDiskEncryptorException.ErrorCode.CUSTOM_PROVIDER_DECRYPT_FAILED;
import static aws157.instancecontroller.encryptor.EMRDiskEncryptorException.ErrorCode.CUSTOM_PROVIDER_DOWNLOAD_FAILED;
import static aws157.instancecontroller.encryptor.EMRDiskEncryptorException.ErrorCode.CUSTOM_PROVIDER_DOWNLOAD_FAILED_INTERNAL;
import static aws157.instancecontroller.encryptor.EMRDiskEncryptorException.ErrorCode.CUSTOM_PROVIDER_MASTER_KEY_INVALID;
import static aws157.instancecontroller.encryptor.EMRDiskEncryptorException.ErrorCode.CUSTOM_PROVIDER_RETRIEVE_MATERIAL_DESCRIPTION_FAILED;
import static aws157.instancecontroller.encryptor.EMRDiskEncryptorException.ErrorCode.READ_PASSPHRASE_FILE_FAILED;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.encryptor.EMRDiskEncryptorException;
import aws157.instancecontroller.encryptor.context.CustomEncryptionContext;
import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.S3Wrapper;
import aws157.instancecontroller.util.StringUtils;
import aws157.instancecontroller.util.systemaction.SystemAction;
import aws157.instancecontroller.util.userdata.UserDataProvider;

import com.amazonaws.encryptionsdk.AwsCrypto;
import com.amazonaws.encryptionsdk.CryptoResult;
import com.amazonaws.encryptionsdk.exception.AwsCryptoException;
import com.amazonaws.encryptionsdk.exception.CannotUnwrapDataKeyException;
import com.amazonaws.encryptionsdk.jce.JceMasterKey;
import com.amazonaws.services.elasticmapreduce.spi.security.EncryptionContext;
import com.amazonaws.services.elasticmapreduce.spi.security.EncryptionMaterials;
import com.amazonaws.services.elasticmapreduce.spi.security.EncryptionMaterialsProvider;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.SecretKey;

import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomLUKSPassphraseProvider implements LUKSPassphraseProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomLUKSPassphraseProvider.class);
    private static final String PROVIDER_NAME = "CustomProvider";
    /**
     * Key id given to the JCE master key on encryption and required as the first master key id
     * after decryption.
     */
    private static final String PROVIDER_KEY_ID = "EMR";
    /**
     * Exact algorithm name the provider's symmetric key must report; it is also passed to the SDK
     * as the wrapping algorithm.
     */
    private static final String SUPPORTED_ALGORITHM = "AES/GCM/NoPadding";
    static final String ENCRYPTION_CONTEXT_TYPE = "LOCAL_DISK";

    /**
     * Holds the jar location, class name and parameters that describe the customer's provider.
     */
    private CustomEncryptionContext customContext;
    /**
     * Context bound into every ciphertext and compared entry by entry against the decrypted
     * header.
     */
    private EncryptionContext encryptionContext;
    private EncryptedPassphraseFileProvider encryptedPassphraseFileProvider;
    /**
     * Where a newly encrypted passphrase is written; the existence check and read go through the
     * file provider instead.
     */
    private String encryptedPassphraseFilePath;
    /**
     * JSON file holding the materials description needed to get the same key back on later runs.
     */
    private String materialDescriptionPath;

    private AmazonS3 s3;

    private static final Gson GSON = new Gson();

    /**
     * Lets every collaborator, the context and both file paths be injected; each is rejected when
     * null and each path when empty.
     */
    @VisibleForTesting
    protected CustomLUKSPassphraseProvider(
            CustomEncryptionContext customContext,
            AmazonS3 s3,
            EncryptedPassphraseFileProvider encryptedPassphraseFileProvider,
            final EncryptionContext encryptionContext,
            final String encryptedPassphraseFilePath,
            final String materialEncryptionPath) {
        checkNotNull(customContext, "CustomEncryptionContext cannot be null");
        checkNotNull(s3, "S3 client cannot be null");
        checkNotNull(encryptedPassphraseFileProvider, "Encrypted passphrase file provider cannot be null");
        checkNotNull(encryptionContext, "EncryptionContext cannot be null");
        checkArgument(!Strings.isNullOrEmpty(encryptedPassphraseFilePath),
                "EncryptedPassphraseFilePath cannot be null or empty");
        checkArgument(!Strings.isNullOrEmpty(materialEncryptionPath),
                "MaterialDescriptionPath cannot be null or empty");

        this.customContext = customContext;
        this.s3 = s3;
        this.encryptedPassphraseFileProvider = encryptedPassphraseFileProvider;
        this.encryptionContext = encryptionContext;
        this.encryptedPassphraseFilePath = encryptedPassphraseFilePath;
        this.materialDescriptionPath = materialEncryptionPath;
    }

    /**
     * Builds the context from instance user data and fixes both files under /var/setup-devices.
     */
    public CustomLUKSPassphraseProvider(
            CustomEncryptionContext customContext,
            AmazonS3 s3,
            EncryptedPassphraseFileProvider encryptedPassphraseFileProvider) {
        checkNotNull(customContext, "CustomEncryptionContext cannot be null");
        checkNotNull(encryptedPassphraseFileProvider, "Encrypted passphrase file provider cannot be null");
        checkNotNull(s3, "S3 client cannot be null");
        this.customContext = customContext;
        this.s3 = s3;
        this.encryptedPassphraseFileProvider = encryptedPassphraseFileProvider;
        // User data is read once here, so the cluster id in the context stays fixed for the life
        // of this object.
        this.encryptionContext = newEncryptionContext();
        this.encryptedPassphraseFilePath = "/var/setup-devices/.encrypted-diskKey";
        this.materialDescriptionPath = "/var/setup-devices/.materialDescription";
    }

    private EncryptionContext newEncryptionContext() {
        EncryptionContext encryptionContext = new EncryptionContext(ENCRYPTION_CONTEXT_TYPE)
                .withContext(buildEncryptionContext());
        return encryptionContext;
    }

    private Map<String, String> buildEncryptionContext() {
        Context context = new Context();
        String clusterId = UserDataProvider.getUserData().clusterId;

        // One-entry map, e.g. {clusterId=j-ABC}; it is the whole context that gets bound to the
        // ciphertext and checked on decrypt.
        return Collections.singletonMap("clusterId", clusterId);
    }

    @Override
    public String getPassphrase() {
        try {
            String localJarPath = toOutputPath(customContext.getCustomEncryptionKeyProvider());
            downloadCustomProviderJar(customContext.getCustomEncryptionKeyProvider(), Paths.get(localJarPath));

            // The jar must be on disk before the class can be loaded from it, hence download
            // first.
            EncryptionMaterialsProvider encryptionProvider = loadCustomProvider(localJarPath,
                    customContext.getCustomProviderClassName(),
                    customContext.getCustomEncryptionKeyParams());

            String passphrase;
            // Existence of the encrypted passphrase file alone decides between recovering the old
            // passphrase and creating a new one.
            if (encryptedPassphraseFileProvider.isEncryptedPassphraseFileExists()) {
                LOGGER.info("Encrypted passphrase already exists.");
                String cypherText = readEncryptedPassphraseFile();

                // The saved description, not the context, is what the provider gets here, so it
                // can rebuild the key used at first setup.
                Map<String, String> materialDescription = readEncryptionMaterialDescription();
                SecretKey secretKey = fetchSecretKeyByMaterialDescription(encryptionProvider, materialDescription);
                passphrase = decrypt(cypherText, secretKey);
            } else {
                LOGGER.info("Encrypted passphrase files does not exist.");
                // Fetching by context also saves the materials description, so that file is in
                // place before the ciphertext is written.
                SecretKey secretKey = fetchSecretKeyByEncryptionContext(encryptionProvider, encryptionContext);
                passphrase = generatePassphrase();
                // Only the ciphertext is persisted; the plain passphrase is returned to the
                // caller.
                encryptedPassphraseFileProvider.writeDiskKey(encrypt(passphrase, secretKey), encryptedPassphraseFilePath);
            }
            return passphrase;
        } catch (EMRDiskEncryptorException e) {
            LOGGER.error("Custom LUKS passphrase provider failed", e);
            throw e;
        } catch (AwsCryptoException e) {
            LOGGER.error("AWS Crypto SDK failed", e);
            throw new EMRDiskEncryptorException(e,
                    EMRDiskEncryptorException.ErrorCode.CUSTOM_PROVIDER_AWS_CRYPTO_FAILED, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("Custom LUKS passphrase provider failed", e);
            throw new EMRDiskEncryptorException(e, EMRDiskEncryptorException.ErrorCode.PASSPHRASE_PROVIDER_ERROR, e.getMessage());
        }
    }

    /**
     * Any RuntimeException from the file provider becomes READ_PASSPHRASE_FILE_FAILED carrying
     * only its message.
     */
    private String readEncryptedPassphraseFile() {
        try {
            return encryptedPassphraseFileProvider.readEncryptedPassphraseFile();
        } catch (RuntimeException ex) {
            throw new EMRDiskEncryptorException(READ_PASSPHRASE_FILE_FAILED, ex.getMessage());
        }
    }

    /**
     * Loads the named class from a class loader over just the jar, whose parent is the system
     * class loader, so the SPI interface resolves from this application. forName with true runs
     * the class's static initializers, and newInstance needs an accessible no-argument
     * constructor. A class that does not implement EncryptionMaterialsProvider fails the cast and
     * is reported as CUSTOM_PROVIDER_LOADING_FAILED.
     */
    @VisibleForTesting
    protected EncryptionMaterialsProvider loadCustomProvider(String providerPath, String classname, List<String> parameters) {
        try {
            Path jarFilePath = Paths.get(providerPath);
            URLClassLoader classLoader = new URLClassLoader(
                    new URL[] { jarFilePath.toUri().toURL() });

            Class providerClass = Class.forName(classname, true, classLoader);
            return (EncryptionMaterialsProvider) providerClass.newInstance();
        } catch (InstantiationException
                | IllegalAccessException
                | ClassNotFoundException
                | ClassCastException
                | MalformedURLException e) {
            LOGGER.error("Failed to load CustomProvider: ", e);
            throw new EMRDiskEncryptorException(e,
                    EMRDiskEncryptorException.ErrorCode.CUSTOM_PROVIDER_LOADING_FAILED, e.getMessage());
        }
    }

    /**
     * Recovery path: any failure, including the validation errors thrown below, is rewrapped as
     * CUSTOM_PROVIDER_EXECUTION_FAILED with the original as cause.
     */
    private SecretKey fetchSecretKeyByMaterialDescription(EncryptionMaterialsProvider provider,
                                                          Map<String, String> materialDescription) {
        try {
            EncryptionMaterials encryptionMaterials = provider.getEncryptionMaterials(materialDescription);
            validateEncryptionMaterials(encryptionMaterials);
            SecretKey secretKey = encryptionMaterials.getSymmetricKey();

            return secretKey;
        } catch (Exception e) {
            throw new EMRDiskEncryptorException(e,
                    EMRDiskEncryptorException.ErrorCode.CUSTOM_PROVIDER_EXECUTION_FAILED, e.getMessage());
        }
    }

    /**
     * First-run path: same validation and error wrapping as the lookup by description, plus saving
     * the returned description for later runs.
     */
    private SecretKey fetchSecretKeyByEncryptionContext(EncryptionMaterialsProvider provider,
                                                        EncryptionContext context) {
        try {
            EncryptionMaterials encryptionMaterials = provider.getEncryptionMaterials(context);
            validateEncryptionMaterials(encryptionMaterials);
            SecretKey secretKey = encryptionMaterials.getSymmetricKey();

            saveEncryptionMaterialDescription(encryptionMaterials.getMaterialsDescription());
            return secretKey;
        } catch (Exception e) {
            throw new EMRDiskEncryptorException(e,
                    EMRDiskEncryptorException.ErrorCode.CUSTOM_PROVIDER_EXECUTION_FAILED, e.getMessage());
        }
    }

    /**
     * Checks run in order: materials present, key present, then the key's algorithm, e.g. a key
     * reporting "AES" is rejected with that name in the error.
     */
    private void validateEncryptionMaterials(EncryptionMaterials encryptionMaterials) {
        if (encryptionMaterials == null) {
            throw new EMRDiskEncryptorException(EMRDiskEncryptorException.ErrorCode.CUSTOM_PROVIDER_ENCRYPTION_MATERIALS_NULL);
        }

        if (encryptionMaterials.getSymmetricKey() == null) {
            throw new EMRDiskEncryptorException(EMRDiskEncryptorException.ErrorCode.CUSTOM_PROVIDER_SECRET_KEY_NULL);
        }

        String secretKeyAlgorithm = encryptionMaterials.getSymmetricKey().getAlgorithm();
        if (!StringUtils.equals(secretKeyAlgorithm, SUPPORTED_ALGORITHM)) {
            throw new EMRDiskEncryptorException(EMRDiskEncryptorException.ErrorCode.CUSTOM_PROVIDER_SUPPORTED_ALGORITHM_ERROR,
                    secretKeyAlgorithm);
        }
    }

    /**
     * The first description written wins: an existing file is never overwritten, even if the
     * provider now returns a different one.
     */
    private void saveEncryptionMaterialDescription(Map<String, String> materialDescription) {
        if (FileUtils.fileExists(materialDescriptionPath)) {
            return;
        }

        String encryptionDescription = GSON.toJson(materialDescription);
        FileUtils.writeStringToFile(encryptionDescription, materialDescriptionPath);
    }

    /**
     * Turns the saved JSON back into a map, e.g. {"keyId":"k1"} gives one entry. An empty file and
     * the JSON literal null are both rejected, and malformed JSON is wrapped with the same error
     * code.
     */
    private Map<String, String> readEncryptionMaterialDescription()
            throws EMRDiskEncryptorException {
        try {
            String description = FileUtils.readFileAsString(materialDescriptionPath);

            if (Strings.isNullOrEmpty(description)) {
                throw new EMRDiskEncryptorException(CUSTOM_PROVIDER_RETRIEVE_MATERIAL_DESCRIPTION_FAILED,
                        "Description is null or empty.");
            }
            // The anonymous subclass captures Map<String, String> so Gson can build a typed map
            // instead of a raw one.
            TypeToken<Map<String, String>> typeToken = new TypeToken<Map<String, String>>() {};
            Map<String, String> materialDescription = GSON.fromJson(description, typeToken.getType());

            if (materialDescription == null) {
                throw new EMRDiskEncryptorException(CUSTOM_PROVIDER_RETRIEVE_MATERIAL_DESCRIPTION_FAILED,
                        "Description is null");
            }

            return materialDescription;
        } catch (JsonSyntaxException e) {
            throw new EMRDiskEncryptorException(e,
                    CUSTOM_PROVIDER_RETRIEVE_MATERIAL_DESCRIPTION_FAILED, e.getMessage());
        }
    }

    /**
     * Fetches the provider jar from an S3 URL into the given file. A file already at that path is
     * reused without a download, so a changed jar under the same URL is only picked up after the
     * local copy is removed.
     */
    @VisibleForTesting
    protected void downloadCustomProviderJar(String fromUrl, Path toOutputFilePath) throws EMRDiskEncryptorException {
        if (Files.exists(toOutputFilePath)) {
            LOGGER.info("{} already exists. skipping...", toOutputFilePath);
            return;
        }

        if (Files.isDirectory(toOutputFilePath)) {
            throw new EMRDiskEncryptorException(CUSTOM_PROVIDER_DOWNLOAD_FAILED_INTERNAL,
                    String.format("Destination file %s is a directory", toOutputFilePath.toString()));
        }

        if (Files.isWritable(toOutputFilePath)) {
            throw new EMRDiskEncryptorException(CUSTOM_PROVIDER_DOWNLOAD_FAILED_INTERNAL,
                    String.format("Permission denied. Cannot write to destination file %s", toOutputFilePath.toString()));
        }

        try {
            // The parent directory must exist before the SDK can write the object into the file.
            FileUtils.ensureDir(toOutputFilePath.getParent().toString());
            // SystemAction.getS3Info splits the URL into bucket and key.
            S3Wrapper.S3Info s3Info = SystemAction.getS3Info(fromUrl);
            LOGGER.info("Downloading from bucket {}, key {}", s3Info.bucketName, s3Info.path);
            GetObjectRequest getObjectRequest = new GetObjectRequest(s3Info.bucketName, s3Info.path);

            // This getObject overload streams the object straight to disk and returns its
            // metadata; a null result is treated as a failed download.
            ObjectMetadata objectMetadata = s3.getObject(getObjectRequest, toOutputFilePath.toFile());
            if (objectMetadata == null) {
                throw new EMRDiskEncryptorException(CUSTOM_PROVIDER_DOWNLOAD_FAILED_INTERNAL,
                        "ObjectMetadata is null");
            }
            LOGGER.info(GSON.toJson(objectMetadata));
        } catch (AmazonS3Exception e) {
            if (e.getErrorCode().equals("AccessDenied")) {
                throw new EMRDiskEncryptorException(e,
                        CUSTOM_PROVIDER_DOWNLOAD_FAILED,
                        String.format("Access denied when trying to download from %s", fromUrl));
            } else if (e.getErrorCode().equals("NoSuchKey")) {
                throw new EMRDiskEncryptorException(e,
                        CUSTOM_PROVIDER_DOWNLOAD_FAILED,
                        String.format("The specified key in %s does not exist", fromUrl));
            } else if (e.getErrorCode().equals("NoSuchBucket")) {
                throw new EMRDiskEncryptorException(e,
                        CUSTOM_PROVIDER_DOWNLOAD_FAILED,
                        String.format("The specified bucket in %s does not exist", fromUrl));
            }

            throw new EMRDiskEncryptorException(e,
                    CUSTOM_PROVIDER_DOWNLOAD_FAILED_INTERNAL, e.getMessage());
        } catch (IOException ex) {
            throw new EMRDiskEncryptorException(ex,
                    EMRDiskEncryptorException.ErrorCode.CUSTOM_PROVIDER_DOWNLOAD_FAILED_INTERNAL, ex.getMessage());
        }
    }

    /**
     * Takes 32 bytes from SecureRandom and turns them into a String with
     * StringUtils.fromUTF8ByteArray; that String is what gets encrypted and returned.
     */
    private String generatePassphrase() {
        Random rnd = new SecureRandom();
        byte[] rawKey = new byte[32];
        rnd.nextBytes(rawKey);

        return StringUtils.fromUTF8ByteArray(rawKey);
    }

    private String toOutputPath(String fromUrl) {
        String jarFileFromUrl = FilenameUtils.getName(fromUrl);
        return "/var/setup-devices/lib/" + jarFileFromUrl;
    }

    private JceMasterKey newEncryptionMasterKey(SecretKey secretKey) {
        // The JDK's AES cipher refuses a key whose algorithm is SUPPORTED_ALGORITHM rather than AES;
        // Bouncy Castle's takes it.
        Security.addProvider(new BouncyCastleProvider());
        // Adding an already installed provider again is a no-op in java.security.Security, so
        // calling this on every encrypt and decrypt adds no duplicates.
        return JceMasterKey.getInstance(secretKey, PROVIDER_NAME, PROVIDER_KEY_ID, secretKey.getAlgorithm());
    }

    /**
     * Decrypts with the provider's key, then requires the first master key id to be EMR and every
     * entry of this object's context to match the context stored in the ciphertext. For example,
     * ciphertext written with clusterId j-A read back under j-B fails with
     * CUSTOM_PROVIDER_CONTEXT_INVALID. Only CannotUnwrapDataKeyException is mapped here; other SDK
     * errors reach the AwsCryptoException handler in getPassphrase.
     */
    private String decrypt(String cypherText, SecretKey secretKey) throws EMRDiskEncryptorException {
        try {
            JceMasterKey masterKey = newEncryptionMasterKey(secretKey);
            CryptoResult<String, JceMasterKey> decryptResult = new AwsCrypto().decryptString(masterKey, cypherText);

            if (!StringUtils.equals(decryptResult.getMasterKeyIds().get(0), PROVIDER_KEY_ID)) {
                throw new EMRDiskEncryptorException(CUSTOM_PROVIDER_MASTER_KEY_INVALID);
            }

            for (Map.Entry<String, String> entry : encryptionContext.getContext().entrySet()) {
                if (!StringUtils.equals(entry.getValue(), decryptResult.getEncryptionContext().get(entry.getKey()))) {
                    // The message carries the first expected context value and the value found in
                    // the ciphertext for the mismatching key.
                    throw new EMRDiskEncryptorException(CUSTOM_PROVIDER_CONTEXT_INVALID,
                            Iterables.getFirst(encryptionContext.getContext().values(), null),
                            decryptResult.getEncryptionContext().get(entry.getKey()));
                }
            }

            return decryptResult.getResult();
        } catch (CannotUnwrapDataKeyException e) {
            throw new EMRDiskEncryptorException(e, CUSTOM_PROVIDER_DECRYPT_FAILED, e.getMessage());
        }
    }

    /**
     * Encrypts under the JCE master key with this object's context bound into the ciphertext
     * header, which decrypt later checks; the SDK returns the ciphertext in string form.
     */
    private String encrypt(String plainText, SecretKey secretKey) {
        JceMasterKey masterKey = newEncryptionMasterKey(secretKey);
        final String cypherText = new AwsCrypto()
                .encryptString(masterKey, plainText, encryptionContext.getContext())
                .getResult();
        return cypherText;
    }
}
