package aws157.instancecontroller.quorum;

import java.io.Closeable;
import java.io.IOException;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.leader.LeaderSelector;
import org.apache.curator.framework.recipes.leader.LeaderSelectorListenerAdapter;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Curator leader election under "/EMR/<leaderPath>". Leadership is held for as long as
 * takeLeadership runs.
 */
public class LeaderElector extends LeaderSelectorListenerAdapter implements Closeable, NamespaceAware {
    private static final Logger LOG = LoggerFactory.getLogger(LeaderElector.class);

    // ZooKeeper ZNode path for leader elections.
    public static final String DEFAULT_LEADER_PATH = "ICLeader";

    // Default automatic requeue for leader election.
    public static final boolean DEFAULT_AUTO_REQUEUE = true;

    /**
     * How often the leader thread checks whether it has been interrupted.
     */
    private final int LEADERSHIP_CHECK_INTERVAL = 200; // milliseconds

    private final String leaderPath;
    private final CuratorFramework client;
    private final LeaderSelector leaderSelector;
    private final LeaderElectorCallback callback;
    private final boolean autoRequeue;

    /**
     * @param client Zookeeper client.
     */
    public LeaderElector(CuratorFramework client, LeaderElectorCallback callback) {
        this(client, DEFAULT_LEADER_PATH, DEFAULT_AUTO_REQUEUE, callback);
    }

    /**
     * @param client Zookeeper client.
     * @param leaderPath ZNode for leader election.
     * @param autoRequeue Automatic requeue for the leader election
     */
    public LeaderElector(CuratorFramework client, String leaderPath, boolean autoRequeue, LeaderElectorCallback callback) {
        this.client = client;
        this.leaderPath = buildPath(getNamespace(), leaderPath);
        this.autoRequeue = autoRequeue;
        this.callback = callback;

        // With autoRequeue, this node rejoins the election each time its leadership ends.
        leaderSelector = new LeaderSelector(this.client, this.leaderPath, this);
        if (this.autoRequeue) {
            leaderSelector.autoRequeue();
        }
    }

    /**
     * Example: ("EMR", "ICLeader") -> "/EMR/ICLeader". A blank namespace gives "/ICLeader".
     */
    protected String buildPath(String namespace, String key) {
        StringBuilder sb = new StringBuilder();
        if (namespace != null && !namespace.trim().isEmpty()) {
            sb.append("/").append(namespace);
        }
        sb.append("/").append(key);
        return sb.toString();
    }

    @Override
    public String getNamespace() {
        // All zNodes under our own namespace
        return NAMESPACE;
    }

    public void start() {
        leaderSelector.start();
    }

    @Override
    public void close() throws IOException {
        leaderSelector.close();
    }

    /**
     * @return True if there is any leader at the moment.
     */
    public boolean hasLeader() {
        try {
            // NoNodeException means no election node exists yet, so there is no leader.
            return leaderSelector.getLeader().isLeader();
        } catch (KeeperException.NoNodeException e) {
            // This is to be expected.
            return false;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * @return True if this instance is the active leader.
     */
    public boolean isLeader() {
        return leaderSelector.hasLeadership();
    }

    @Override
    public void takeLeadership(CuratorFramework curatorFramework) throws Exception {
        LOG.info("Taking leadership...");
        callback.becomeLeader();
        try {
            // This thread waits until it gets interrupted.
            while (!Thread.interrupted()) {
                Thread.sleep(LEADERSHIP_CHECK_INTERVAL);
            }
        } catch (InterruptedException e) {
            LOG.info("Leader thread is interrupted.");
        } finally {
            LOG.info("Relinquishing leadership...");
            // Runs on every normal exit from the loop, so each successful becomeLeader is paired
            // with a becomeFollower.
            callback.becomeFollower();
        }
    }

    /**
     * Causes current leader to relinquish leadership. Does nothing if this instance currently is not the leader.
     * The caller is expected to check for local leadership before calling this method.
     */
    public void relinquishLeadership() {
        leaderSelector.interruptLeadership();
    }
}
