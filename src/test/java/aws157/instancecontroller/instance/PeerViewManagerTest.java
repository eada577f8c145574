/*
 * Exercises how PeerViewManager merges peer views. updateRemotePeerView takes one peer's list,
 * getInstances returns the merged view, and getRemoteInstanceQueue holds instances heard of only
 * second-hand. updateCandidates prunes the view, and run tries to reach the queued peers. The ids
 * helper turns a list into sorted "id:STATE" strings, so the order of the view does not matter to
 * the asserts.
 */
package aws157.instancecontroller.instance;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aws157.instancecontroller.ApplicationProperties;
import aws157.instancecontroller.Node;
import aws157.instancecontroller.TestCertificates;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceState;

/** How a master merges the views its peers send, and drops masters that are no longer candidates. */
public class PeerViewManagerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void trustsOnlyAPeersOwnRecordAndKeepsCandidatesOnly() {
    // The local master i-a seeds the view; this test never calls run, so no TLS setup is passed.
    PeerViewManager view = new PeerViewManager(new Context(null), master("i-a", InstanceState.INIT), null);

    // i-b reports itself, a stale record of i-a and an i-c it heard of.
    view.updateRemotePeerView("i-b", Arrays.asList(master("i-b", InstanceState.RUNNING),
        master("i-a", InstanceState.FAILED), master("i-c", InstanceState.INIT)));
    // i-a keeps its own INIT record although i-b reported it FAILED, and i-b enters with the state
    // it gave for itself.
    assertEquals(Arrays.asList("i-a:INIT", "i-b:RUNNING"), ids(view.getInstances()));
    // i-c is checked directly before it enters the view.
    assertEquals(Collections.singletonList("i-c:INIT"), ids(new ArrayList<>(view.getRemoteInstanceQueue())));

    // i-b is not in the candidate set, so it is dropped; i-c is named but was only queued, so the
    // view holds i-a alone.
    view.updateCandidates(new HashSet<>(Arrays.asList("i-a", "i-c")));
    assertEquals(Collections.singletonList("i-a:INIT"), ids(view.getInstances()));
  }

  @Test(timeout = 30000)
  public void leavesAnUnreachablePeerQueuedForTheNextRun() throws Exception {
    // Nothing listens on the internal RPC port of i-b.
    Properties properties = new Properties();
    // Node.freePort gives a port nothing is bound to, so the RPC to i-b cannot connect.
    properties.setProperty("internal.rpc.port", String.valueOf(Node.freePort()));
    Instance self = master("i-a", InstanceState.INIT);
    PeerViewManager view = new PeerViewManager(new Context(new ApplicationProperties(properties)), self,
        TestCertificates.node(true, tmp.newFolder()));
    Instance peer = Instance.newInstance("i-b", 2, null, "127.0.0.1", "master", InstanceState.INIT, "127.0.0.1",
        null, null, -1, -1L, null, null);
    // The list arrives under i-a's own id, so only the i-a record is taken as first-hand and i-b
    // must go to the queue.
    view.updateRemotePeerView("i-a", Arrays.asList(self, peer));

    // One pass over the queue; the 30 s timeout on the test turns a hanging pass into a failure.
    view.run();

    assertEquals(Collections.singletonList("i-a:INIT"), ids(view.getInstances()));
    // A peer that could not be reached is neither added to the view nor removed from the queue.
    assertEquals(Collections.singletonList("i-b:INIT"), ids(new ArrayList<>(view.getRemoteInstanceQueue())));
  }

  private static Instance master(String instanceId, InstanceState state) {
    return Instance.newInstance(instanceId, 1, null, instanceId, "master", state, "127.0.0.1", null, null, -1, -1L,
        null, null);
  }

  private static List<String> ids(List<Instance> instances) {
    List<String> ids = new ArrayList<>();
    for (Instance i : instances) {
      ids.add(i.getInstanceId() + ":" + i.getState());
    }
    // Sorting makes the result independent of the order the view keeps.
    Collections.sort(ids);
    return ids;
  }
}
