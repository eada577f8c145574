package aws157.instancecontroller.slave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.protocol.DefaultProtocolSocketFactory;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import aws157.instancecontroller.InstanceControllerProtos.ClusterConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.ComponentConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.CommonInstanceRecord.InstanceJointState;
import aws157.instancecontroller.InstanceControllerProtos.ConfigureMasterRequest;
import aws157.instancecontroller.InstanceControllerProtos.GetStatusRequest;
import aws157.instancecontroller.InstanceControllerProtos.GetStatusResponse;
import aws157.instancecontroller.InstanceControllerProtos.InstanceGroupConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.KeyValue;
import aws157.instancecontroller.InstanceControllerProtos.LocalStartupState;
import aws157.instancecontroller.InstanceControllerProtos.RemoteInstanceRecord;
import aws157.instancecontroller.InstanceControllerProtos.SlaveRecord;
import aws157.instancecontroller.InstanceControllerProtos.SlaveRecord.SlaveState;
import aws157.instancecontroller.Main;
import aws157.instancecontroller.Node;
import aws157.instancecontroller.client.InstanceControllerExternalClient;
import aws157.protocolbuffersclient.HttpRpcChannel;

/**
 * A V1 master and a V1 slave on one machine, each in a network namespace of this test's own and in
 * a mount namespace whose /emr is its own folder, so that the fixed ports and paths of the two
 * daemons (and of any other daemon on the machine) do not collide. Links (veth pairs): this test to
 * the master (192.168.250.1 - .2), this test to the slave (.5 - .6), the slave to the master (.10 -
 * .9). The slave asks the master for its configuration on 8444 (mutual TLS) and reports its state;
 * the master's poller lists it, joined with what HDFS (the stubs/bin/hdfs stand-in) and YARN (the
 * ResourceManager stand-in stubs/resourcemanager/serve.sh, on this test's side) say of it.
 */
public class MasterSlaveTest {
  private static final String MASTER_NS = "icmaster-test";
  private static final String SLAVE_NS = "icslave-test";

  @Rule
  public Node master = new Node("192.168.250.1");
  @Rule
  public Node slave = new Node("192.168.250.5");
  /** The ResourceManager stand-in, whose NodeManagers are the files in the master's yarn-nodes. */
  private Process resourceManager;

  @After
  public void stopResourceManager() {
    if (resourceManager != null) {
      resourceManager.destroy();
    }
  }

  @BeforeClass
  public static void hosts() throws Exception {
    removeHosts();
    sh("ip netns add " + MASTER_NS + " && ip netns add " + SLAVE_NS
        + " && ip link add icm0 type veth peer name icm1 netns " + MASTER_NS
        + " && ip link add ics0 type veth peer name ics1 netns " + SLAVE_NS
        + " && ip -n " + MASTER_NS + " link add ims0 type veth peer name ims1 netns " + SLAVE_NS
        + " && ip addr add 192.168.250.1/30 dev icm0 && ip link set icm0 up"
        + " && ip addr add 192.168.250.5/30 dev ics0 && ip link set ics0 up"
        + " && ip -n " + MASTER_NS + " addr add 192.168.250.2/30 dev icm1 && ip -n " + MASTER_NS + " link set icm1 up"
        + " && ip -n " + MASTER_NS + " addr add 192.168.250.9/30 dev ims0 && ip -n " + MASTER_NS + " link set ims0 up"
        + " && ip -n " + MASTER_NS + " link set lo up"
        + " && ip -n " + SLAVE_NS + " addr add 192.168.250.6/30 dev ics1 && ip -n " + SLAVE_NS + " link set ics1 up"
        + " && ip -n " + SLAVE_NS + " addr add 192.168.250.10/30 dev ims1 && ip -n " + SLAVE_NS + " link set ims1 up"
        + " && ip -n " + SLAVE_NS + " link set lo up");
  }

  @AfterClass
  public static void removeHosts() throws Exception {
    sh("ip netns del " + MASTER_NS + " 2>/dev/null; ip netns del " + SLAVE_NS + " 2>/dev/null; true");
  }

  private static void sh(String command) throws Exception {
    Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
    String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
    assertEquals(command + "\n" + out, 0, p.waitFor());
  }

  /**
   * Runs the node's daemon in the namespace, with the node's own folder as /emr and its own process
   * namespace (so the master's log pusher watchdog sees only the processes of this host), after
   * the given shell command. The daemon's login shell (Hadoop commands) finds the stubs/bin
   * stand-ins; provisioning succeeds.
   */
  private static void startIn(Node node, String ns, String ip, String before, String extraInstanceData) throws Exception {
    node.metadata.put("/latest/meta-data/local-ipv4", ip);
    write(new File(node.root(), "var/lib/aws/emr/provision-node"), "#!/bin/sh\necho provisioned\n").setExecutable(true);
    write(new File(node.root(), "home/.profile"), "PATH=" + new File("stubs/bin").getAbsolutePath() + ":$PATH\n");
    node.ownEmr(before, "ip", "netns", "exec", ns, "unshare", "--kill-child", "--mount-proc", "-p");
    Map<String, String> env = new HashMap<>();
    env.put("HOME", node.root() + "/home");
    env.put("HDFS_DATANODES_DIR", node.root() + "/datanodes");
    node.start(env, extraInstanceData, Main.class);
  }

  /** The slave shares the master's TLS material, so each trusts the other's certificate. */
  private void slaveOfTheMaster() {
    slave.userData.put("isMaster", false);
    slave.userData.put("isSlave", true);
    slave.userData.put("nodeTlsContext", master.userData.get("nodeTlsContext"));
    slave.metadata.put("/latest/meta-data/instance-id", "i-slave");
  }

  private static File write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  @Test
  public void slaveGetsItsConfigurationFromTheMasterAndTheMasterPollsItsState() throws Exception {
    // The NameNode (stand-in) has the slave's DataNode decommissioning; "localhost" is the name
    // both hosts give themselves (the machine's name resolves to 127.0.0.1).
    write(new File(master.root(), "datanodes/localhost"), "Decommission in progress\n");
    // A log pusher that never writes its heartbeat: the master's watchdog kills it (exit 137).
    startIn(master, MASTER_NS, "192.168.250.2",
        "{ (sh -c 'sleep 600; :' aws157.logpusher.Ma''in; echo $? > \"$0/logpusher-exit\") & } &&",
        "{\"jobFlowId\":\"j-TEST\",\"masterHost\":\"192.168.250.9\",\"instanceGroupId\":\"ig-MASTER\"}");
    slaveOfTheMaster();
    startIn(slave, SLAVE_NS, "192.168.250.10", "",
        "{\"jobFlowId\":\"j-TEST\",\"masterHost\":\"192.168.250.9\",\"instanceGroupId\":\"ig-CORE\","
        + "\"remoteInstanceUpdaterPollPeriodMs\":2000}");

    // YARN has lost the slave's NodeManager.
    File nodeManager = write(new File(master.root(), "yarn-nodes/localhost"), "LOST\n");
    int port = Node.freePort();
    ProcessBuilder rm = new ProcessBuilder("stubs/resourcemanager/serve.sh", String.valueOf(port)).inheritIO();
    rm.environment().put("YARN_NODES_DIR", nodeManager.getParent());
    rm.environment().put("MAPRED_JOBS_DIR", master.root() + "/jobs");
    resourceManager = rm.start();
    ComponentConfiguration yarnSite = ComponentConfiguration.newBuilder().setClassification("yarn-site")
        .addProperty(KeyValue.newBuilder().setKey("yarn.resourcemanager.webapp.address")
            .setValue("192.168.250.1:" + port)).build();

    InstanceControllerExternalClient controlService = new InstanceControllerExternalClient("192.168.250.2", 8443,
        new DefaultProtocolSocketFactory(), HttpRpcChannel.createMultiThreadedConnectionManager(5000, 90000));
    File logPusherExit = new File(master.root(), "emr/logpusher-exit");
    String configuration = null;
    RemoteInstanceRecord record = null;
    SlaveRecord slaveRecord = null;
    boolean configured = false;
    for (long deadline = System.currentTimeMillis() + 120000; System.currentTimeMillis() < deadline
        && (configuration == null || record == null || logPusherExit.length() == 0
            || record.getCommon().getInstanceJointState() != InstanceJointState.DECOMMISSIONING);
        Thread.sleep(1000)) {
      try {
        if (!configured) {
          // Until the master is fully initialized it answers with an error reason: send again.
          configured = !controlService.configureMaster(ConfigureMasterRequest.newBuilder().setClusterConfig(ClusterConfiguration.newBuilder()
              .addInstanceGroupConfig(InstanceGroupConfiguration.newBuilder().setInstanceGroupId("ig-MASTER").addConfigurations(yarnSite))
              .addInstanceGroupConfig(InstanceGroupConfiguration.newBuilder().setInstanceGroupId("ig-CORE")
                  .addComponentNames("component-from-master"))).build()).hasErrorReason();
        }
        GetStatusResponse status = controlService.getStatus(GetStatusRequest.getDefaultInstance());
        for (RemoteInstanceRecord r : status.getRemoteInstanceStatusList()) {
          record = r.getInstanceId().equals("i-slave") ? r : record;
        }
        slaveRecord = status.getSlaveStatusCount() == 1 ? status.getSlaveStatus(0) : null;
        configuration = IOUtils.toString(new URL("http://192.168.250.6:8321/configuration"), StandardCharsets.UTF_8);
      } catch (RuntimeException | IOException notYet) {
      }
    }
    assertTrue(configuration, configuration != null && configuration.contains("component-from-master"));
    assertTrue("slave not in the master's status", record != null);
    // The slave's state updates carry its completed start-up; the poller joins it with HDFS's report.
    assertEquals(record.toString(), LocalStartupState.COMPLETED, record.getCommon().getLocalStartupState());
    assertEquals(record.toString(), InstanceJointState.DECOMMISSIONING, record.getCommon().getInstanceJointState());
    // YARN's lost NodeManager makes the slave's record FAILED (rebooted if it stays so).
    assertEquals(String.valueOf(slaveRecord), "i-slave", slaveRecord.getInstanceId());
    assertEquals(slaveRecord.toString(), SlaveState.FAILED, slaveRecord.getState());
    assertEquals("137\n", new String(Files.readAllBytes(logPusherExit.toPath()), StandardCharsets.UTF_8));

    // YARN decommissions it: the next poll (every 30 s) makes it IDLE.
    write(nodeManager, "DECOMMISSIONED\n");
    for (long deadline = System.currentTimeMillis() + 45000; slaveRecord.getState() != SlaveState.IDLE
        && System.currentTimeMillis() < deadline; Thread.sleep(1000)) {
      slaveRecord = controlService.getStatus(GetStatusRequest.getDefaultInstance()).getSlaveStatus(0);
    }
    assertEquals(slaveRecord.toString(), SlaveState.IDLE, slaveRecord.getState());
  }

  @Test
  public void v2SlaveRegistersWithTheV2MasterAndHeartbeats() throws Exception {
    String v2 = "\"numCandidates\":1,\"icFrameworkVersion\":\"2\",\"remoteInstanceUpdaterPollPeriodMs\":1000}";
    startIn(master, MASTER_NS, "192.168.250.2", "", "{\"jobFlowId\":\"j-TEST\",\"masterHost\":\"192.168.250.9\","
        + "\"instanceGroupId\":\"ig-MASTER\",\"instanceRole\":\"MASTER\"," + v2);
    slaveOfTheMaster();
    startIn(slave, SLAVE_NS, "192.168.250.10", "", "{\"jobFlowId\":\"j-TEST\",\"masterHost\":\"192.168.250.9\","
        + "\"instanceGroupId\":\"ig-CORE\",\"instanceRole\":\"CORE\"," + v2);

    // The master's record of the slave: registered, then its check-in moves on with each heartbeat.
    Pattern checkIns = Pattern.compile("instanceId=i-slave,.*initialInstanceControllerCheckInInstant=([^,]*),lastInstanceControllerCheckInInstant=([^,\\]]*)");
    String slaves = null;
    for (long deadline = System.currentTimeMillis() + 60000; System.currentTimeMillis() < deadline; Thread.sleep(1000)) {
      try {
        slaves = IOUtils.toString(new URL("http://192.168.250.2:8322/v1/status/record/slaves"), StandardCharsets.UTF_8);
        Matcher m = checkIns.matcher(slaves);
        if (m.find() && !m.group(1).equals(m.group(2))) {
          return;
        }
      } catch (IOException notYet) {
      }
    }
    fail("no heartbeat of the slave in the master's records: " + slaves);
  }
}
