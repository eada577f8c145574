package aws157.instancecontroller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

/**
 * One node for a daemon test: the bundled settings with every directory moved under a temporary
 * folder (put first on the classpath), a loopback stand-in of the instance metadata service whose
 * user data carries a self-signed node TLS context, and the daemon started as a subprocess the way
 * its users start it. Use it as a JUnit rule.
 */
public class Node extends ExternalResource {
  public final TemporaryFolder tmp = new TemporaryFolder();
  /** The user data the metadata stand-in serves; change it before start. */
  public final Map<String, Object> userData = new HashMap<>();
  /** The metadata paths the stand-in serves, e.g. "/latest/meta-data/instance-id". */
  public final Map<String, String> metadata = new HashMap<>();
  /** Words run before the java command, e.g. to start the daemon in another namespace; set before start. */
  public final java.util.List<String> commandPrefix = new java.util.ArrayList<>();
  private HttpServer server;
  private Process daemon;
  private final String address;

  public Node() {
    this("127.0.0.1");
  }

  /** A node whose metadata stand-in listens on the given address (one of a test host's own). */
  public Node(String address) {
    this.address = address;
  }

  @Override
  protected void before() throws Throwable {
    tmp.create();
    KeyPair key = TestCertificates.newKeyPair();
    X509Certificate cert = TestCertificates.selfSigned(key, "localhost");
    String certPem = TestCertificates.pem("CERTIFICATE", cert.getEncoded());
    Map<String, Object> tls = new HashMap<>();
    tls.put("caCertificatePem", certPem);
    tls.put("certificatePem", certPem);
    tls.put("privateKeyPem", TestCertificates.pem("PRIVATE KEY", key.getPrivate().getEncoded()));
    userData.put("isMaster", true);
    userData.put("clusterId", "j-TEST");
    userData.put("nodeTlsContext", tls);
    metadata.put("/latest/meta-data/instance-id", "i-0123456789");
    metadata.put("/latest/meta-data/local-ipv4", "127.0.0.1");
    metadata.put("/latest/meta-data/local-hostname", "localhost");
    metadata.put("/latest/meta-data/placement/availability-zone", "us-east-1a");
    server = HttpServer.create(new InetSocketAddress(address, 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String body = path.equals("/latest/user-data") ? new Gson().toJson(userData) : metadata.get(path);
      byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();

    String props;
    try (InputStream in = getClass().getResourceAsStream("/instance-controller.properties")) {
      props = IOUtils.toString(in, StandardCharsets.UTF_8).replaceAll("=/", "=" + root() + "/");
    }
    File conf = tmp.newFolder("conf");
    Files.write(new File(conf, "instance-controller.properties").toPath(), props.getBytes(StandardCharsets.UTF_8));
    info().mkdirs();
    // The lock file has a fixed place on a node.
    new File("/emr/instance-controller/run").mkdirs();
    removeJobFlowState();
  }

  @Override
  protected void after() {
    try {
      if (daemon != null) {
        daemon.destroyForcibly().waitFor();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    server.stop(0);
    tmp.delete();
    removeJobFlowState();
  }

  /**
   * V1 writes the job-flow state files to a fixed folder, which the log pusher reads on start and a
   * new database is rebuilt from: removed before a test too, in case an earlier run was killed.
   */
  private static void removeJobFlowState() {
    for (String name : new String[] {"job-flow.json", "job-flow-state.txt", "instance.json", "steps"}) {
      org.apache.commons.io.FileUtils.deleteQuietly(new File("/emr/instance-controller/lib/info", name));
    }
  }

  /** A port that no program of this machine listens on now. */
  public static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * Has start run the daemon after the given words, which make a mount namespace, with this node's
   * emr folder bound on /emr and the shell command before (may be empty) run first.
   */
  public void ownEmr(String before, String... prefix) {
    new File(root(), "emr/instance-controller/run").mkdirs();
    commandPrefix.addAll(java.util.Arrays.asList(prefix));
    commandPrefix.addAll(java.util.Arrays.asList("sh", "-c", "mount --bind \"$0\" /emr && " + before + " exec \"$@\"",
        root() + "/emr"));
  }

  /** The folder that stands for the node's root: the settings' paths start here. */
  public String root() {
    return tmp.getRoot().getPath();
  }

  /** The metadata stand-in's address, for other programs of the node. */
  public String metadataEndpoint() {
    return "http://" + address + ":" + server.getAddress().getPort();
  }

  /** The folder of extraInstanceData.json and the job-flow state files. */
  public File info() {
    return new File(root() + "/emr/instance-controller/lib/info");
  }

  /** Writes extraInstanceData.json (if not null) and starts the given main class. */
  public Process start(String extraInstanceData, Class<?> mainClass, String... args) throws IOException {
    return start(new HashMap<>(), extraInstanceData, mainClass, args);
  }

  /** As start, with these entries added to the daemon's environment (e.g. PATH with stubs/bin). */
  public Process start(Map<String, String> env, String extraInstanceData, Class<?> mainClass, String... args)
      throws IOException {
    if (extraInstanceData != null) {
      Files.write(new File(info(), "extraInstanceData.json").toPath(), extraInstanceData.getBytes(StandardCharsets.UTF_8));
    }
    java.util.List<String> command = new java.util.ArrayList<>(commandPrefix);
    command.addAll(java.util.Arrays.asList(
        System.getProperty("java.home") + "/bin/java",
        "-Dcom.amazonaws.sdk.ec2MetadataServiceEndpointOverride=" + metadataEndpoint(),
        "-cp", root() + "/conf:" + System.getProperty("java.class.path"), mainClass.getName()));
    command.addAll(java.util.Arrays.asList(args));
    ProcessBuilder builder = new ProcessBuilder(command);
    builder.environment().putAll(env);
    daemon = builder.redirectErrorStream(true).redirectOutput(new File(root(), "daemon.out")).start();
    return daemon;
  }

  /** Stops the daemon as SIGTERM does and checks that it closed its database (the lock file goes) and ended. */
  public void stopClosesTheDatabase() throws InterruptedException {
    File dbLock = new File(root(), "emr/instance-controller/db/data.lck");
    org.junit.Assert.assertTrue(dbLock.exists());
    daemon.destroy();
    org.junit.Assert.assertTrue(daemon.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
    org.junit.Assert.assertFalse(dbLock.exists());
  }

  /** Waits up to a minute for the daemon to listen on the port. */
  public void waitForPort(int port) throws Exception {
    long deadline = System.currentTimeMillis() + 60000;
    while (System.currentTimeMillis() < deadline && daemon.isAlive()) {
      try (Socket socket = new Socket("127.0.0.1", port)) {
        return;
      } catch (IOException notYet) {
        Thread.sleep(250);
      }
    }
    throw new AssertionError("port " + port + " never opened; daemon alive: " + daemon.isAlive() + "\n"
        + new String(Files.readAllBytes(new File(root(), "daemon.out").toPath()), StandardCharsets.UTF_8));
  }
}
