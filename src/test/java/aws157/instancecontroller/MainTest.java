package aws157.instancecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.protocol.DefaultProtocolSocketFactory;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import aws157.instancecontroller.InstanceControllerProtos.GetStatusRequest;
import aws157.instancecontroller.InstanceControllerProtos.GetStatusResponse;
import aws157.instancecontroller.InstanceControllerProtos.LocalStartupState;
import aws157.instancecontroller.client.InstanceControllerExternalClient;
import aws157.protocolbuffersclient.HttpRpcChannel;

/**
 * Starts the daemon as its users do, on a master node whose instance metadata comes from a loopback
 * stand-in, and checks that the chosen framework answers on its ports.
 */
public class MainTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer metadata;
  private Process daemon;
  private File info;

  @Before
  public void setUp() throws Exception {
    KeyPair key = TestCertificates.newKeyPair();
    X509Certificate cert = TestCertificates.selfSigned(key, "localhost");
    String certPem = TestCertificates.pem("CERTIFICATE", cert.getEncoded());
    Map<String, Object> tls = new HashMap<>();
    tls.put("caCertificatePem", certPem);
    tls.put("certificatePem", certPem);
    tls.put("privateKeyPem", TestCertificates.pem("PRIVATE KEY", key.getPrivate().getEncoded()));
    Map<String, Object> userData = new HashMap<>();
    userData.put("isMaster", true);
    userData.put("clusterId", "j-TEST");
    userData.put("nodeTlsContext", tls);

    Map<String, String> paths = new HashMap<>();
    paths.put("/latest/meta-data/instance-id", "i-0123456789");
    paths.put("/latest/meta-data/local-ipv4", "127.0.0.1");
    paths.put("/latest/meta-data/local-hostname", "localhost");
    paths.put("/latest/meta-data/placement/availability-zone", "us-east-1a");
    paths.put("/latest/user-data", new Gson().toJson(userData));
    metadata = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    metadata.createContext("/", exchange -> {
      String body = paths.get(exchange.getRequestURI().getPath());
      byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    metadata.start();

    // The bundled settings, with every directory moved under the temporary folder.
    String root = tmp.getRoot().getPath();
    String props;
    try (InputStream in = getClass().getResourceAsStream("/instance-controller.properties")) {
      props = IOUtils.toString(in, StandardCharsets.UTF_8).replaceAll("=/", "=" + root + "/");
    }
    File conf = tmp.newFolder("conf");
    Files.write(new File(conf, "instance-controller.properties").toPath(), props.getBytes(StandardCharsets.UTF_8));
    info = new File(root + "/emr/instance-controller/lib/info");
    info.mkdirs();
    // The lock file has a fixed place on a node.
    new File("/emr/instance-controller/run").mkdirs();
  }

  @After
  public void tearDown() throws Exception {
    if (daemon != null) {
      daemon.destroyForcibly().waitFor();
    }
    metadata.stop(0);
  }

  @Test
  public void v1MasterAnswersTheControlServiceOnItsExternalPort() throws Exception {
    startDaemon("{\"jobFlowId\":\"j-TEST\",\"masterHost\":\"localhost\",\"numCandidates\":1,\"instanceCount\":1}");
    waitForPort(8443);
    InstanceControllerExternalClient client = new InstanceControllerExternalClient("127.0.0.1", 8443,
        new DefaultProtocolSocketFactory(), HttpRpcChannel.createMultiThreadedConnectionManager(5000, 90000));
    client.ping();
    GetStatusResponse status = client.getStatus(GetStatusRequest.newBuilder().build());
    assertEquals(status.toString(), LocalStartupState.STARTING, status.getMasterInstanceStatus().getCommon().getLocalStartupState());
  }

  @Test
  public void v2MasterServesTheNodeLocalRestApi() throws Exception {
    startDaemon("{\"jobFlowId\":\"j-TEST\",\"masterHost\":\"localhost\",\"numCandidates\":1,\"instanceCount\":1,"
        + "\"icFrameworkVersion\":\"2\"}");
    waitForPort(8321);
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8321/v1/status/cluster").openConnection();
    String status = IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
    assertTrue(status, status.contains("\"isMaster\": true") && status.contains("i-0123456789"));
  }

  private void startDaemon(String extraInstanceData) throws Exception {
    Files.write(new File(info, "extraInstanceData.json").toPath(), extraInstanceData.getBytes(StandardCharsets.UTF_8));
    daemon = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Dcom.amazonaws.sdk.ec2MetadataServiceEndpointOverride=http://127.0.0.1:" + metadata.getAddress().getPort(),
        "-cp", tmp.getRoot() + "/conf:" + System.getProperty("java.class.path"), Main.class.getName())
        .redirectErrorStream(true).redirectOutput(tmp.newFile("daemon.out")).start();
  }

  private void waitForPort(int port) throws Exception {
    long deadline = System.currentTimeMillis() + 60000;
    while (System.currentTimeMillis() < deadline && daemon.isAlive()) {
      try (Socket socket = new Socket("127.0.0.1", port)) {
        return;
      } catch (java.io.IOException notYet) {
        Thread.sleep(250);
      }
    }
    throw new AssertionError("port " + port + " never opened; daemon alive: " + daemon.isAlive() + "\n"
        + new String(Files.readAllBytes(new File(tmp.getRoot(), "daemon.out").toPath()), StandardCharsets.UTF_8));
  }
}
