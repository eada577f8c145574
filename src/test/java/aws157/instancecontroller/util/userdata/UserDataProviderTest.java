/*
 * Checks that user data is fetched over HTTP from the metadata path /latest/user-data when no
 * local userData.json exists, and that its JSON fills the UserData fields, including nested
 * objects and a list. A loopback HttpServer answers that path with a file from a temporary folder.
 * An HttpClient proxied to that server is handed to Ec2Metadata. The provider holds a cached copy,
 * so it is cleared before the call and again in tearDown.
 */
package aws157.instancecontroller.util.userdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import aws157.instancecontroller.client.DiskEncryptionConfiguration;
import aws157.instancecontroller.client.UserData;
import aws157.instancecontroller.util.Ec2Metadata;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.httpclient.HttpClient;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserDataProviderTest {
  /**
   * Gives each test a fresh folder, deleted after it, to hold the user data file.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Set only by the test that starts it and null otherwise, which tearDown checks before stopping
   * it.
   */
  private HttpServer metadataService;

  @After
  public void tearDown() {
    // Without this, data read in this test could be served from the cache to the next test.
    UserDataProvider.clearCachedUserData();
    if (metadataService != null) {
      metadataService.stop(0);
    }
  }

  @Test
  public void readsUserDataJsonFromTheMetadataServiceWithoutALocalFile() throws Exception {
    // On a host that has this file, the test is skipped rather than failed, because it covers only
    // the path with no local file.
    assumeFalse(new File("/var/aws/emr/userData.json").exists());
    File userDataJson = tmp.newFile("userData.json");
    // Single quotes keep the literal readable, and replace turns them into the double quotes JSON
    // needs before the bytes are written. No value holds an apostrophe, so the swap changes
    // nothing else.
    Files.write(userDataJson.toPath(), ("{'isMaster':true,'isSlave':false,'isPrivateSubnetCluster':true,"
        + "'clusterId':'j-1','appsRepoProvisionedByNodeProvisioner':false,"
        + "'extraInstanceDataPresignedUrls':['http://127.0.0.1/eid'],"
        + "'rpcConfiguration':{'legacyExternalInstanceControllerServicePort':8442},"
        + "'diskEncryptionConfiguration':{'encryptionEnabled':true,'encryptionMode':'AwsKms','kmsKeyArn':'arn:k'},"
        + "'instanceAwsClientConfiguration':{'proxyHost':'proxy.local','proxyPort':3128},"
        + "'nodeTlsContext':{'caCertificatePem':'ca','certificatePem':'cert','privateKeyPem':'key'}}")
        .replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    // A loopback server plays the metadata service; the metadata client reaches it as its proxy.
    metadataService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The handler rereads the file on each request, so the body is exactly what was written above.
    metadataService.createContext("/latest/user-data", exchange -> {
      byte[] body = Files.readAllBytes(userDataJson.toPath());
      // Sending the exact length before the body gives the client a fixed-length response.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    metadataService.start();
    HttpClient httpClient = new HttpClient();
    // Port 0 above let the OS pick a free port. Because every request the client makes goes
    // through this proxy, the metadata address lands on the loopback server, which matches only on
    // the path.
    httpClient.getHostConfiguration().setProxy("127.0.0.1", metadataService.getAddress().getPort());
    // Clearing right before the call keeps an earlier read in this JVM from answering it.
    UserDataProvider.clearCachedUserData();

    UserData userData = UserDataProvider.getUserData(new Ec2Metadata(httpClient));

    assertTrue(userData.isMaster);
    assertFalse(userData.isSlave);
    assertTrue(userData.isPrivateSubnetCluster);
    assertEquals("j-1", userData.clusterId);
    assertEquals(Boolean.FALSE, userData.appsRepoProvisionedByNodeProvisioner);
    assertEquals(Arrays.asList("http://127.0.0.1/eid"), userData.extraInstanceDataPresignedUrls);
    assertEquals(8442, userData.rpcConfiguration.legacyExternalInstanceControllerServicePort);
    // The JSON string AwsKms must map to the enum constant of the same name.
    assertEquals(DiskEncryptionConfiguration.EncryptionMode.AwsKms,
        userData.diskEncryptionConfiguration.getEncryptionMode());
    assertEquals("arn:k", userData.diskEncryptionConfiguration.getKmsKeyArn());
    assertEquals(3128, userData.instanceAwsClientConfiguration.getProxyPort());
    assertEquals("cert", userData.nodeTlsContext.getCertificatePem());
  }
}
