package aws157.instancecontroller.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aws157.instancecontroller.InstanceControllerProtos.GetStatusRequest;
import aws157.instancecontroller.InstanceControllerProtos.ShutdownRequest;
import aws157.instancecontroller.Main;
import aws157.instancecontroller.Node;
import aws157.instancecontroller.client.InstanceControllerExternalClient;
import aws157.protocolbuffersclient.HttpRpcChannel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.httpclient.protocol.DefaultProtocolSocketFactory;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

/** The files a V1 master daemon leaves for other processes, and its shutdown, through the control service RPC. */
public class NodeLifecycleTest {
  private static final String EXTRA_INSTANCE_DATA =
      "{\"jobFlowId\":\"j-TEST\",\"masterHost\":\"localhost\",\"numCandidates\":1,\"instanceCount\":1}";

  @Rule
  public Node node = new Node();

  private InstanceControllerExternalClient startMaster() throws Exception {
    node.start(EXTRA_INSTANCE_DATA, Main.class);
    node.waitForPort(8443);
    return new InstanceControllerExternalClient("127.0.0.1", 8443, new DefaultProtocolSocketFactory(),
        HttpRpcChannel.createMultiThreadedConnectionManager(5000, 90000));
  }

  @Test
  public void getStatusTouchesTheUplinkHeartbeatFile() throws Exception {
    File uplink = new File(node.root(), "emr/instance-controller/run/heartbeat/uplink");
    InstanceControllerExternalClient client = startMaster();
    assertFalse(uplink.exists());
    // Until its extra instance data is wired, the master answers with an error reason only.
    for (int i = 0; client.getStatus(GetStatusRequest.newBuilder().build()).hasErrorReason() && i < 100; i++) {
      Thread.sleep(300);
    }
    assertTrue(uplink.exists());
    assertTrue(System.currentTimeMillis() - uplink.lastModified() < 60000);
  }

  @Test
  public void shutdownRunsTheShutdownActionsAndAStopClosesTheDatabase() throws Exception {
    // The shutdown actions' folders are fixed on a node.
    String name = "test-action-" + System.nanoTime();
    File action = new File(new ShutdownActionRunner().shutdownActionDirectory, name);
    File logs = new File("/emr/instance-controller/log/shutdown-actions", name);
    File ran = new File(node.root(), "ran");
    try {
      Files.write(action.toPath(), ("#!/bin/sh\npwd > " + ran + "\necho stopping\n").getBytes(StandardCharsets.UTF_8));
      InstanceControllerExternalClient client = startMaster();
      // The master has started its threads once the internal server listens.
      node.waitForPort(8444);
      Thread.sleep(2000);
      client.shutdown(ShutdownRequest.getDefaultInstance());
      File controller = new File(logs, "controller");
      long deadline = System.currentTimeMillis() + 30000;
      while (!(controller.exists() && FileUtils.readFileToString(controller, StandardCharsets.UTF_8).contains("succeeded"))) {
        assertTrue("the shutdown action did not succeed", System.currentTimeMillis() < deadline);
        Thread.sleep(200);
      }
      // Run from its own working folder, with its output kept in its log folder.
      assertEquals("/emr/instance-controller/lib/shutdown-actions/" + name + "\n",
          new String(Files.readAllBytes(ran.toPath()), StandardCharsets.UTF_8));
      assertEquals("stopping\n", FileUtils.readFileToString(new File(logs, "stdout"), StandardCharsets.UTF_8));

      // A stop runs the daemon's shutdown hook, which closes the database.
      node.stopClosesTheDatabase();
    } finally {
      action.delete();
      FileUtils.deleteQuietly(logs);
      FileUtils.deleteQuietly(new File("/emr/instance-controller/lib/shutdown-actions", name));
    }
  }
}
