/*
 * Checks that SslConfigurer writes the stores of a KeyStoreContainer under a base directory.
 * v2Container makes a JKS key pair with keytool, copies its certificate into a trust store as
 * "ca", and packs a V2 container with the IC key store and both IC trust stores, all under one
 * password. The first test passes the container inside user-data JSON for a master node and
 * reopens the written files with the credentials' password. The second writes the container to a
 * file without its version field and expects configure on a non-master node to fail.
 */
package aws157.instancecontroller.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import aws157.instancecontroller.client.UserData;
import aws157.instancecontroller.common.KeyStoreContainer;
import aws157.instancecontroller.common.KeyStoreContainer.KeyStoreContainerFormatVersion;
import aws157.instancecontroller.common.KeyStoreContainer.KeyStoreType;
import aws157.instancecontroller.common.KeyStoreHolder;
import aws157.protocolbuffersclient.SSLCredentialsInterface;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SslConfigurerTest {
  /**
   * One password serves for the key pair, its key entry and every store in the container.
   */
  private static final String PASSWORD = "store-pass";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesTheStoresOfTheUserDataContainerAndTheyOpenWithTheirPassword() throws Exception {
    // The container reaches the node inside its user data, as JSON.
    UserData userData = UserData.deserialize(
        "{\"isMaster\":true,\"instanceKeyStoreContainer\":" + new Gson().toJson(v2Container()) + "}");
    SslConfigurer configurer = new SslConfigurer(userData);
    // The trailing slash matters: the expected key store path is this string with the default file
    // name appended directly.
    String baseDir = tmp.getRoot().getPath() + "/sslKeys/";
    configurer.setSslKeyStoreBasePath(baseDir);

    // configure writes the stores, and the credentials read afterwards point into baseDir.
    configurer.configure();

    SSLCredentialsInterface credentials = configurer.getSslCredentialsForCmICMasterServer();
    assertEquals(baseDir + KeyStoreType.IC_KEYSTORE.getDefaultFileName(), credentials.getKeyStore());
    // Opening the written file with the credentials' password shows that the store kept the
    // password it was packed with.
    KeyStore keyStore = load(credentials.getKeyStore(), credentials.getPassword());
    Certificate certificate = keyStore.getCertificate("ic");
    assertTrue(keyStore.getKey("ic", credentials.getPassword().toCharArray()) != null);
    KeyStore trustStore = load(credentials.getTrustStore(), credentials.getPassword());
    // The trust store written beside it holds, as "ca", the same certificate that the key store
    // holds for "ic".
    assertEquals(certificate, trustStore.getCertificate("ca"));
  }

  @Test
  public void aContainerFileWithoutVersionFollowsTheLegacyRules() throws Exception {
    // Without a format version the container is V1, whose slaves need the slave client stores.
    JsonObject json = new Gson().toJsonTree(v2Container()).getAsJsonObject();
    // Only the version field is removed, so the file still carries the same three stores.
    json.remove("keyStoreContainerFormatVersion");
    File containerFile = tmp.newFile("keyStoreContainer.json");
    Files.write(containerFile.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    // isMaster false selects the slave-node requirements, which this container's three IC stores
    // do not meet.
    SslConfigurer configurer = new SslConfigurer(UserData.deserialize("{\"isMaster\":false}"));
    configurer.setSslKeyStoreContainerPath(containerFile.getPath());
    configurer.setSslKeyStoreBasePath(tmp.getRoot().getPath() + "/sslKeys/");

    try {
      configurer.configure();
      fail("V2 stores in a V1 container");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("do not contain required KeyStores for slaveNode"));
    }
  }

  private KeyStoreContainer v2Container() throws Exception {
    File generated = new File(tmp.getRoot(), "generated.jks");
    // keytool comes from the running JDK. Its output is discarded, so only its exit code of 0 is
    // checked. The certificate is valid for one day.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "ic", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "1",
        "-storetype", "JKS", "-keystore", generated.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
        .redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
    assertEquals(0, keytool.waitFor());
    KeyStore keyStore = load(generated.getPath(), PASSWORD);
    KeyStore trustStore = KeyStore.getInstance("JKS");
    // load(null) creates an empty in-memory JKS store, which then receives the certificate.
    trustStore.load(null);
    trustStore.setCertificateEntry("ca", keyStore.getCertificate("ic"));

    KeyStoreContainer container = new KeyStoreContainer(KeyStoreContainerFormatVersion.V2);
    for (KeyStoreType type : new KeyStoreType[] {KeyStoreType.IC_KEYSTORE, KeyStoreType.IC_INTERNAL_TRUSTSTORE,
        KeyStoreType.IC_EXTERNAL_TRUSTSTORE}) {
      // Only IC_KEYSTORE gets the private-key store; both trust store types get the same trust
      // store object, each under its type's default file name.
      container.add(type, new KeyStoreHolder(type == KeyStoreType.IC_KEYSTORE ? keyStore : trustStore, PASSWORD,
          type.getDefaultFileName()));
    }
    return container;
  }

  private static KeyStore load(String path, String password) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(path)) {
      keyStore.load(in, password.toCharArray());
    }
    return keyStore;
  }
}
