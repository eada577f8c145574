/*
 * Runs a ZooKeeper test server per test in a temporary folder, connects a Curator client to it,
 * and checks that a CandidateSet's callback reports the candidates under one path as they change.
 * The test's own candidate starts first, and the test waits until the callback shows it alone. A
 * second candidate on the same client then joins, changes its data and closes, and each change is
 * awaited in turn. The callback may report intermediate maps, so await skips any update that
 * doesn't match instead of expecting an exact sequence.
 */
package aws157.instancecontroller.quorum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.common.collect.ImmutableSet;

/**
 * Two candidate sets on one path of a ZooKeeper server started for the test, as two masters'
 * state stores create them.
 */
public class CandidateSetTest {
  private static final String PATH = "/EMR/CandidateSet";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private TestingServer zookeeper;
  private CuratorFramework curator;

  @Before
  public void startZookeeper() throws Exception {
    // Port -1 lets TestingServer choose a free port, and its data goes under the rule's temporary
    // folder, so each test starts with an empty server.
    zookeeper = new TestingServer(-1, tmp.newFolder("zk"));
    // RetryOneTime retries a failed operation once, after 100 ms.
    curator = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100));
    curator.start();
  }

  @After
  public void stopZookeeper() throws Exception {
    curator.close();
    zookeeper.close();
  }

  @Test
  public void callbackSeesSecondCandidateJoinUpdateAndLeave() throws Exception {
    BlockingQueue<Map<String, byte[]>> updates = new LinkedBlockingQueue<>();
    CandidateSet mine = new CandidateSet(curator, PATH, "i-1", bytes("a1"));
    mine.setCallback(updates::add);
    mine.start();
    // Waiting until i-1 is seen alone ensures the first candidate is registered before the second
    // one joins.
    await(updates, m -> m.keySet().equals(ImmutableSet.of("i-1")));

    CandidateSet other = new CandidateSet(curator, PATH, "i-2", bytes("a2"));
    other.start();
    Map<String, byte[]> joined = await(updates, m -> m.keySet().equals(ImmutableSet.of("i-1", "i-2")));
    assertArrayEquals(bytes("a2"), joined.get("i-2"));
    // By the time the update has been polled, getCurrentCandidates already holds the joined
    // candidate's data.
    assertArrayEquals(bytes("a2"), mine.getCurrentCandidates().get("i-2"));

    other.setMyData(bytes("b2"));
    await(updates, m -> Arrays.equals(bytes("b2"), m.get("i-2")));

    other.close();
    // Closing the other candidate removes i-2, so the set falls back to i-1 alone.
    await(updates, m -> m.keySet().equals(ImmutableSet.of("i-1")));
    assertEquals(ImmutableSet.of("i-1"), mine.getCurrentCandidates().keySet());

    mine.clearCallback();
    mine.close();
  }

  /**
   * Waits for an update that matches; earlier updates are skipped.
   */
  private static Map<String, byte[]> await(BlockingQueue<Map<String, byte[]>> updates,
      Predicate<Map<String, byte[]>> expected) throws InterruptedException {
    while (true) {
      // Each poll waits up to 10 s for the next update, so 10 s without any update fails the test,
      // while a stream of non-matching updates keeps the loop going.
      Map<String, byte[]> update = updates.poll(10, TimeUnit.SECONDS);
      if (update == null) {
        throw new AssertionError("no matching candidate update");
      }
      if (expected.test(update)) {
        return update;
      }
    }
  }

  private static byte[] bytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }
}
