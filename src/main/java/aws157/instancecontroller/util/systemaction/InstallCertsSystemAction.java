package aws157.instancecontroller.util.systemaction;

import aws157.instancecontroller.util.FileUtils;

import com.amazonaws.services.elasticmapreduce.spi.security.TLSArtifacts;
import com.amazonaws.services.elasticmapreduce.spi.security.TLSArtifactsProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Enums;
import com.google.common.collect.Lists;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * System action for installing certificates for TLS.
 */
public class InstallCertsSystemAction extends SystemAction<InstallCertsSystemActionInput> {
    /**
     * The constructor is private, so this is the only instance.
     */
    static final SystemAction SINGLETON = new InstallCertsSystemAction();

    private static Logger logger = LoggerFactory.getLogger(InstallCertsSystemAction.class);

    /**
     * Passing null to KeyStore.load creates a new empty store instead of reading one, so each run
     * builds both stores from scratch.
     */
    private static final InputStream EMPTY_KEYSTORE = null;
    private static final String KEY_STORE_TYPE = "jks";

    @VisibleForTesting
    static final String KEY_STORE_ALIAS = "emr-encryption-key-store";
    @VisibleForTesting
    static final String TRUST_STORE_ALIAS_PREFIX = "emr-encryption-trust-store";

    private InstallCertsSystemAction() {
        super(SystemActionType.INSTALL_CERTS);
    }

    @Override
    public SystemActionOutput doExecution(InstallCertsSystemActionInput input) {
        try {
            TLSArtifacts tlsArtifacts =
                    getAndValidateTlsArtifactsByProviderType(input.type, Paths.get(input.provider), input.classname);
            Path keyStoreFile = Paths.get(input.keyStoreFile);
            Path trustStoreFile = Paths.get(input.trustStoreFile);

            // Both destinations are checked, and their parent directories created, before either
            // store is written. A bad trust store path therefore fails before the key store file
            // is touched.
            validateAndEnsureDirForFileToWrite(keyStoreFile);
            validateAndEnsureDirForFileToWrite(trustStoreFile);

            // Each write opens its file with FileOutputStream, which truncates an existing file.
            // If the trust store write then fails, the new key store has already replaced the old
            // one.
            writeKeyStore(tlsArtifacts, input.keyPwd, input.keyStorePwd, keyStoreFile);
            writeTrustStore(tlsArtifacts, input.trustStorePwd, trustStoreFile);
        } catch (SystemActionException e) {
            // Failures that already carry an error code keep it. Anything else, including
            // unchecked exceptions, is reported as INSTALL_CERTS_ACTION_FAILED.
            return e.toSystemActionOutput();
        } catch (Exception e) {
            return SystemActionOutput.newBuilder()
                    .withType(SystemActionType.INSTALL_CERTS)
                    .withErrorCode(SystemActionOutput.ErrorCode.INSTALL_CERTS_ACTION_FAILED, e.getMessage())
                    .withException(e)
                    .build();
        }

        return SystemActionOutput.succeed(SystemActionType.INSTALL_CERTS);
    }

    /**
     * Gets and validates {@link TLSArtifacts} from a provider.
     *
     * @param type the type of the provider, can be either Custom or S3.
     * @param provider the path to the provider file.
     * @param classname the class name of the provider, only needed when calling from a Custom provider.
     * @return an instance of {@link TLSArtifacts}.
     * @throws SystemActionException if an exception happen during get and validate the TLS Artifacts.
     * @throws IOException if an I/O error happens.
     */
    private static TLSArtifacts getAndValidateTlsArtifactsByProviderType(String type, Path provider, String classname)
            throws SystemActionException, IOException {
        // Matching is on the exact constant name, so only "Custom" and "S3" resolve. Any other
        // value leads to the "required" error below.
        CertProviderType providerType = Enums.getIfPresent(CertProviderType.class, type).orNull();

        if (providerType == null) {
            String errorMsg = String.format("Provider type %s is required.", type);
            throw new SystemActionException(SystemActionType.INSTALL_CERTS,
                    SystemActionOutput.ErrorCode.ILLEGAL_SYSTEM_ACTION_ARGUMENT, errorMsg);
        }

        TLSArtifactsProvider tlsArtifactsProvider;
        S3CertProviderHelper s3CertProviderHelper;

        switch (providerType) {
            case Custom:
                if (classname == null) {
                    String errorMsg = "Option --classname is required when provider type is CUSTOM.";
                    throw new SystemActionException(SystemActionType.INSTALL_CERTS,
                            SystemActionOutput.ErrorCode.ILLEGAL_SYSTEM_ACTION_ARGUMENT, errorMsg);
                } else {
                    tlsArtifactsProvider = loadTlsArtifactsProvider(provider, classname);
                    return getAndValidateTlsArtifacts(tlsArtifactsProvider);
                }
            case S3:
                // S3 artifacts skip getAndValidateTlsArtifacts. The helper's own file checks
                // guarantee a private key and a non-empty certificate chain, while the trusted
                // certificates may be null.
                s3CertProviderHelper = new S3CertProviderHelper(provider);
                return s3CertProviderHelper.toTlsArtifacts();
            // Reached only if a constant is added to CertProviderType without a case here.
            default:
                String errorMsg = String.format("Provider type %s is not implemented.", type);
                throw new SystemActionException(SystemActionType.INSTALL_CERTS,
                        SystemActionOutput.ErrorCode.ILLEGAL_SYSTEM_ACTION_ARGUMENT, errorMsg);
        }
    }

    /**
     * Loads a {@link TLSArtifactsProvider} from the provided path and class name.
     *
     * @param provider The abstract path pointing to the provider file.
     * @param classname The class name of the provider class.
     * @return An instance of {@link TLSArtifactsProvider}
     * @throws SystemActionException If an exception happens during loading the provider class.
     */
    private static TLSArtifactsProvider loadTlsArtifactsProvider(Path provider, String classname)
            throws SystemActionException {
        URLClassLoader classLoader = null;
        boolean keepOpen = false;
        try {
            // The provider path becomes the only class path entry, so it must be a jar or a
            // directory holding the class.
            classLoader = new URLClassLoader(new URL[] { provider.toUri().toURL() });
            // Passing true initialises the class, which runs its static initialisers in this
            // process.
            Class providerClass = Class.forName(classname, true, classLoader);
            // This needs an accessible no-argument constructor. A ClassCastException means the
            // class does not implement TLSArtifactsProvider.
            TLSArtifactsProvider instance = (TLSArtifactsProvider)providerClass.newInstance();
            keepOpen = providerClass.getClassLoader() == classLoader;
            return instance;
        } catch (ClassNotFoundException | ClassCastException | InstantiationException | IllegalAccessException e) {
            throw new SystemActionException(e, SystemActionType.INSTALL_CERTS,
                    SystemActionOutput.ErrorCode.CUSTOM_CERT_PROVIDER_LOADING_FAILED, e.getMessage());
        } catch (MalformedURLException e) {
            throw new SystemActionException(e, SystemActionType.INSTALL_CERTS,
                    SystemActionOutput.ErrorCode.INSTALL_CERTS_ACTION_FAILED, e.getMessage());
        } finally {
            if (!keepOpen && classLoader != null) {
                closeClassLoader(classLoader);
            }
        }
    }

    private static void closeClassLoader(URLClassLoader classLoader) {
        try {
            classLoader.close();
        } catch (IOException e) {
            logger.warn("Failed to close the provider class loader.", e);
        }
    }

    /**
     * Validates that the path to the file provided is fine. This includes:
     *   - The path is not a directory
     *   - If the path already contains a file, it must be writable
     * Also makes sure that the parent for the file exists by creating directories if needed.
     *
     * @throws SystemActionException If any validation fails.
     * @throws IOException If an exception happens during creating directories.
     */
    private static void validateAndEnsureDirForFileToWrite(Path file) throws SystemActionException, IOException {
        logger.info("Verifying that the file {} is not a directory and can be written to.", file);

        if (Files.isDirectory(file)) {
            String errorMsg = String.format("Destination file %s is a directory.", file);
            throw new SystemActionException(SystemActionType.INSTALL_CERTS,
                    SystemActionOutput.ErrorCode.ILLEGAL_SYSTEM_ACTION_ARGUMENT, errorMsg);
        }
        // A file that does not exist yet passes. Only an existing file that cannot be written is
        // rejected.
        if (Files.exists(file) && !Files.isWritable(file)) {
            String errorMsg = String.format("Cannot write to destination file %s.", file);
            throw new SystemActionException(SystemActionType.INSTALL_CERTS,
                    SystemActionOutput.ErrorCode.PERMISSION_DENIED, errorMsg);
        }

        // The path is made absolute first because a bare file name such as "keystore.jks" has no
        // parent, and getParent would return null.
        FileUtils.ensureDir(file.toAbsolutePath().getParent().toString());
    }

    /**
     * Gets and validates a {@link TLSArtifacts} with a TLSArtifactsProvider.
     */
    private static TLSArtifacts getAndValidateTlsArtifacts(TLSArtifactsProvider tlsArtifactsProvider)
            throws SystemActionException {
        TLSArtifacts tlsArtifacts;

        // catching Throwable so that errors thrown by the custom TLSArtifactsProvider are reported as well
        try {
            tlsArtifacts = tlsArtifactsProvider.getTlsArtifacts();
        } catch (Throwable t) {
            throw new SystemActionException(SystemActionType.INSTALL_CERTS,
                    SystemActionOutput.ErrorCode.CUSTOM_CERT_PROVIDER_EXECUTION_FAILED,
                    t.getMessage());
        }


        logger.info("Validating the TLS Artifacts.");
        // Trusted certificates may be null here; writeTrustStore turns that into an empty trust
        // store.
        if (tlsArtifacts == null
                || tlsArtifacts.getPrivateKey() == null
                || tlsArtifacts.getCertificateChain() == null) {
            String errorMsg = "TLSArtifacts is null, or one of the fields of TLSArtifacts is null.";
            throw new SystemActionException(SystemActionType.INSTALL_CERTS,
                    SystemActionOutput.ErrorCode.INVALID_TLS_ARTIFACTS, errorMsg);
        }
        return tlsArtifacts;
    }

    /**
     * Writes the key information from the TLSArtifacts to the specified keystore location.
     */
    private static void writeKeyStore(TLSArtifacts tlsArtifacts, String keyPwd, String keystorePwd, Path file)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        // setKeyEntry takes the chain as an array, starting with the certificate that matches the
        // private key.
        Certificate[] certificateChain =
                tlsArtifacts.getCertificateChain().toArray(new Certificate[tlsArtifacts.getCertificateChain().size()]);
        char[] keystorePwdCharArray = keystorePwd.toCharArray();

        KeyStore keyStore = initializeAndLoadEmptyKeyStore(keystorePwdCharArray);

        // The key password protects this entry and is needed to read the key back. The key store
        // password protects only the store as a whole.
        keyStore.setKeyEntry(KEY_STORE_ALIAS, tlsArtifacts.getPrivateKey(), keyPwd.toCharArray(), certificateChain);

        try (FileOutputStream fos = new FileOutputStream(file.toString())) {
            keyStore.store(fos, keystorePwdCharArray);
        }
    }

    /**
     * Writes the trusted certificates from the TLSArtifacts to the specified trust store location.
     */
    private static void writeTrustStore(TLSArtifacts tlsArtifacts, String password, Path file)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        char[] passwordCharArray = password.toCharArray();

        KeyStore trustStore = initializeAndLoadEmptyKeyStore(passwordCharArray);

        List<Certificate> trustedCertificates = tlsArtifacts.getTrustedCertificates();
        // With no trusted certificates, a valid but empty trust store file is still written.
        if (trustedCertificates == null) {
            trustedCertificates = Lists.newArrayList();
        }

        // Aliases are numbered from zero in list order. For example, three certificates get
        // "emr-encryption-trust-store0" through "emr-encryption-trust-store2".
        int idx = 0;
        for (Certificate trustedCertificate : trustedCertificates) {
            trustStore.setCertificateEntry(TRUST_STORE_ALIAS_PREFIX + idx++, trustedCertificate);
        }

        try (FileOutputStream fos = new FileOutputStream(file.toString())) {
            trustStore.store(fos, passwordCharArray);
        }
    }

    /**
     * Returns an empty instance of {@link KeyStore} loaded with the given password.
     */
    private static KeyStore initializeAndLoadEmptyKeyStore(char[] password)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
        keyStore.load(EMPTY_KEYSTORE, password);
        return keyStore;
    }

    private enum CertProviderType {
        Custom,
        S3
    }
}
