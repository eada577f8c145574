/*
 * Starts Main as a subprocess through the Node rule with extra instance data for a master, then
 * checks the framework that the data selects. With no framework version, the control service on
 * port 8443 answers ping and getStatus. With icFrameworkVersion "2", a REST endpoint on port 8322
 * returns the cluster status.
 */
package aws157.instancecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.httpclient.protocol.DefaultProtocolSocketFactory;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;

import aws157.instancecontroller.InstanceControllerProtos.GetStatusRequest;
import aws157.instancecontroller.InstanceControllerProtos.GetStatusResponse;
import aws157.instancecontroller.InstanceControllerProtos.LocalStartupState;
import aws157.instancecontroller.client.InstanceControllerExternalClient;
import aws157.protocolbuffersclient.HttpRpcChannel;

/** Starts the daemon on a master node, as its users do, and checks that the chosen framework answers. */
public class MainTest {
  /**
   * The JSON object is left without its closing brace so each test appends its own fields and then
   * closes it, e.g. the v2 test adds ",\"icFrameworkVersion\":\"2\"}".
   */
  private static final String EXTRA_INSTANCE_DATA =
      "{\"jobFlowId\":\"j-TEST\",\"masterHost\":\"localhost\",\"numCandidates\":1,\"instanceCount\":1";

  @Rule
  public Node node = new Node();

  @Test
  public void v1MasterAnswersTheControlServiceOnItsExternalPort() throws Exception {
    // start writes extraInstanceData.json into the node's info folder before launching the
    // process, so the daemon finds the file when it starts.
    node.start(EXTRA_INSTANCE_DATA + "}", Main.class);
    // waitForPort gives up after a minute, or as soon as the process dies, and then fails with the
    // daemon's output.
    node.waitForPort(8443);
    InstanceControllerExternalClient client = new InstanceControllerExternalClient("127.0.0.1", 8443,
        new DefaultProtocolSocketFactory(), HttpRpcChannel.createMultiThreadedConnectionManager(5000, 90000));
    client.ping();
    // Until its extra instance data is wired, the master answers with an error reason only.
    GetStatusResponse status = client.getStatus(GetStatusRequest.newBuilder().build());
    // Polls at most 100 times, 300 ms apart, about 30 seconds in all, and stops at the first
    // status without an error reason; if none arrives, the assertion below shows the last status
    // text.
    for (int i = 0; status.hasErrorReason() && i < 100; i++) {
      Thread.sleep(300);
      status = client.getStatus(GetStatusRequest.newBuilder().build());
    }
    assertEquals(status.toString(), LocalStartupState.STARTING, status.getMasterInstanceStatus().getCommon().getLocalStartupState());
  }

  @Test
  public void v2MasterServesTheNodeLocalRestApi() throws Exception {
    node.start(EXTRA_INSTANCE_DATA + ",\"icFrameworkVersion\":\"2\"}", Main.class);
    node.waitForPort(8322);
    String status = IOUtils.toString(new URL("http://127.0.0.1:8322/v1/status/cluster"), StandardCharsets.UTF_8);
    // "i-0123456789" is the instance id from Node's metadata map and isMaster comes from its user
    // data, so both reached the daemon.
    assertTrue(status, status.contains("\"isMaster\": true") && status.contains("i-0123456789"));
  }
}
