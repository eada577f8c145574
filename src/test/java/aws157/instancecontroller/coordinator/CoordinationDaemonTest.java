package aws157.instancecontroller.coordinator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import com.google.gson.Gson;

import aws157.instancecontroller.InstanceControllerProtos.CandidateRecord;
import aws157.instancecontroller.InstanceControllerProtos.ConfigureMasterRequest;
import aws157.instancecontroller.InstanceControllerProtos.ShutdownRequest;
import aws157.instancecontroller.InstanceControllerProtos.TopologyNodeBinding;
import aws157.instancecontroller.Main;
import aws157.instancecontroller.Node;
import aws157.instancecontroller.client.InstanceControllerExternalClient;
import aws157.instancecontroller.client.UserData;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.UpdatePeerViewResponse;
import aws157.instancecontroller.instance.DefaultMasterInternalClient;
import aws157.instancecontroller.util.SslConfigurer;
import aws157.protocolbuffersclient.HttpRpcChannel;
import aws157.protocolbuffersclient.ProtocolBufferClientException;
import aws157.protocolbuffersclient.SSLCredentialsInterface;

/**
 * V2 masters started as their users start them. The test plays the cluster manager
 * (configureMaster on 8443), the other master (updatePeerView on 8444) or starts it in the peer's
 * namespaces, and the outside supervisor that runs ZooKeeper from the files the daemon writes once
 * its control file says 1.
 */
public class CoordinationDaemonTest {
  private static final String SELF = "i-0123456789";
  private static final String PEER = "i-0000000002";
  private static final String PEER_NS = "iczkpeer-test";
  private static final String SELF_IP = "192.168.251.1";
  private static final String PEER_IP = "192.168.251.2";
  private static final File CONTROL_FILE = new File("/emr/instance-controller/lib/run-ic-zookeeper-quorum");
  private static final String EXTRA_INSTANCE_DATA = "{\"jobFlowId\":\"j-TEST\",\"masterHost\":\"localhost\","
      + "\"icFrameworkVersion\":\"2\",\"instanceRole\":\"master\",";
  private static final String TWO_MASTERS = EXTRA_INSTANCE_DATA + "\"instanceCount\":2,\"numCandidates\":2,\"candidates\":["
      + "{\"instanceId\":\"" + SELF + "\",\"id\":1,\"privateDns\":\"" + SELF_IP + "\",\"privateIp\":\"" + SELF_IP + "\"},"
      + "{\"instanceId\":\"" + PEER + "\",\"id\":2,\"privateDns\":\"" + PEER_IP + "\",\"privateIp\":\"" + PEER_IP + "\"}]}";
  private static final String ZK_CONF = "emr/instance-controller/lib/zookeeper/conf/ic-zookeeper-quorum.cfg";

  @Rule
  public Node node = new Node();
  /** The peer master, whose metadata stand-in answers it across the link. */
  @Rule
  public Node peerMaster = new Node(SELF_IP);

  /** The peer master's host: a network namespace linked to this one (192.168.251.1 - .2). */
  @BeforeClass
  public static void peerHost() throws Exception {
    removePeerHost();
    sh("ip netns add " + PEER_NS + " && ip link add icz0 type veth peer name icz1 netns " + PEER_NS
        + " && ip addr add " + SELF_IP + "/30 dev icz0 && ip link set icz0 up"
        + " && ip -n " + PEER_NS + " addr add " + PEER_IP + "/30 dev icz1 && ip -n " + PEER_NS + " link set icz1 up"
        + " && ip -n " + PEER_NS + " link set lo up");
  }

  @AfterClass
  public static void removePeerHost() throws Exception {
    sh("ip netns del " + PEER_NS + " 2>/dev/null; true");
  }

  @Test
  public void masterFormsTheQuorumWithItsPeerAndTakesTheLeadership() throws Exception {
    int zkPort = zkPort(node);
    CONTROL_FILE.delete();
    node.start(TWO_MASTERS, Main.class);
    node.waitForPort(8444);
    SSLCredentialsInterface credentials = credentials();
    InstanceControllerExternalClient clusterManager = clusterManager("127.0.0.1", credentials);
    ConfigureMasterRequest configureMaster = configureMaster(SELF, PEER);
    DefaultMasterInternalClient peer = new DefaultMasterInternalClient("127.0.0.1", 8444, credentials);
    List<Instance> peerView = Collections.singletonList(Instance.newInstance(PEER, 2, PEER_IP, PEER_IP, "master"));

    // The cluster manager and the peer master call again and again, as on a cluster (the servers
    // answer before the master is wired).
    UpdatePeerViewResponse[] view = new UpdatePeerViewResponse[1];
    waitFor(() -> {
      try {
        clusterManager.configureMaster(configureMaster);
        view[0] = peer.updatePeerView(PEER, peerView);
      } catch (ProtocolBufferClientException notYet) {
        // called again
      }
      return CONTROL_FILE.exists() && "1".equals(read(CONTROL_FILE).trim());
    }, "the ZooKeeper control file");
    // The daemon's view, sent back to the peer, lists both masters.
    assertEquals(SELF, view[0].getInstanceId());
    List<String> ids = new ArrayList<>();
    for (Instance i : view[0].getInstances()) {
      ids.add(i.getInstanceId());
    }
    Collections.sort(ids);
    assertEquals(Arrays.asList(PEER, SELF), ids);
    File conf = new File(node.root(), ZK_CONF);
    File data = new File(node.root(), "emr/instance-controller/lib/zookeeper/data");
    assertEquals("1", read(new File(data, "myid")).trim());
    String dynamic = read(new File(conf.getPath() + ".dynamic"));
    assertTrue(dynamic, dynamic.contains("server.1=" + SELF_IP + ":22888:23888;" + zkPort)
        && dynamic.contains("server.2=" + PEER_IP + ":22888:23888;" + zkPort));

    // The supervisor of each master runs the ZooKeeper quorum peer from its daemon's files, as the
    // README says; the peer's files are this master's, with its own id and folders.
    File peerData = node.tmp.newFolder("peer-zookeeper");
    Files.write(new File(peerData, "myid").toPath(), "2\n".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(peerData, "ic-zookeeper-quorum.cfg.dynamic").toPath(), dynamic.getBytes(StandardCharsets.UTF_8));
    File peerConf = new File(peerData, "ic-zookeeper-quorum.cfg");
    Files.write(peerConf.toPath(), read(conf).replace(data.getPath(), peerData.getPath())
        .replace(conf.getParent(), peerData.getPath()).getBytes(StandardCharsets.UTF_8));
    Process zookeeper = zookeeper(conf, "zookeeper.out");
    Process peerZookeeper = zookeeper(peerConf, "peer-zookeeper.out", "ip", "netns", "exec", PEER_NS);
    try {
      waitFor(() -> status().contains("\"haState\": \"LEADER\""), "the leadership");
      // The leader is recorded in the ZooKeeper state store, and the coordinator lists it as an
      // active master.
      String status = status();
      assertTrue(status, status.contains("\"leaderInstanceId\": \"" + SELF + "\"")
          && status.contains("\"1, " + SELF + ", localhost, "));
    } finally {
      zookeeper.destroyForcibly().waitFor();
      peerZookeeper.destroyForcibly().waitFor();
      CONTROL_FILE.delete();
    }
  }

  /**
   * Two masters with their quorum, each with its own /emr (mount namespace), so that its log and
   * the record of its shutdown action hold only this test's lines; the peer also in its own network
   * and pid namespaces. The node-local /shutdown of one master starts the other's through the state
   * store; the control service's shutdown sent to one master reaches the other once and is not sent
   * back.
   */
  @Test
  public void shutdownReachesEachMasterOnce() throws Exception {
    zkPort(node, peerMaster);
    File action = new File("/mnt/var/lib/instance-controller/public/shutdown-actions", "record-" + System.nanoTime());
    action.getParentFile().mkdirs();
    Files.write(action.toPath(), "#!/bin/sh\necho ran >> /emr/ran\n".getBytes(StandardCharsets.UTF_8));
    peerMaster.userData.put("nodeTlsContext", node.userData.get("nodeTlsContext"));
    peerMaster.metadata.put("/latest/meta-data/instance-id", PEER);
    // Each master's name is its address, where the other reaches it.
    for (String key : new String[] {"local-ipv4", "local-hostname"}) {
      node.metadata.put("/latest/meta-data/" + key, SELF_IP);
      peerMaster.metadata.put("/latest/meta-data/" + key, PEER_IP);
    }
    node.ownEmr("", "unshare", "-m");
    peerMaster.ownEmr("", "ip", "netns", "exec", PEER_NS, "unshare", "--kill-child", "--mount-proc", "-p");
    File control = new File(node.root(), "emr/instance-controller/lib/run-ic-zookeeper-quorum");
    node.start(TWO_MASTERS, Main.class);
    Process peerHost = peerMaster.start(TWO_MASTERS, Main.class);
    SSLCredentialsInterface credentials = credentials();
    List<InstanceControllerExternalClient> masters =
        Arrays.asList(clusterManager("127.0.0.1", credentials), clusterManager(PEER_IP, credentials));
    ConfigureMasterRequest configureMaster = configureMaster(SELF, PEER);
    File peerControl = new File(peerMaster.root(), "emr/instance-controller/lib/run-ic-zookeeper-quorum");
    waitFor(() -> {
      for (InstanceControllerExternalClient master : masters) {
        try {
          master.configureMaster(configureMaster);
        } catch (ProtocolBufferClientException notYet) {
          // called again
        }
      }
      return control.exists() && peerControl.exists() && "11".equals(read(control).trim() + read(peerControl).trim());
    }, "the ZooKeeper control files");
    Process zookeeper = zookeeper(new File(node.root(), ZK_CONF), "zookeeper.out");
    // The peer's supervisor runs its ZooKeeper on its host (namespaces), where its daemon sees it.
    String peerPid = String.valueOf(peerHost.toHandle().children().findFirst().get().pid());
    Process peerZookeeper = zookeeper(new File(peerMaster.root(), ZK_CONF), "peer-zookeeper.out", "nsenter", "-t", peerPid, "-n", "-m", "-p");
    File ran = new File(node.root(), "emr/ran");
    File peerRan = new File(peerMaster.root(), "emr/ran");
    try {
      // Each master leads or follows and is past READY, so it watches the state store's shutdown flag.
      Pattern ready = Pattern.compile("\"haState\": \"(LEADER|FOLLOWER)(?s).*\"instanceState\": \"(BOOTSTRAP|PROVISION|RUNNING|FAILED)");
      waitFor(() -> ready.matcher(status(SELF_IP, "status/cluster")).find()
          && ready.matcher(status(PEER_IP, "status/cluster")).find(), "both masters ready");
      IOUtils.toString(new URL("http://127.0.0.1:8321/shutdown"), StandardCharsets.UTF_8);
      waitFor(() -> status(PEER_IP, "node/status").contains("\"shutdownStarted\":true"), "the peer's shutdown");
      masters.get(1).shutdown(ShutdownRequest.getDefaultInstance());
      waitFor(() -> ran.exists() && peerRan.exists(), "the shutdown actions");
      Thread.sleep(5000);
      assertEquals("ran\n", read(ran));
      assertEquals("ran\n", read(peerRan));
      // The peer got the shutdown from the test, this master from the peer, and neither sent it again.
      String log = read(new File(node.root(), "emr/instance-controller/log/instance-controller.log"));
      String peerLog = read(new File(peerMaster.root(), "emr/instance-controller/log/instance-controller.log"));
      assertEquals(1, StringUtils.countMatches(log, "Received shutdown"));
      assertEquals(1, StringUtils.countMatches(peerLog, "Received shutdown"));
    } finally {
      zookeeper.destroyForcibly().waitFor();
      peerZookeeper.destroyForcibly().waitFor();
      action.delete();
    }
  }

  /** A free port, set as zk.client.port in the settings of the nodes. */
  private static int zkPort(Node... nodes) throws IOException {
    int zkPort = Node.freePort();
    for (Node n : nodes) {
      Files.write(new File(n.root(), "conf/instance-controller.properties").toPath(),
          ("\nzk.client.port=" + zkPort + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }
    return zkPort;
  }

  /** Starts org.apache.zookeeper.server.quorum.QuorumPeerMain on the configuration, after the given words. */
  private Process zookeeper(File conf, String out, String... prefix) throws IOException {
    List<String> command = new ArrayList<>(Arrays.asList(prefix));
    command.addAll(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "org.apache.zookeeper.server.quorum.QuorumPeerMain", conf.getPath()));
    return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(node.root(), out)).start();
  }

  private static void sh(String command) throws Exception {
    Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
    String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
    assertEquals(command + "\n" + out, 0, p.waitFor());
  }

  @Test
  public void singleMasterLeadsThroughTheLocalCoordinator() throws Exception {
    node.start(EXTRA_INSTANCE_DATA + "\"instanceCount\":1,\"numCandidates\":1}", Main.class);
    node.waitForPort(8443);
    InstanceControllerExternalClient clusterManager = clusterManager("127.0.0.1", credentials());
    ConfigureMasterRequest configureMaster = configureMaster(SELF);
    waitFor(() -> {
      try {
        clusterManager.configureMaster(configureMaster);
      } catch (ProtocolBufferClientException notYet) {
        // called again
      }
      return status().contains("\"haState\": \"LEADER\"");
    }, "the leadership");
    String status = status();
    assertTrue(status, status.contains("\"leaderInstanceId\": \"" + SELF + "\""));
    assertFalse(new File(node.root(), "emr/instance-controller/lib/zookeeper/data/myid").exists());
  }

  /** The credentials a master builds from the same node TLS context. */
  private SSLCredentialsInterface credentials() throws Exception {
    SslConfigurer ssl = new SslConfigurer(UserData.deserialize(new Gson().toJson(node.userData)));
    ssl.setSslKeyStoreBasePath(node.tmp.newFolder("client-ssl").getPath() + "/");
    ssl.configure();
    return ssl.getSslCredentialsForMasterClient();
  }

  private static InstanceControllerExternalClient clusterManager(String host, SSLCredentialsInterface credentials) {
    return new InstanceControllerExternalClient(host, 8443, HttpRpcChannel.getSocketFactory(credentials),
        HttpRpcChannel.createMultiThreadedConnectionManager(5000, 90000));
  }

  /** The candidates get ids 1 and 2, the first on this host, and a topology node binding each. */
  private static ConfigureMasterRequest configureMaster(String... instanceIds) {
    ConfigureMasterRequest.Builder request = ConfigureMasterRequest.newBuilder();
    for (int i = 0; i < instanceIds.length; i++) {
      request.addCandidates(CandidateRecord.newBuilder().setInstanceId(instanceIds[i]).setId(i + 1)
          .setPrivateDns(i == 0 ? SELF_IP : PEER_IP).setPrivateIp(i == 0 ? SELF_IP : PEER_IP).setRole("master"));
      request.addNodeBinding(TopologyNodeBinding.newBuilder().setInstanceId(instanceIds[i]).setNodeId("master" + (i + 1)));
    }
    return request.build();
  }

  /** The daemon's /v1/status/cluster, or "" while the port is not open yet. */
  private static String status() {
    return status("127.0.0.1", "status/cluster");
  }

  /** The REST resource /v1/{path} of the daemon on the host, or "" while the port is not open yet. */
  private static String status(String host, String path) {
    try {
      return IOUtils.toString(new URL("http://" + host + ":8322/v1/" + path), StandardCharsets.UTF_8);
    } catch (IOException notYet) {
      return "";
    }
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private static void waitFor(Callable<Boolean> check, String what) throws Exception {
    long deadline = System.currentTimeMillis() + 90000;
    while (!check.call()) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("no " + what + " within 90 s (see the daemon's log)");
      }
      Thread.sleep(500);
    }
  }
}
