package aws157.instancecontroller.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import aws157.instancecontroller.InstanceControllerProtos.AddStepsRequest;
import aws157.instancecontroller.InstanceControllerProtos.CandidateRecord;
import aws157.instancecontroller.InstanceControllerProtos.ClusterConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.ComponentMetadata;
import aws157.instancecontroller.InstanceControllerProtos.ConfigureMasterRequest;
import aws157.instancecontroller.InstanceControllerProtos.GetStatusRequest;
import aws157.instancecontroller.InstanceControllerProtos.GetStepsStatusRequest;
import aws157.instancecontroller.InstanceControllerProtos.Instance.InstanceState;
import aws157.instancecontroller.InstanceControllerProtos.InstanceGroupConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.LocalStartupState;
import aws157.instancecontroller.InstanceControllerProtos.MasterInstanceRecord;
import aws157.instancecontroller.InstanceControllerProtos.SetSignedPolicyRequest;
import aws157.instancecontroller.InstanceControllerProtos.ShutdownRequest;
import aws157.instancecontroller.InstanceControllerProtos.SignedPolicy;
import aws157.instancecontroller.InstanceControllerProtos.Step;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord.StepState;
import aws157.instancecontroller.InstanceControllerProtos.Topology;
import aws157.instancecontroller.InstanceControllerProtos.TopologyNode;
import aws157.instancecontroller.InstanceControllerProtos.TopologyNodeBinding;
import aws157.instancecontroller.Main;
import aws157.instancecontroller.Node;
import aws157.instancecontroller.S3StandIn;
import aws157.instancecontroller.TestCertificates;
import aws157.instancecontroller.client.InstanceControllerExternalClient;
import aws157.instancecontroller.client.UserData;
import aws157.instancecontroller.util.InstanceControllerTool;
import aws157.instancecontroller.util.ProgramRun;
import aws157.instancecontroller.util.SslConfigurer;
import aws157.protocolbuffersclient.HttpRpcChannel;
import aws157.protocolbuffersclient.ProtocolBufferClientException;

/**
 * A V2 master (server.InstanceControllerService) driven as the cluster's control service drives
 * it: RPCs over mutual TLS on 8443, with key and trust stores made from the node's TLS context.
 * The provision-node and hadoop stand-ins of stubs/bin do the provisioning and run the steps; a
 * loopback stand-in of the MapReduce JobHistory server (which the step runner asks for the jobs a
 * step made) has seen no jobs.
 */
public class V2MasterTest {
  /**
   * The candidate, the node binding, the topology check and the bootstrap-action log lines all use
   * this id, so they must match.
   */
  private static final String INSTANCE_ID = "i-0123456789";
  /**
   * One candidate and one instance of role MASTER in ig-MASTER, the same group that
   * configureMaster's cluster configuration names, with localhost as the master host.
   */
  private static final String EXTRA_INSTANCE_DATA = "{\"jobFlowId\":\"j-TEST\",\"masterHost\":\"localhost\","
      + "\"numCandidates\":1,\"instanceCount\":1,\"instanceRole\":\"MASTER\",\"instanceGroupId\":\"ig-MASTER\","
      + "\"icFrameworkVersion\":\"2\"}";
  /**
   * Resolved once against the test's working directory, so both the PATH entry and the
   * provision-node setting are absolute paths.
   */
  private static final File STUBS_BIN = new File("stubs/bin").getAbsoluteFile();

  @Rule
  public Node node = new Node();

  private HttpServer jobHistory;
  private InstanceControllerExternalClient client;

  @Before
  public void setUp() throws IOException {
    // Port 19888 is fixed, so it must be free at the start of each test, and tearDown's stop
    // releases it for the next one. A backlog of 0 asks for the system default.
    jobHistory = HttpServer.create(new InetSocketAddress("127.0.0.1", 19888), 0);
    // Every request under this path gets 200 and an empty job list, whatever its query.
    jobHistory.createContext("/ws/v1/history/mapreduce/jobs", exchange -> {
      byte[] body = "{\"jobs\":{\"job\":[]}}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    jobHistory.start();
    // setting appends, so a test that calls it again for this key adds a later line after this
    // one.
    setting("provision-node.command.path", new File(STUBS_BIN, "provision-node").getPath());
    // The daemon's log4j setup keeps the root logger's file; this adds a copy of its log here.
    Files.write(new File(node.root(), "conf/log4j.properties").toPath(), ("log4j.logger.aws157=INFO, node\n"
        + "log4j.appender.node=org.apache.log4j.FileAppender\nlog4j.appender.node.File=" + log() + "\n"
        + "log4j.appender.node.layout=org.apache.log4j.PatternLayout\n"
        + "log4j.appender.node.layout.ConversionPattern=%c{1}: %m%n\n").getBytes(StandardCharsets.UTF_8));
  }

  @After
  public void tearDown() {
    jobHistory.stop(0);
  }

  @Test
  public void configuredMasterProvisionsItsApplicationAndRunsAStep() throws Exception {
    // Appended before configureMaster starts the daemon, and the PROVISIONED line checked below
    // depends on it.
    setting("ic.event.auditor.enabled", "true");
    ConfigureMasterRequest configure = configureMaster();
    // The first call finds the instance before READY: the configuration is kept all the same.
    assertTrue(client.configureMaster(configure).getErrorReason().startsWith("Instance not READY"));
    waitForInstanceState(configure, InstanceState.RUNNING);
    // sample-server needs sample-store running first, so they are provisioned one after the other.
    assertEquals("sample-store\nsample-server\n", read(new File(node.root(), "mnt/var/lib/provision-node/provisioned")));

    File out = new File(node.root(), "step.out");
    // The step's program writes "hello" into step.out, and the test reads that file back to show
    // that the step ran with its arguments.
    client.addSteps(AddStepsRequest.newBuilder().addStep(step("s-1", out.getPath(), "hello")).build());
    List<StepRecord> steps = waitForSteps(1);
    assertEquals(steps.toString(), StepState.COMPLETED, steps.get(0).getState());
    assertEquals("hello", read(out));

    String cluster = get("/v1/status/cluster");
    // These contains checks match exact spacing: the status JSON has a space after the colon, and
    // the topology JSON below has none, so a change in either format breaks them.
    assertTrue(cluster, cluster.contains("\"haState\": \"LEADER\"") && cluster.contains("\"applicationState\": \"RUNNING\""));
    String topology = get("/v1/cluster/topology?componentName=sample-store");
    assertTrue(topology, topology.contains("\"instanceId\":\"" + INSTANCE_ID + "\""));
    String nodeStatus = get("/v1/node/status");
    assertTrue(nodeStatus, nodeStatus.contains("\"localStartupState\":\"COMPLETED\""));
    String baLog = read(new File(node.root(), "emr/instance-controller/log/bootstrap-actions/master.log"));
    assertTrue(baLog, baLog.contains(INSTANCE_ID + ": all bootstrap actions complete and instance ready"));

    String log = read(log());
    // Both lines come from the appender added in setUp, whose %c{1} prints only the last segment
    // of the logger's name before the message.
    assertTrue("event auditor", log.contains("DefaultEventAuditor: InstanceEvent: { type: PROVISIONED"));
    assertTrue("status checker", log.contains("InstanceControllerStatusChecker: Coordinator status"));
    try {
      // The client trusts the node but presents a self-signed certificate, so the call must fail.
      untrustedClient().ping();
      fail("a client without the node's certificate was let in");
    } catch (ProtocolBufferClientException expected) {
      // refused in the TLS handshake
    }
  }

  @Test
  public void failedStepCancelsTheStepsQueuedAfterIt() throws Exception {
    ConfigureMasterRequest configure = configureMaster();
    client.configureMaster(configure);
    waitForInstanceState(configure, InstanceState.RUNNING);
    // s-1 has no arguments, so its program fails.
    client.addSteps(AddStepsRequest.newBuilder().addStep(step("s-1"))
        .addStep(step("s-2", new File(node.root(), "s-2.out").getPath(), "x")).build());
    // waitForSteps(2) returns only after both steps are COMPLETED, FAILED or CANCELLED, so a step
    // left pending times out instead of passing.
    List<StepRecord> steps = waitForSteps(2);
    assertEquals(steps.toString(), StepState.FAILED, steps.get(0).getState());
    assertEquals(steps.toString(), StepState.CANCELLED, steps.get(1).getState());
  }

  /** ictool asks the daemon's JSON-RPC server for the allocation the master keeps in its database. */
  @Test
  public void ictoolListsTheComponentsAndHostsOfTheTopology() throws Exception {
    ConfigureMasterRequest configure = configureMaster();
    client.configureMaster(configure);
    waitForInstanceState(configure, InstanceState.RUNNING);
    ProgramRun run = ProgramRun.run(InstanceControllerTool.class, "--list_apps", "all");
    assertEquals(run.toString(), 0, run.exit);
    // The exact text pins allocation version 1, taken from configureMaster's topology, and both
    // components on localhost in this order, with padded names.
    assertTrue(run.toString(), run.out.contains("Current allocation version: 1\n\n"
        + "sample-server       : localhost\nsample-store        : localhost\n"));
  }

  /**
   * The log pusher of a single master polls the daemon's JSON-RPC server (from 120 s after its
   * start) and gets the USER_LOG policy that the control service set.
   */
  @Test
  public void logPusherPushesAUserLogWithThePolicyFromTheMaster() throws Exception {
    // The returned configuration is never sent, and the test doesn't wait for RUNNING: only
    // setSignedPolicy is called on the master.
    configureMaster();
    String root = node.root();
    // The S3 server is started with the same access key, secret and bucket that the signed policy
    // below carries.
    try (S3StandIn s3 = S3StandIn.start(node.tmp.newFolder("s3"), "AKIDUSERLOG", "user-log-secret", "user-logs")) {
      // The policy expires an hour after now, and a reply without an error reason means the master
      // accepted it.
      assertFalse(client.setSignedPolicy(SetSignedPolicyRequest.newBuilder().addPolicy(SignedPolicy.newBuilder()
          .setType(SignedPolicy.Type.USER_LOG).setBucket("user-logs").setKeyPrefix("j-TEST")
          .setAccessKeyId("AKIDUSERLOG").setSecretAccessKey("user-log-secret").setSessionToken("session-token")
          .setEffectiveEndInstant(System.currentTimeMillis() + 3600000L)).build()).hasErrorReason());
      // The log pusher finds this file through ic.extra-instance-data.path below, and s3Endpoint
      // sends its uploads to the local S3 server.
      write(root + "/lp/info/extraInstanceData.json", "{\"jobFlowId\":\"j-TEST\",\"hasIAMInstanceProfile\":true,"
          + "\"numCandidates\":1,\"s3Endpoint\":\"" + s3.endpoint + "\"}");
      // A logs.json ahead of the bundled one on the class path, with a step log folder.
      write(root + "/lp/classpath/logs.json", "{\"tmpDir\":\"" + root + "/lp/tmp\",\"configDir\":\"" + root
          + "/lp/conf\",\"logInactivityBeforePush\":\"5m\",\"delayBetweenCycles\":\"1m\",\"threadpoolSize\":2,"
          + "\"configuration\":{\"" + root + "/lp/steps\":{\"includes\":[\"(.*)\"],\"s3Path\":\"steps/$0\","
          + "\"logType\":[\"USER_LOG\"],\"priority\":1}}}");
      // The loop below expects this file at j-TEST/steps/s-1/stderr.gz: the policy's key prefix,
      // then s3Path "steps/$0" with $0 the whole match of "(.*)", plus .gz.
      write(root + "/lp/steps/s-1/stderr", "step error\n");
      new File(root, "lp/conf").mkdirs();
      write(root + "/lp/logpusher.properties", "logpusher.db.dir=" + root + "/lp/db\nheartbeat.dir=" + root
          + "/lp/heartbeat\nic.extra-instance-data.path=" + root + "/lp/info\nprocess.lock.file=" + root + "/lp/pid\n");
      File out = new File(root, "lp/logpusher.out");
      // A separate JVM whose class path puts lp/classpath first, so its logs.json is found first;
      // the metadata override sends the SDK's instance-metadata calls to the node's endpoint. Its
      // output and errors go to logpusher.out for the failure message.
      Process logPusher = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
          "-Dcom.amazonaws.sdk.ec2MetadataServiceEndpointOverride=" + node.metadataEndpoint(),
          "-cp", root + "/lp/classpath" + File.pathSeparator + System.getProperty("java.class.path"),
          aws157.logpusher.Main.class.getName(), root + "/lp/logpusher.properties")
          .redirectErrorStream(true).redirectOutput(out).start();
      try {
        // Polls once a second for up to 240 s and fails early if the log pusher exits; the failure
        // message carries the log pusher's output.
        long deadline = System.currentTimeMillis() + 240000;
        while (!s3.client.doesObjectExist("user-logs", "j-TEST/steps/s-1/stderr.gz")) {
          assertTrue("no user log in S3; log pusher output:\n" + read(out),
              logPusher.isAlive() && System.currentTimeMillis() < deadline);
          Thread.sleep(1000);
        }
      } finally {
        // The log pusher is killed and awaited before try-with-resources closes the S3 server.
        logPusher.destroyForcibly().waitFor();
      }
    }
  }

  @Test
  public void missingProvisionerFailsTheInstance() throws Exception {
    // This line comes after setUp's line for the same key and names a path that doesn't exist.
    setting("provision-node.command.path", new File(node.root(), "no-such-provision-node").getPath());
    ConfigureMasterRequest configure = configureMaster();
    client.configureMaster(configure);
    // Waits for FAILED rather than RUNNING, and the local startup state must be FAILED as well.
    MasterInstanceRecord record = waitForInstanceState(configure, InstanceState.FAILED);
    assertEquals(record.toString(), LocalStartupState.FAILED, record.getCommon().getLocalStartupState());
    String baLog = read(new File(node.root(), "emr/instance-controller/log/bootstrap-actions/master.log"));
    assertTrue(baLog, baLog.contains(INSTANCE_ID + ": failed to start."));
  }

  @Test
  public void shutdownRunsEachShutdownActionOnceAndSigtermEndsTheDaemon() throws Exception {
    // The shutdown actions' folders are fixed on a node.
    String name = "test-action-" + System.nanoTime();
    File action = new File("/mnt/var/lib/instance-controller/public/shutdown-actions", name);
    File ran = new File(node.root(), "ran");
    try {
      action.getParentFile().mkdirs();
      // The action appends one line each time it runs, so reading exactly "ran\n" below shows a
      // single run.
      Files.write(action.toPath(), ("#!/bin/sh\necho ran >> " + ran + "\n").getBytes(StandardCharsets.UTF_8));
      ConfigureMasterRequest configure = configureMaster();
      client.configureMaster(configure);
      waitForInstanceState(configure, InstanceState.RUNNING);
      client.shutdown(ShutdownRequest.getDefaultInstance());
      waitFor(() -> ran.exists() ? ran : null);
      // The cluster shutdown is handled, then not again (the daemon's routine lines go on).
      Thread.sleep(5000);
      // Counts the CLUSTER_SHUTDOWN lines, waits 5 s and counts again; an equal count shows the
      // event wasn't handled again in between.
      int handled = StringUtils.countMatches(read(log()), "type: CLUSTER_SHUTDOWN");
      Thread.sleep(5000);
      assertEquals(handled, StringUtils.countMatches(read(log()), "type: CLUSTER_SHUTDOWN"));
      assertEquals("ran\n", read(ran));

      // SIGTERM stops the services, closes the database and ends the process.
      node.stopClosesTheDatabase();
    } finally {
      action.delete();
      FileUtils.deleteQuietly(new File("/emr/instance-controller/log/shutdown-actions", name));
      FileUtils.deleteQuietly(new File("/emr/instance-controller/lib/shutdown-actions", name));
    }
  }

  /** Starts the master and returns the configuration of a one-node cluster with two components. */
  private ConfigureMasterRequest configureMaster() throws Exception {
    Map<String, String> env = new HashMap<>();
    // stubs/bin comes ahead of the system PATH, so its programs are found before any installed
    // ones.
    env.put("PATH", STUBS_BIN + File.pathSeparator + System.getenv("PATH"));
    node.start(env, EXTRA_INSTANCE_DATA, Main.class);
    // The node-local REST server starts once every part is set up, the RPC handlers included.
    node.waitForPort(8322);
    // Built after the start, from the user data the node holds, so the stores carry the node's
    // certificate.
    client = client(node.userData);
    // One candidate (id 1, localhost) and cluster version 1 with a one-instance ig-MASTER. The
    // topology puts sample-server and sample-store on node-1, binds node-1 to INSTANCE_ID, and
    // makes sample-store a startup prerequisite of sample-server, which is the provisioning order
    // the first test reads.
    return ConfigureMasterRequest.newBuilder()
        .addCandidates(CandidateRecord.newBuilder().setInstanceId(INSTANCE_ID).setId(1)
            .setPrivateDns("localhost").setPrivateIp("127.0.0.1").setRole("MASTER"))
        .setClusterConfig(ClusterConfiguration.newBuilder().setVersion(1).addInstanceGroupConfig(
            InstanceGroupConfiguration.newBuilder().setInstanceGroupId("ig-MASTER").setInstanceGroupRole("MASTER")
                .setInstanceCount(1).addComponentNames("sample-server").addComponentNames("sample-store")))
        .setTopology(Topology.newBuilder().setVersion(1)
            .addNode(TopologyNode.newBuilder().setNodeId("node-1").setRole("MASTER")
                .addComponentName("sample-server").addComponentName("sample-store"))
            .addComponentMetadata(ComponentMetadata.newBuilder().setComponentName("sample-server")
                .setType(ComponentMetadata.ComponentType.OTHER).addStartupPrerequisiteComponentNames("sample-store")))
        .addNodeBinding(TopologyNodeBinding.newBuilder().setInstanceId(INSTANCE_ID).setNodeId("node-1"))
        .build();
  }

  private MasterInstanceRecord waitForInstanceState(ConfigureMasterRequest configure, InstanceState state)
      throws Exception {
    // As the control service does, each getStatus carries the candidates and configuration again.
    GetStatusRequest getStatus = GetStatusRequest.newBuilder().addAllCandidates(configure.getCandidatesList())
        .setClusterConfig(configure.getClusterConfig()).setTopology(configure.getTopology())
        .addAllNodeBinding(configure.getNodeBindingList()).build();
    // Until the 120 s timeout, any other state keeps polling, including FAILED while RUNNING is
    // awaited, so such a failure only surfaces as a timeout with the daemon log.
    return waitFor(() -> {
      MasterInstanceRecord r = client.getStatus(getStatus).getMasterInstanceStatus();
      return r.getCommon().getInstanceState() == state ? r : null;
    });
  }

  /** Waits until the first n steps have ended, and returns them. */
  private List<StepRecord> waitForSteps(int n) throws Exception {
    return waitFor(() -> {
      List<StepRecord> steps = client.getStepsStatus(GetStepsStatusRequest.getDefaultInstance()).getStepsList();
      // Only the first n records are checked. For example, with n=2, s-1 FAILED and s-2 PENDING
      // gives null, and s-2 CANCELLED returns the list. With fewer than n records, the size check
      // below still returns null.
      for (StepRecord step : steps.subList(0, Math.min(n, steps.size()))) {
        if (step.getState() != StepState.COMPLETED && step.getState() != StepState.FAILED
            && step.getState() != StepState.CANCELLED) {
          return null;
        }
      }
      return steps.size() >= n ? steps : null;
    });
  }

  /** A step running StepMain from a jar of its own. */
  private Step step(String id, String... args) throws IOException {
    // Each call rewrites the same step.jar, so steps added together share one jar, which holds
    // only StepMain's class file.
    File jar = new File(node.root(), "step.jar");
    // For example, aws157.instancecontroller.server.V2MasterTest$StepMain becomes
    // aws157/instancecontroller/server/V2MasterTest$StepMain.class, which is used both as the jar
    // entry and as the resource read from the class loader.
    String entry = StepMain.class.getName().replace('.', '/') + ".class";
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
         InputStream in = StepMain.class.getClassLoader().getResourceAsStream(entry)) {
      out.putNextEntry(new JarEntry(entry));
      IOUtils.copy(in, out);
    }
    return Step.newBuilder().setId(id).setJar(jar.getPath()).setMainClass(StepMain.class.getName())
        .addAllArg(java.util.Arrays.asList(args)).build();
  }

  /** The step's program: writes its second argument into the file named by the first. */
  public static class StepMain {
    public static void main(String[] args) throws IOException {
      // With no arguments, args[0] throws ArrayIndexOutOfBoundsException, and that is how s-1
      // fails in failedStepCancelsTheStepsQueuedAfterIt.
      Files.write(new File(args[0]).toPath(), args[1].getBytes(StandardCharsets.UTF_8));
    }
  }

  /** A control-service client whose key and trust stores hold the given user data's node certificate. */
  private InstanceControllerExternalClient client(Map<String, Object> userData) throws Exception {
    // The user data map goes through JSON into UserData, and the key and trust stores are written
    // under a fresh temporary folder, so each client gets its own files.
    SslConfigurer stores = new SslConfigurer(UserData.deserialize(new Gson().toJson(userData)));
    stores.setSslKeyStoreBasePath(node.tmp.newFolder().getPath() + "/");
    stores.configure();
    return new InstanceControllerExternalClient("127.0.0.1", 8443,
        HttpRpcChannel.getSocketFactory(stores.getSslCredentialsForMasterClient()),
        HttpRpcChannel.createMultiThreadedConnectionManager(5000, 90000));
  }

  /** A client that trusts the node but presents a certificate of its own. */
  private InstanceControllerExternalClient untrustedClient() throws Exception {
    // A new key pair and a self-signed certificate for localhost replace the node's certificate
    // and key. The rest of the TLS context stays the node's, so this client still trusts the node.
    KeyPair key = TestCertificates.newKeyPair();
    String pem = TestCertificates.pem("CERTIFICATE", TestCertificates.selfSigned(key, "localhost").getEncoded());
    @SuppressWarnings("unchecked")
    Map<String, Object> tls = new HashMap<>((Map<String, Object>) node.userData.get("nodeTlsContext"));
    tls.put("certificatePem", pem);
    tls.put("privateKeyPem", TestCertificates.pem("PRIVATE KEY", key.getPrivate().getEncoded()));
    Map<String, Object> userData = new HashMap<>(node.userData);
    userData.put("nodeTlsContext", tls);
    return client(userData);
  }

  private void setting(String key, String value) throws IOException {
    // Each call appends a line that starts with a newline, so the entry begins on a line of its
    // own even when the file doesn't end with one.
    Files.write(new File(node.root(), "conf/instance-controller.properties").toPath(),
        ("\n" + key + "=" + value + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
  }

  private File log() {
    return new File(node.root(), "daemon.log");
  }

  private static void write(String path, String text) throws IOException {
    File file = new File(path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private static String get(String path) throws IOException {
    // Plain HTTP to the node-local REST server, unlike the TLS port 8443 that the RPC client uses.
    return IOUtils.toString(new URL("http://127.0.0.1:8322" + path), StandardCharsets.UTF_8);
  }

  private <T> T waitFor(Callable<T> probe) throws Exception {
    long deadline = System.currentTimeMillis() + 120000;
    while (System.currentTimeMillis() < deadline) {
      T value = probe.call();
      if (value != null) {
        return value;
      }
      Thread.sleep(1000);
    }
    throw new AssertionError("gave up waiting; daemon log:\n" + read(log()));
  }
}
