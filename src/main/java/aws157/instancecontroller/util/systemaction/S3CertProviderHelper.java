/*
 * Turns a local zip archive into TLS artifacts. It extracts the archive into a scratch folder,
 * checks the extracted file names, then parses the private key and the certificate lists with
 * BouncyCastle. The scratch folder is state shared by extraction, validation, parsing and cleanup,
 * so these steps must run in that order. Cleanup runs in a finally block on every exit path.
 * Failures surface as SystemActionException with an install-certs error code.
 */
package aws157.instancecontroller.util.systemaction;

import aws157.instancecontroller.util.FileUtils;

import com.amazonaws.services.elasticmapreduce.spi.security.TLSArtifacts;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Helps process the zip file of the S3 cert provider.
 */
public class S3CertProviderHelper {
    /**
     * Every helper built with the one-argument constructor extracts into this same folder.
     */
    private static final Path DEFAULT_UNZIP_FOLDER = Paths.get("/tmp/emr-encryption/");
    /**
     * Required entry in the archive.
     */
    private static final String PRIVATE_KEY_FILE = "privateKey.pem";
    /**
     * Required entry in the archive.
     */
    private static final String CERTIFICATE_CHAIN_FILE = "certificateChain.pem";
    /**
     * Optional entry in the archive; no other names are accepted.
     */
    private static final String TRUSTED_CERTIFICATES = "trustedCertificates.pem";

    private final Path provider;
    /**
     * The folder is deleted recursively by cleanup, so it must be dedicated to this helper; tests
     * can pass their own folder through the two-argument constructor.
     */
    private final Path unzipFolder;

    public S3CertProviderHelper(Path provider) {
        this(provider, DEFAULT_UNZIP_FOLDER);
    }

    public S3CertProviderHelper(Path provider, Path unzipFolder) {
        this.provider = provider;
        this.unzipFolder = unzipFolder;
    }

    /**
     * Convert the provider, the local zip file, to tls artifacts.
     *
     * @return {@link TLSArtifacts}
     * @throws SystemActionException If the provider cannot be read or is invalid.
     */
    public TLSArtifacts toTlsArtifacts() throws SystemActionException {
        try {
            // The folder must exist before zip4j extracts into it.
            FileUtils.ensureDir(unzipFolder.toString());

            // unzip the provider file and check its validity
            unzip();
            // Validation runs before parsing, so an unknown or missing entry fails with
            // INVALID_S3_CERT_PROVIDER before any PEM is read.
            validateCertsFiles();

            // Registers the BouncyCastle security provider used by the "BC" converters.
            Security.addProvider(new BouncyCastleProvider());

            // Validation has already guaranteed that this file exists, so the null branch of
            // readPrivateKey is not reached here.
            PrivateKey privateKey = readPrivateKey(Paths.get(unzipFolder.toString(), PRIVATE_KEY_FILE));
            List<Certificate> certificateChain =
                    readCertificates(Paths.get(unzipFolder.toString(), CERTIFICATE_CHAIN_FILE));
            // Null when the archive has no trusted-certificates entry; the trust-store writer
            // treats null as an empty list.
            List<Certificate> trustedCertificates =
                    readCertificates(Paths.get(unzipFolder.toString(), TRUSTED_CERTIFICATES));

            return new TLSArtifacts(privateKey, certificateChain, trustedCertificates);
        } catch (IOException|ZipException e) {
            throw new SystemActionException(e, SystemActionType.INSTALL_CERTS,
                    SystemActionOutput.ErrorCode.INSTALL_CERTS_ACTION_FAILED, e.getMessage());
        } finally {
            // Runs on success and failure alike, so the extracted files, including the private key
            // PEM, are handed to cleanup every time.
            cleanupTempFiles();
        }
    }

    /**
     * Unzip the 'provider' zip file to 'unzipFolder' directory.
     */
    private void unzip() throws ZipException {
        ZipFile providerZip = new ZipFile(provider.toFile());
        // A missing or corrupt archive raises ZipException, which toTlsArtifacts maps to
        // INSTALL_CERTS_ACTION_FAILED.
        providerZip.extractAll(unzipFolder.toString());
    }

    /**
     * Checks the existence of key store files.
     *
     * @throws SystemActionException If certain files are missing from the folder.
     */
    private void validateCertsFiles() throws SystemActionException {
        // File.listFiles returns null when the path is not a readable directory.
        File[] files = Paths.get(unzipFolder.toString()).toFile().listFiles();
        if (files == null) {
            throw new RuntimeException("Unable to get files under " + unzipFolder.toString());
        }

        boolean privateKeyExists = false;
        boolean certificateChainExists = false;
        // Each entry, including any subdirectory, must carry one of the three names. For example,
        // an archive holding privateKey.pem, certificateChain.pem and README.txt fails on
        // README.txt. An archive holding only certificateChain.pem passes this loop but fails the
        // private-key check below.
        for (File file : files) {
            switch (file.getName()) {
                case PRIVATE_KEY_FILE:
                    privateKeyExists = true;
                    break;
                case CERTIFICATE_CHAIN_FILE:
                    certificateChainExists = true;
                    break;
                case TRUSTED_CERTIFICATES:
                    break;
                default:
                    String errorMsg = String.format(
                            "Cannot recognize %s from the S3Provider zip file.", file.getName());
                    throw new SystemActionException(SystemActionType.INSTALL_CERTS,
                            SystemActionOutput.ErrorCode.INVALID_S3_CERT_PROVIDER, errorMsg);
            }
        }

        if (!privateKeyExists) {
            String errorMsg = String.format("%s is missing from the S3Provider zip file.", PRIVATE_KEY_FILE);
            throw new SystemActionException(SystemActionType.INSTALL_CERTS,
                    SystemActionOutput.ErrorCode.INVALID_S3_CERT_PROVIDER, errorMsg);
        }

        if (!certificateChainExists) {
            String errorMsg = String.format("%s is missing from the S3Provider zip file.", CERTIFICATE_CHAIN_FILE);
            throw new SystemActionException(SystemActionType.INSTALL_CERTS,
                    SystemActionOutput.ErrorCode.INVALID_S3_CERT_PROVIDER, errorMsg);
        }
    }

    /**
     * Reads the private key from the privateKey.pem file.
     *
     * @param file The path to the file of private key.
     * @return The private key read from filePath.
     * @throws IOException If an I/O error happens.
     */
    private static PrivateKey readPrivateKey(Path file) throws SystemActionException, IOException {
        PrivateKey privateKey;
        if (file != null && file.toFile().exists()) {
            // The "BC" provider must already be registered, which toTlsArtifacts does before
            // calling this.
            JcaPEMKeyConverter jcaPEMKeyConverter = new JcaPEMKeyConverter().setProvider("BC");

            try (
                    FileReader fileReader = new FileReader(file.toFile());
                    PEMParser pemParser = new PEMParser(fileReader);
            ) {
                // Only the first PEM object in the file is read; anything after it is ignored.
                Object key = pemParser.readObject();
                // PEMKeyPair comes from a traditional key-pair PEM, and PrivateKeyInfo comes from
                // a PKCS#8 PEM. Any other object is rejected, and so is an empty file, because a
                // null result fails both instanceof checks.
                if (key instanceof PEMKeyPair) {
                    privateKey = jcaPEMKeyConverter.getPrivateKey(((PEMKeyPair)key).getPrivateKeyInfo());
                } else if (key instanceof PrivateKeyInfo) {
                    privateKey = jcaPEMKeyConverter.getPrivateKey((PrivateKeyInfo)key);
                } else {
                    String errorMsg = String.format("Failed to read the private key from %s.", file);
                    throw new SystemActionException(SystemActionType.INSTALL_CERTS,
                            SystemActionOutput.ErrorCode.INVALID_S3_CERT_PROVIDER, errorMsg);
                }
            }

            return privateKey;
        }
        return null;
    }

    /**
     * Reads the certificates from the certificateChain.pem file.
     *
     * @param file A path to the file of certificate.
     * @return The certificates read from file.
     * @throws IOException If an I/O error happens.
     * @throws SystemActionException If any error happens during reading the certificates.
     */
    private static List<Certificate> readCertificates(Path file) throws SystemActionException, IOException {
        List<Certificate> certificates;
        if (file != null && file.toFile().exists()) {
            // Depends on the same "BC" registration done in toTlsArtifacts.
            JcaX509CertificateConverter jcaX509CertificateConverter = new JcaX509CertificateConverter().setProvider("BC");

            try {
                try (
                        FileReader fileReader = new FileReader(file.toFile());
                        PEMParser pemParser = new PEMParser(fileReader);
                ) {
                    certificates = Lists.newArrayList();

                    Object object;
                    // Every PEM object must be a certificate: a single key or other object
                    // anywhere in the file rejects the whole file. Certificates keep their file
                    // order, and that order becomes the key entry's chain order.
                    while ((object = pemParser.readObject()) != null) {
                        if (object instanceof X509CertificateHolder) {
                            X509CertificateHolder certificateHolder = (X509CertificateHolder)object;
                            Certificate certificate = jcaX509CertificateConverter.getCertificate(certificateHolder);
                            certificates.add(certificate);
                        } else {
                            String errorMsg = String.format("Failed to read the certificates from %s.", file);
                            throw new SystemActionException(SystemActionType.INSTALL_CERTS,
                                    SystemActionOutput.ErrorCode.INVALID_S3_CERT_PROVIDER, errorMsg);
                        }
                    }

                    // A present but empty file is an error, while an absent file yields null. So
                    // an empty trustedCertificates.pem fails, but leaving it out of the archive is
                    // accepted.
                    if (certificates.isEmpty()) {
                        String errorMsg = String.format("The file %s contains no certificates to read.", file);
                        throw new SystemActionException(SystemActionType.INSTALL_CERTS,
                                SystemActionOutput.ErrorCode.INVALID_S3_CERT_PROVIDER, errorMsg);
                    }
                }
            } catch (CertificateException ex) {
                String errorMsg = String.format("Failed to parse X509 certificates from file %s", file);
                throw new SystemActionException(SystemActionType.INSTALL_CERTS,
                        SystemActionOutput.ErrorCode.INVALID_S3_CERT_PROVIDER, errorMsg);
            }

            return certificates;
        }
        return null;
    }

    /**
     * Delete the unzipped files and the temp folder.
     */
    public void cleanupTempFiles() {
        // Public so callers can clear the folder themselves; toTlsArtifacts also calls it from its
        // finally block.
        FileUtils.recursiveDelete(unzipFolder.toFile(), false);
    }
}
