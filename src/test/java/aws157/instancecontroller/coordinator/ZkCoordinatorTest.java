/*
 * Starts one ZooKeeper server in this process and builds a Master per instance id. Each Master has
 * its own dispatcher, context, ZkStateStore and ZkCoordinator, and reaches that server through its
 * own quorum-provider methods. The order of steps matters: the first master is awaited as leader
 * before the second is built, so the second can only join as a follower that sees the first as
 * leader. Shared data is then checked through both stores, and stopping the first master lets the
 * second take over. Election and watches are asynchronous, so results are polled with waitFor
 * instead of read once.
 */
package aws157.instancecontroller.coordinator;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.Test;

import aws157.instancecontroller.ApplicationProperties;
import aws157.instancecontroller.InstanceControllerProtos.MasterInstanceRecord;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.event.AsyncDispatcher;
import aws157.instancecontroller.quorum.CuratorQuorumProvider;
import aws157.instancecontroller.statestore.ZkStateStore;
import aws157.instancecontroller.util.Ec2Metadata;

/**
 * Two masters' coordinators and state stores against one real ZooKeeper server, in this process:
 * one leads and records itself as the shared leader, the other follows, and it takes over when the
 * leader stops.
 */
public class ZkCoordinatorTest {
  private final TestingServer zookeeper;
  private final List<Master> masters = new ArrayList<>();

  public ZkCoordinatorTest() throws Exception {
    // Passing true starts the server at once; JUnit builds a new test object per test method, so
    // each test gets a fresh server.
    zookeeper = new TestingServer(true);
  }

  @After
  public void stop() throws Exception {
    // Every master built is stopped here, including one the test already stopped, and all of them
    // are stopped before the server they connect to is closed.
    for (Master master : masters) {
      master.stop();
    }
    zookeeper.close();
  }

  @Test
  public void oneCandidateLeadsAndTheFollowerTakesOverWhenItStops() throws Exception {
    Master a = new Master("i-a");
    // Waiting for a to lead before b exists keeps b out of the first election.
    waitFor(() -> a.coordinator.getHAState() == HAState.LEADER);
    Master b = new Master("i-b");
    waitFor(() -> b.coordinator.isReady());
    assertEquals(HAState.FOLLOWER, b.coordinator.getHAState());
    assertEquals("i-a", b.store.getLeader().getInstanceId());
    // Both a and b are counted as active, so each coordinator's registration is visible to the
    // other.
    assertEquals(2, b.coordinator.getActiveInstances().size());

    // The state store is shared: a value and a counter written by one are read by the other.
    a.store.saveData("key", "from a");
    a.store.increaseCount("steps");
    waitFor(() -> "from a".equals(b.store.getData("key")));
    // a's increase makes the count 1 and b's makes it 2, which shows both stores update one shared
    // counter.
    assertEquals(2, b.store.increaseCount("steps"));

    a.stop();
    waitFor(() -> b.coordinator.getHAState() == HAState.LEADER);
    waitFor(() -> "i-b".equals(b.store.getLeader().getInstanceId()));
    // Each callback appends its word and a space, so "follower leader " trimmed proves b went to
    // follower first and then to leader, once each.
    assertEquals("follower leader", b.transitions.toString().trim());
    // a's registration disappears only after its session ends, so the drop to one active instance
    // is polled rather than asserted at once.
    waitFor(() -> b.coordinator.getActiveInstances().size() == 1);
  }

  private static void waitFor(Callable<Boolean> check) throws Exception {
    // The check is polled every 100 ms for up to 60 s; a check that throws ends the wait with that
    // exception.
    long deadline = System.currentTimeMillis() + 60000;
    while (!check.call()) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("condition not met within 60 s");
      }
      Thread.sleep(100);
    }
  }

  /** One master's coordination services, wired as InstanceControllerService wires them. */
  private class Master implements HAService, CuratorQuorumProvider {
    /**
     * Filled only by the transition callbacks below, in the order the coordinator calls them.
     */
    final StringBuilder transitions = new StringBuilder();
    final ZkStateStore store;
    final ZkCoordinator coordinator;

    Master(String instanceId) {
      AsyncDispatcher dispatcher = new AsyncDispatcher();
      Context context = new Context(ApplicationProperties.loadDefault());
      // The instance id comes from the constructor argument rather than from a metadata lookup.
      context.setEc2Metadata(new Ec2Metadata() {
        @Override
        public String getInstanceId() {
          return instanceId;
        }
      });
      // The Master passes itself as quorum provider, so the store connects to the test server's
      // connect string.
      store = new ZkStateStore(this, dispatcher);
      context.withStateStore(store);
      coordinator = new ZkCoordinator(context, this,
          Instance.newInstance(instanceId, 1, instanceId + ".localdomain", "127.0.0.1", "master"),
          MasterInstanceRecord.newBuilder().setInstanceId(instanceId).build(), this, dispatcher);
      // Set before init and start so the coordinator uses the 100 ms interval from the beginning.
      coordinator.setHasLeaderCheckIntervalMs(100);
      // Each service is initialised before any is started, and the store before the coordinator,
      // which takes the store from the context.
      store.init(context);
      coordinator.init(context);
      store.start();
      coordinator.start();
      masters.add(this);
    }

    void stop() {
      coordinator.stopQuietly();
      store.stopQuietly();
    }

    @Override
    public synchronized void transitionToLeader() {
      transitions.append("leader ");
    }

    @Override
    public synchronized void transitionToFollower() {
      transitions.append("follower ");
    }

    @Override
    public boolean isReady() {
      // Reports ready at once, so the coordinator never waits on this HA service.
      return true;
    }

    @Override
    public String getBindInformation() {
      return zookeeper.getConnectString();
    }

    @Override
    public void start() {
    }

    @Override
    public String getConnectionString() {
      return zookeeper.getConnectString();
    }

    @Override
    public void close() {
    }

    @Override
    public void setConnectionString(String connectionString) {
    }

    @Override
    public boolean updateServerListEnabled() {
      // Returning false keeps the connection string fixed, so the no-op setter above is never
      // needed to point at the server.
      return false;
    }
  }
}
