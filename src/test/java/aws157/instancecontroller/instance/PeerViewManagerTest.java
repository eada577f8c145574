package aws157.instancecontroller.instance;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceState;

/** How a master merges the views its peers send, and drops masters that are no longer candidates. */
public class PeerViewManagerTest {

  @Test
  public void trustsOnlyAPeersOwnRecordAndKeepsCandidatesOnly() {
    PeerViewManager view = new PeerViewManager(new Context(null), master("i-a", InstanceState.INIT), null);

    // i-b reports itself, a stale record of i-a and an i-c it heard of.
    view.updateRemotePeerView("i-b", Arrays.asList(master("i-b", InstanceState.RUNNING),
        master("i-a", InstanceState.FAILED), master("i-c", InstanceState.INIT)));
    assertEquals(Arrays.asList("i-a:INIT", "i-b:RUNNING"), ids(view.getInstances()));
    // i-c is checked directly before it enters the view.
    assertEquals(Collections.singletonList("i-c:INIT"), ids(new ArrayList<>(view.getRemoteInstanceQueue())));

    view.updateCandidates(new HashSet<>(Arrays.asList("i-a", "i-c")));
    assertEquals(Collections.singletonList("i-a:INIT"), ids(view.getInstances()));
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
    Collections.sort(ids);
    return ids;
  }
}
