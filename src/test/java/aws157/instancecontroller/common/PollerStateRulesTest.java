/*
 * Checks how InstanceJointStatusMap combines a slave's check-in record with YARN and HDFS reports
 * into one joint state, and how Poller makes up for time the master was down. The helpers build a
 * slave whose private DNS name is its id plus ".host". The YARN and DataNode reports are matched
 * to the slave by that host name.
 */
package aws157.instancecontroller.common;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import aws157.instancecontroller.InstanceControllerProtos.CommonInstanceRecord;
import aws157.instancecontroller.InstanceControllerProtos.CommonInstanceRecord.InstanceJointState;
import aws157.instancecontroller.InstanceControllerProtos.LocalStartupState;
import aws157.instancecontroller.InstanceControllerProtos.RemoteInstanceRecord;
import aws157.instancecontroller.common.HadoopConnector.DataNodeState;
import aws157.instancecontroller.common.HadoopConnector.DataNodeStatus;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.NodeState;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.NodesResponse.Node;
import aws157.instancecontroller.master.model.RemoteInstanceState;

/** The rules by which the master's status poller joins slave check-ins with YARN and HDFS. */
public class PollerStateRulesTest {
  private static final long MINUTE = 60000;

  /**
   * The first check-in is an hour before the last one, and local startup is COMPLETED, so only the
   * check-in age and the reports decide the state.
   */
  private static RemoteInstanceState slave(String id, long lastCheckIn) {
    return new RemoteInstanceState(RemoteInstanceRecord.newBuilder().setInstanceId(id).setPrivateDnsName(id + ".host")
        .setInitialInstanceControllerCheckInInstant(lastCheckIn - 60 * MINUTE).setLastInstanceControllerCheckInInstant(lastCheckIn)
        .setCommon(CommonInstanceRecord.newBuilder().setLocalStartupState(LocalStartupState.COMPLETED)).build());
  }

  private static Node yarnNode(String host, NodeState state) {
    Node node = new Node();
    node.hostName = host;
    node.state = state;
    return node;
  }

  private static DataNodeStatus dataNode(String host, DataNodeState state) {
    DataNodeStatus node = new DataNodeStatus(host);
    node.state = state;
    return node;
  }

  @Test
  public void silentSlaveIsLostUnlessYarnOrHdfsStillSeeItAndDecommissionEndsWhenBothAreDone() {
    InstanceJointStatusMap map = new InstanceJointStatusMap();
    // The last check-in is 11 minutes old, and YARN reports the node LOST.
    map.mergeEmrInstanceState(slave("i-1", System.currentTimeMillis() - 11 * MINUTE));
    map.applyYarnNodeStatuses(Arrays.asList(yarnNode("i-1.host", NodeState.LOST)));
    assertEquals(InstanceJointState.LOST, map.get("i-1").getJointState());

    // A LIVE DataNode report brings the silent slave back to RUNNING even though YARN still says
    // LOST.
    map.applyDataNodeStatuses(Arrays.asList(dataNode("i-1.host", DataNodeState.LIVE)));
    assertEquals(InstanceJointState.RUNNING, map.get("i-1").getJointState());

    // With YARN alone decommissioned it stays RUNNING; it becomes DECOMMISSIONED only once HDFS
    // agrees.
    map.applyYarnNodeStatuses(Arrays.asList(yarnNode("i-1.host", NodeState.DECOMMISSIONED)));
    assertEquals(InstanceJointState.RUNNING, map.get("i-1").getJointState());
    map.applyDataNodeStatuses(Arrays.asList(dataNode("i-1.host", DataNodeState.DECOMMISSIONED)));
    assertEquals(InstanceJointState.DECOMMISSIONED, map.get("i-1").getJointState());
  }

  @Test
  public void checkInAgesAreMadeUpForTheTimeTheMasterWasDown() {
    long start = Poller.pollerStartTime;
    // No slaves means no adjustment.
    assertEquals(0, Poller.getDurationAdjustMasterIcDown(Collections.<RemoteInstanceState>emptyList()));
    // Check-ins 10 and 30 minutes before the poller start give 10 minutes, the gap to the latest
    // check-in.
    assertEquals(10 * MINUTE, Poller.getDurationAdjustMasterIcDown(
        Arrays.asList(slave("i-1", start - 10 * MINUTE), slave("i-2", start - 30 * MINUTE))));
    // A check-in after the poller start gives 0, not a negative value.
    assertEquals(0, Poller.getDurationAdjustMasterIcDown(Arrays.asList(slave("i-1", start + MINUTE))));
  }
}
