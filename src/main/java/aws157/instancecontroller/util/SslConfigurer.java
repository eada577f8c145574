/*
 * Builds the instance controller's TLS key and trust stores from user data, writes them to disk
 * and hands out SSL credentials that point at the written files. configure picks one of three
 * sources in order: a ready KeyStoreContainer in user data, or PEM certificate, CA and key from
 * the node TLS context turned into a new V2 container. Failing both, it downloads a serialized
 * container once from presigned URLs and reads it from a local JSON file. The source chosen also
 * sets which store types the credential getters use. configure must run before any getter, and the
 * path setters before configure, since both read the fields it fills or uses.
 */
package aws157.instancecontroller.util;

import static aws157.instancecontroller.common.KeyStoreContainer.KeyStoreType.IC_EXTERNAL_TRUSTSTORE;
import static aws157.instancecontroller.common.KeyStoreContainer.KeyStoreType.IC_INTERNAL_TRUSTSTORE;
import static aws157.instancecontroller.common.KeyStoreContainer.KeyStoreType.IC_KEYSTORE;
import static aws157.instancecontroller.common.KeyStoreContainer.KeyStoreType.IC_SLAVE_CLIENT_KEYSTORE;
import static aws157.instancecontroller.common.KeyStoreContainer.KeyStoreType.IC_SLAVE_CLIENT_TRUSTORE;
import static aws157.instancecontroller.common.KeyStoreContainer.KeyStoreType.MASTER_IC_CM_SERVER_TRUSTSTORE;
import static aws157.instancecontroller.common.KeyStoreContainer.KeyStoreType.MASTER_IC_SERVER_KEYSTORE;
import static aws157.instancecontroller.common.KeyStoreContainer.KeyStoreType.MASTER_IC_SLAVE_SERVER_TRUSTSTORE;

import aws157.instancecontroller.client.SSLCredentialsV2;
import aws157.instancecontroller.client.UserData;
import aws157.instancecontroller.common.KeyStoreContainer;
import aws157.instancecontroller.common.KeyStoreContainer.KeyStoreContainerFormatVersion;
import aws157.instancecontroller.common.KeyStoreContainer.KeyStoreType;
import aws157.instancecontroller.common.KeyStoreHolder;
import aws157.protocolbuffersclient.SSLCredentialsInterface;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.joda.time.DateTime;

public class SslConfigurer {
  private UserData userData;
  /**
   * Null until configure runs; every credential getter reads it.
   */
  private KeyStoreContainer keyStoreContainer = null;

  private static final String DEFAULT_SSL_KEYSTORE_BASEPATH = "/emr/instance-controller/lib/sslKeys/";
  private static final String DEFAULT_SSL_KEYSTORE_CONTAINER_FILE_PATH = "/emr/instance-controller/lib/keyStoreContainer.json";
  /**
   * Prefix joined to file names by plain string concatenation, so a replacement must end with a
   * path separator as the default does.
   */
  private String sslKeystoreBasepath = DEFAULT_SSL_KEYSTORE_BASEPATH;
  private String sslKeystoreContainerFilePath = DEFAULT_SSL_KEYSTORE_CONTAINER_FILE_PATH;

  private static final String PEM_BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
  private static final String PEM_END_CERTIFICATE = "-----END CERTIFICATE-----";

  /**
   * Used as the password of the generated private key entry and as the integrity parameter of
   * every holder built in configure.
   */
  private static final String CHECK_ARGUMENT = "1ilaaa";
  /**
   * Retry limit handed to the S3 download of the serialized container.
   */
  private static final int MAX_RETRIES_TO_DOWNLOAD_CREDS_FILE = 5000;
  /**
   * Store types read by the credential getters; configure sets them all to IC_* types and
   * overrides them only when the container is downloaded.
   */
  private KeyStoreType masterServerKeyStore;
  private KeyStoreType slaveClientKeyStore;
  private KeyStoreType masterExternalServerTrustStore;
  private KeyStoreType masterInternalServerTrustStore;
  private KeyStoreType slaveClientTrustStore;

  private static final Logger log = Logger.getLogger(SslConfigurer.class);

  public SslConfigurer(UserData userData) {
    Preconditions.checkNotNull(userData, "User data should not be null");
    this.userData = userData;
  }

  public void setSslKeyStoreBasePath(String path) {
    this.sslKeystoreBasepath = path;
  }

  public void setSslKeyStoreContainerPath(String path) {
    this.sslKeystoreContainerFilePath = path;
  }

  public void configure() throws InvalidKeySpecException, NoSuchAlgorithmException,
      CertificateException, KeyStoreException, IOException {
    log.info("Started setting up SslKeyStores");
    DateTime start = new DateTime();
    this.masterServerKeyStore = KeyStoreType.IC_KEYSTORE;
    this.slaveClientKeyStore = KeyStoreType.IC_KEYSTORE;
    this.masterExternalServerTrustStore = KeyStoreType.IC_EXTERNAL_TRUSTSTORE;
    this.masterInternalServerTrustStore = KeyStoreType.IC_INTERNAL_TRUSTSTORE;
    this.slaveClientTrustStore = KeyStoreType.IC_INTERNAL_TRUSTSTORE;

    // A container already present in user data wins; it is used as is and keeps the IC_* types.
    if (userData.instanceKeyStoreContainer != null) {
      keyStoreContainer = userData.instanceKeyStoreContainer;
    } else if (userData.nodeTlsContext != null) {
      String caCertPem = userData.nodeTlsContext.getCaCertificatePem();
      String certPem = userData.nodeTlsContext.getCertificatePem();
      String privateKeyPem = userData.nodeTlsContext.getPrivateKeyPem();

      // Only the base64 body between the first BEGIN and END markers is decoded, so a
      // multi-certificate PEM contributes just its first certificate.
      byte[] caCertBytes = parseDERFromPEM(caCertPem.getBytes(), "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----");
      byte[] certBytes = parseDERFromPEM(certPem.getBytes(), "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----");

      X509Certificate icCert = generateCertificateFromDER(certBytes);

      // Registers BouncyCastle for the PEM reading below; on a later call addProvider skips a
      // provider already installed.
      Security.addProvider(new BouncyCastleProvider());
      PemReader reader = new PemReader(new StringReader(privateKeyPem));
      PemObject pemObject = reader.readPemObject();
      // The key PEM body must be an unencrypted PKCS#8 RSA key; another encoding or algorithm
      // makes generatePrivate throw InvalidKeySpecException out of configure.
      PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pemObject.getContent());
      KeyFactory kf = KeyFactory.getInstance("RSA");
      PrivateKey icPrivateKey = kf.generatePrivate(keySpec);

      KeyStore icKeyStore = getIcKeyStore(icCert, icPrivateKey);

      X509Certificate icInternalCa = generateCertificateFromDER(caCertBytes);

      KeyStore icInternalTrustStore = getIcInternalTrustStore(icInternalCa);

      keyStoreContainer = new KeyStoreContainer(KeyStoreContainerFormatVersion.V2);
      // Each holder pairs a store with the shared password and the file name it will be written
      // under when persisted.
      KeyStoreHolder icKeyStoreHolder = new KeyStoreHolder(icKeyStore, CHECK_ARGUMENT, IC_KEYSTORE.getDefaultFileName());
      KeyStoreHolder icInternalTrustStoreHolder = new KeyStoreHolder(icInternalTrustStore, CHECK_ARGUMENT, IC_INTERNAL_TRUSTSTORE.getDefaultFileName());
      // The external trust store is the same store holding only the internal CA, saved under a
      // second file name, so both trust exactly that CA.
      KeyStoreHolder icExternalTrustStoreHolder = new KeyStoreHolder(icInternalTrustStore, CHECK_ARGUMENT, IC_EXTERNAL_TRUSTSTORE.getDefaultFileName());

      keyStoreContainer.add(IC_KEYSTORE, icKeyStoreHolder);
      keyStoreContainer.add(IC_INTERNAL_TRUSTSTORE, icInternalTrustStoreHolder);
      keyStoreContainer.add(IC_EXTERNAL_TRUSTSTORE, icExternalTrustStoreHolder);
    } else {
      // Downloads the container only if its file is missing, then reads it; only this source
      // switches the getters to the role-specific types.
      saveIfNotPresentKeyStoreContainerToDisk(userData.serializedKeyStoreContainerPresigneUrl, sslKeystoreContainerFilePath);
      keyStoreContainer = loadKeyStoreContainer(sslKeystoreContainerFilePath);
      this.masterServerKeyStore = KeyStoreType.MASTER_IC_SERVER_KEYSTORE;
      this.slaveClientKeyStore = KeyStoreType.IC_SLAVE_CLIENT_KEYSTORE;
      this.masterExternalServerTrustStore = KeyStoreType.MASTER_IC_CM_SERVER_TRUSTSTORE;
      this.masterInternalServerTrustStore = KeyStoreType.MASTER_IC_SLAVE_SERVER_TRUSTSTORE;
      this.slaveClientTrustStore = KeyStoreType.IC_SLAVE_CLIENT_TRUSTORE;
    }
    // Throws RuntimeException if the container lacks the types its format version requires.
    setUpSslKeyStores();

    long ms = new DateTime().getMillis() - start.getMillis();
    log.info("Succesfully completed SslKeyStores set up. Took : " + ms + "ms");
  }

  private KeyStore getIcInternalTrustStore(Certificate cert) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
    KeyStore icInternalTrustStore = KeyStore.getInstance("JKS");
    // load(null) initialises an empty store; entries cannot be set before it.
    icInternalTrustStore.load(null);
    icInternalTrustStore.setCertificateEntry(IC_INTERNAL_TRUSTSTORE.getDefaultFileName(), cert);
    return icInternalTrustStore;
  }

  private KeyStore getIcKeyStore(Certificate cert, PrivateKey key) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
    KeyStore icKeyStore = KeyStore.getInstance("JKS");
    icKeyStore.load(null);
    // setKeyEntry on the same alias replaces this certificate entry, leaving one key entry whose
    // chain is just the certificate.
    icKeyStore.setCertificateEntry(IC_KEYSTORE.getDefaultFileName(), cert);
    icKeyStore.setKeyEntry(
        IC_KEYSTORE.getDefaultFileName(), key, CHECK_ARGUMENT.toCharArray(),
        new Certificate[]{cert});
    return icKeyStore;
  }

  private static byte[] parseDERFromPEM(byte[] pem, String beginDelimiter, String endDelimiter) {
    // Example: for a BEGIN line, a body and an END line, the first split gives an empty token and
    // then the rest, and the second split keeps the text before END. That body, line breaks
    // included, goes to the base64 decoder. Input without the BEGIN marker fails at tokens[1] with
    // ArrayIndexOutOfBoundsException.
    String data = new String(pem);
    String[] tokens = data.split(beginDelimiter);
    tokens = tokens[1].split(endDelimiter);
    return DatatypeConverter.parseBase64Binary(tokens[0]);
  }

  private static X509Certificate generateCertificateFromDER(byte[] certBytes) throws CertificateException {
    CertificateFactory factory = CertificateFactory.getInstance("X.509");
    // Malformed DER bytes make generateCertificate throw CertificateException.
    return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certBytes));
  }

  /**
   * Pairs the server key store with the external trust store.
   */
  public SSLCredentialsInterface getSslCredentialsForCmICMasterServer() {
    return getSslCredentials(masterServerKeyStore, masterExternalServerTrustStore);
  }

  public SSLCredentialsInterface getSslCredentialsForICMasterSlaveServer() {
    return getSslCredentials(masterServerKeyStore, masterInternalServerTrustStore);
  }

  public SSLCredentialsInterface getSslCredentialsForSlaveClient() {
    return getSslCredentials(slaveClientKeyStore, slaveClientTrustStore);
  }

  /**
   * Returns the same pair as getSslCredentialsForICMasterSlaveServer.
   */
  public SSLCredentialsInterface getSslCredentialsForICMasterMasterServer() {
    return getSslCredentials(masterServerKeyStore, masterInternalServerTrustStore);
  }

  /**
   * Returns the same pair as getSslCredentialsForSlaveClient.
   */
  public SSLCredentialsInterface getSslCredentialsForMasterClient() {
    return getSslCredentials(slaveClientKeyStore, slaveClientTrustStore);
  }

  private void setUpSslKeyStores() {
    if (areRequiredKeyStoreTypesPresent(userData.isMaster, keyStoreContainer)) {
      // Writes each store under the base path, then sets the three IC_* default file names to
      // 0660; these names are used whichever source was loaded.
      keyStoreContainer.persistKeyStoresToDisk(sslKeystoreBasepath);
      setFilePermission(sslKeystoreBasepath + IC_EXTERNAL_TRUSTSTORE.getDefaultFileName());
      setFilePermission(sslKeystoreBasepath + IC_INTERNAL_TRUSTSTORE.getDefaultFileName());
      setFilePermission(sslKeystoreBasepath + IC_KEYSTORE.getDefaultFileName());
    } else {
      String instanceType = userData.isMaster ? "MasterNode" : "slaveNode";
      // The message lists the types actually present and the role taken from userData.isMaster.
      throw new RuntimeException("Given keyStoreContainer with types "
          + Arrays.toString(keyStoreContainer.getKeyStoreCollection().keySet().toArray())
          + " do not contain required KeyStores for " + instanceType);
    }
  }

  private void setFilePermission(String path) {
    Set perms = new HashSet<>();
    perms.add(PosixFilePermission.OWNER_READ);
    perms.add(PosixFilePermission.OWNER_WRITE);
    perms.add(PosixFilePermission.GROUP_READ);
    perms.add(PosixFilePermission.GROUP_WRITE);
    try {
      // A failure here, such as no file under that name, is only logged and configure continues.
      Files.setPosixFilePermissions(Paths.get(path), perms);
    } catch (IOException e) {
      log.error("Fail to set permission for " + path);
    }
  }

  private boolean areRequiredKeyStoreTypesPresent(boolean isMaster, KeyStoreContainer keyStoreContainer) {
    // V2 containers need the same three stores on master and slave; older containers need three
    // master types or two slave types.
    if (KeyStoreContainer.KeyStoreContainerFormatVersion.V2 == keyStoreContainer.getKeyStoreContainerFormatVersionAsEnum()) {
      return keyStoreContainer.contains(IC_KEYSTORE, IC_INTERNAL_TRUSTSTORE, IC_EXTERNAL_TRUSTSTORE);
    } else {
      boolean allPresent;
      if (isMaster) {
        allPresent = keyStoreContainer.contains(MASTER_IC_SERVER_KEYSTORE,
            MASTER_IC_CM_SERVER_TRUSTSTORE, MASTER_IC_SLAVE_SERVER_TRUSTSTORE);
      } else {
        allPresent = keyStoreContainer.contains(IC_SLAVE_CLIENT_KEYSTORE, IC_SLAVE_CLIENT_TRUSTORE);
      }
      return allPresent;
    }
  }

  private void saveIfNotPresentKeyStoreContainerToDisk(List<String> sslCredsPresignedUrls, String filePath) {
    File f = new File(filePath);
    // A file left by an earlier run is reused without downloading; a fresh download is marked
    // read-only.
    if (!f.exists()) {
      FileUtils.saveS3File(sslCredsPresignedUrls, f, MAX_RETRIES_TO_DOWNLOAD_CREDS_FILE);
      f.setReadOnly();
    }
  }

  private KeyStoreContainer loadKeyStoreContainer(String serializedKeyStoreContainerFilePath) {
    try {
      // Any read or parse failure is rethrown unchecked with the path, which aborts configure.
      String serializedKeyStoreContainer =
          com.google.common.io.Files.toString(new File(serializedKeyStoreContainerFilePath), Charsets.UTF_8);
      return KeyStoreContainer.deserialize(serializedKeyStoreContainer);
    } catch (Exception exception) {
      throw new RuntimeException("Error in loading KeyStore from  "
          + serializedKeyStoreContainerFilePath, exception);
    }
  }

  private SSLCredentialsInterface getSslCredentials(
      KeyStoreType keyStoreType,
      KeyStoreType trustStoreType) {
    // Both paths are the base path plus that type's file name in the container; the trust store's
    // holder supplies the integrity parameter.
    KeyStoreHolder trustStore = keyStoreContainer.get(trustStoreType);
    return new SSLCredentialsV2(
        sslKeystoreBasepath + keyStoreContainer.getFileName(keyStoreType),
        sslKeystoreBasepath + keyStoreContainer.getFileName(trustStoreType),
        trustStore.getIntegrityCheckParameter());
  }
}
