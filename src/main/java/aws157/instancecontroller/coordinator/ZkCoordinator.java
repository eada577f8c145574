/*
 * Keeps this host registered in ZooKeeper and decides whether it acts as HA leader or follower,
 * driven by the cycles of a single-threaded service loop. Until ready, each cycle waits for the
 * quorum and state store, then connects a Curator client, registers two ephemeral nodes for this
 * instance, runs leader election and settles the role. Once ready, each cycle compares the
 * elector's verdict with the recorded HAState, retries any needed transition and requests a
 * shutdown if retries fail; a leader also rewrites itself into the state store. Locks created here
 * are tracked so their owners can be interrupted when the connection is suspended or lost.
 */
package aws157.instancecontroller.coordinator;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.event.Dispatcher;
import aws157.instancecontroller.metrics.MetricsBecomeFollowerEvent;
import aws157.instancecontroller.metrics.MetricsBecomeLeaderEvent;
import aws157.instancecontroller.metrics.MetricsCoordinatorReadyEvent;
import aws157.instancecontroller.quorum.CuratorQuorumProvider;
import aws157.instancecontroller.quorum.LeaderElector;
import aws157.instancecontroller.quorum.NamespaceAware;
import aws157.instancecontroller.quorum.NamespaceUtils;
import aws157.instancecontroller.server.InstanceControllerIcShutdownEvent;
import aws157.instancecontroller.service.SingleThreadedService;
import aws157.instancecontroller.statestore.StateStore;

import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.nodes.PersistentEphemeralNode;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.BoundedExponentialBackoffRetry;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkCoordinator extends SingleThreadedService implements Coordinator,
        NamespaceAware {

    private static Logger log = LoggerFactory.getLogger(ZkCoordinator.class);

    /**
     * Instance nodes live at namespace/INSTANCE/<id> and master records at namespace/MASTERS/<id>,
     * joined by NamespaceUtils.buildPath.
     */
    private static String INSTANCE_PATH_PREFIX = "INSTANCE";
    private static String MASTERS_PATH_PREFIX = "MASTERS";

    /**
     * Sleep between hasLeader() polls in electLeader; can be changed through the setter before
     * initialization runs.
     */
    private static long HAS_LEADER_CHECK_INTERVAL_MS_DEFAULT = 1000;
    /**
     * Cycle interval applied only after initialization succeeds; before that the service's own
     * interval is used.
     */
    private static long HA_STATE_CHECK_INTERVAL_MS = 3000;

    /* Leader check/refresh itself with this max retry interval  */
    private static long LEADER_CHECKER_RETRY_MAX_INTERVAL_SEC = 60;

    /* Leader transition retry settings */
    private static long LEADERSHIP_RETRY_INTERVAL_MS = 2000;
    /**
     * With a fixed 2000 ms wait, 20 attempts means up to 19 waits, about 38 seconds plus call
     * time, before a shutdown is requested.
     */
    private static int LEADERSHIP_RETRY_MAX_ATTEMPT = 20;

    /**
     * Waiting loops log only on attempts divisible by this, e.g. 0, 10, 20.
     */
    private static int LOG_THRESHOLD = 10;

    // Stop logging after so many attempt to avoid endless writing when
    // service is down indefinitely.
    private static int MAX_INIT_ATTEMPT_FOR_LOGGING = 50;

    /**
     * Ephemeral node holding this instance's serialized Instance; the Curator recipe recreates it
     * if the session is lost.
     */
    private PersistentEphemeralNode myself;
    /**
     * Ephemeral node holding this instance's MasterInstanceRecord, seeded from
     * initialMasterInstanceRecord and later overwritten by saveMyMasterInstanceRecord.
     */
    private PersistentEphemeralNode myMasterInstanceRecord;

    private final Context context;
    private LeaderElector leaderElector;
    /**
     * Volatile so getHAState callers on other threads see updates; writes happen only inside the
     * synchronized becomeLeader and becomeFollower.
     */
    private volatile HAState state;
    private final HAService service;
    /**
     * Set true only at the end of a fully successful initialize; gates serviceWork, refreshMyState
     * and saveMyMasterInstanceRecord.
     */
    private volatile boolean ready;
    private final CuratorQuorumProvider quorumProvider;
    private CuratorFramework curator;
    private final Retryer<Void> leaderCheckerRetryer;
    private final Retryer<Void> leadershipRetryer;
    private long hasLeaderCheckIntervalMs = HAS_LEADER_CHECK_INTERVAL_MS_DEFAULT;
    private final Instance myInstance;
    private InstanceControllerProtos.MasterInstanceRecord initialMasterInstanceRecord;
    private final Dispatcher dispatcher;

    /**
     * Concurrent set because the connection listener iterates it on Curator's thread while
     * createLock may add to it.
     */
    private final Set<CuratorLock> locks;

    /**
     * Counts failed readiness checks only up to 51, so logging stops instead of running forever.
     */
    private int initAttemptCounter;

    public ZkCoordinator(Context context, HAService service, Instance myInstance,
            InstanceControllerProtos.MasterInstanceRecord initialMasterInstanceRecord,
            CuratorQuorumProvider quorumProvider, Dispatcher dispatcher) {
        super("Coordinator");
        Preconditions.checkNotNull(context, "context is null");
        Preconditions.checkNotNull(service, "service is null");
        Preconditions.checkNotNull(myInstance, "myInstance is null");
        Preconditions.checkNotNull(initialMasterInstanceRecord, "initialMasterInstanceRecord is null");
        Preconditions.checkNotNull(quorumProvider, "quorumProvider is null");
        this.context = context;
        this.service = service;
        this.myInstance = myInstance;
        this.quorumProvider = quorumProvider;
        this.leaderElector = null;
        // NEUTRAL matches neither role, so the first LeaderChecker call always performs a real
        // transition.
        this.state = HAState.NEUTRAL;
        this.ready = false;
        this.myself = null;
        this.initialMasterInstanceRecord = initialMasterInstanceRecord;
        this.dispatcher = dispatcher;
        // Retries KeeperException, IOException and runtime exceptions with no stop, waiting
        // exponentially longer between attempts up to 60 seconds.
        this.leaderCheckerRetryer = RetryerBuilder.<Void>newBuilder()
                .retryIfExceptionOfType(KeeperException.class)
                .retryIfExceptionOfType(IOException.class)
                .retryIfRuntimeException()
                .withWaitStrategy(WaitStrategies.exponentialWait(LEADER_CHECKER_RETRY_MAX_INTERVAL_SEC, TimeUnit.SECONDS))
                .withStopStrategy(StopStrategies.neverStop())
                .build();
        // Retries only runtime exceptions, which is why LeadershipSwitcher wraps every
        // non-interrupt failure in one.
        this.leadershipRetryer = RetryerBuilder.<Void>newBuilder()
                .retryIfRuntimeException()
                .withWaitStrategy(WaitStrategies.fixedWait(LEADERSHIP_RETRY_INTERVAL_MS,
                        TimeUnit.MILLISECONDS))
                .withStopStrategy(StopStrategies.stopAfterAttempt(LEADERSHIP_RETRY_MAX_ATTEMPT))
                .build();
        this.locks = Collections.newSetFromMap(new ConcurrentHashMap<CuratorLock, Boolean>());
        this.initAttemptCounter = 0;
    }

    public long getHasLeaderCheckIntervalMs() {
        return hasLeaderCheckIntervalMs;
    }

    public void setHasLeaderCheckIntervalMs(long hasLeaderCheckIntervalMs) {
        this.hasLeaderCheckIntervalMs = hasLeaderCheckIntervalMs;
    }

    @Override
    public String getNamespace() {
        return "EMR";
    }

    @Override
    protected void serviceStop() throws Exception {
        // Cleared first so writes through refreshMyState and saveMyMasterInstanceRecord stop
        // before the nodes are closed.
        this.ready = false;
        super.serviceStop();
        // The elector is closed before the client it was built on.
        if (leaderElector != null) {
            try {
                leaderElector.close();
            }
            catch (Exception e) {
                log.error("Exception caught while closing LeaderElector.", e);
            }
        }
        // The client is always closed. The instance nodes are closed only while connected, since
        // a delete without a connection waits out the whole retry policy.
        if (curator != null) {
            if (myself != null && curator.getZookeeperClient().isConnected()) {
                try {
                    myself.close();
                    myMasterInstanceRecord.close();
                }
                catch (Exception e) {
                    log.error("Exception caught while closing PersistentEphemeralNode.", e);
                }
            }
            try {
                curator.close();
            }
            catch (Exception e) {
                log.error("Exception caught while closing curator client.", e);
            }
        }
    }

    @Override
    protected boolean serviceWork() throws Exception {
        // Initialization is retried every cycle until it succeeds; a failed attempt leaves ready
        // false.
        if (!this.ready) {
            initialize();
            if (this.ready) {
                this.setCycleInterval(HA_STATE_CHECK_INTERVAL_MS);
            }
        } else {
            // The role check runs before checkLeaderInfo, so a node that has just been demoted
            // sees FOLLOWER and does not write itself as leader.
            checkHaState();
            checkLeaderInfo();
        }
        return true;
    }

    private void checkLeaderInfo() throws Exception {
        if (this.getHAState() == HAState.LEADER) {
            this.updateLeaderInfo();
        }
    }

    class LeadershipSwitcher implements Callable<Void> {

        boolean toLeader;

        LeadershipSwitcher(boolean toLeader) {
            this.toLeader = toLeader;
        }

        public Void call() throws Exception {
            try {
                if (toLeader) {
                    ZkCoordinator.this.becomeLeader();
                } else {
                    ZkCoordinator.this.becomeFollower();
                }
            } catch (InterruptedException e) {
                // Propagate InterruptedException immediately without wrapping
                // so if this retryer is interrupted by another thread,
                // it won't be retried indefinitely.
                throw e;
            } catch (Exception e) {
                // Wrapping makes the failure retryable by leadershipRetryer, which retries nothing
                // but runtime exceptions.
                throw new RuntimeException(e);
            }
            return null;
        }
    }

    private void switchLeadership(boolean toLeader) {
        String targetRole = toLeader ? "leader" : "follower";
        log.info("Detected inconsistent leadership status. Transition to {}...", targetRole);
        try {
            // Any exception surfacing here, whether retries ran out or a failure was not retried,
            // ends in a shutdown event instead of leaving the role mismatched.
            leadershipRetryer.call(new LeadershipSwitcher(toLeader));
        } catch (Exception e) {
            log.error("Failed to transition to {} due to exception. Restarting...",
                    targetRole, e);
            dispatcher.getEventHandler().handle(new InstanceControllerIcShutdownEvent());
        }
    }

    /**
     * Synchronized on this, like becomeLeader and becomeFollower, so a check cannot interleave
     * with a transition.
     */
    private synchronized void checkHaState() throws Exception {
        boolean isLeader = leaderElector.isLeader();
        // Elector says leader while state is FOLLOWER or NEUTRAL gives a switch to leader; elector
        // says not leader while state is LEADER gives a switch to follower; NEUTRAL and not leader
        // changes nothing.
        if ((isLeader && this.getHAState() != HAState.LEADER) ||
                (!isLeader && this.getHAState() == HAState.LEADER)) {
            switchLeadership(isLeader);
            return;
        }
    }

    private void initialize() {
        // Both the quorum provider and the state store must be ready before any ZooKeeper work
        // starts.
        if (!quorumProvider.isReady() || !this.context.getStateStore().isReady()) {
            // log might be too verbose here, print log once in a while instead
            if (initAttemptCounter < MAX_INIT_ATTEMPT_FOR_LOGGING) {
                initAttemptCounter++;
                if (initAttemptCounter % LOG_THRESHOLD == 0) {
                    log.info("Still waiting for quorum and state store to become ready.");
                }
            } else if (initAttemptCounter == MAX_INIT_ATTEMPT_FOR_LOGGING) {
                log.info("Still waiting for quorum and state store to become ready after {} attempts. Stop logging.",
                        initAttemptCounter);
                initAttemptCounter++;
            }
            return;
        }
        try {
            // A new client is built on each attempt; the catch block closes the previous one when
            // an attempt fails.
            curator = createCurator();
            curator.start();
            int attempt = 0;
            // Each call waits up to the 15 second connection timeout; the loop has no limit, so
            // the service thread stays here until connected.
            while (!curator.getZookeeperClient().blockUntilConnectedOrTimedOut()) {
                if (attempt % LOG_THRESHOLD == 0) {
                    log.warn("Still trying to connect to quorum.");
                }
                attempt++;
            };
            // Nodes are registered before election so this instance is visible before it can act
            // as leader.
            this.createEphemeralNodes();
            this.electLeader();
        } catch (Exception e) {
            log.warn("Exception caught while initializing coordinator. Retrying.", e);
            // Everything opened so far is closed so the next cycle starts from a new client.
            if (myself != null) {
                IOUtils.closeQuietly(myself);
            }
            if (myMasterInstanceRecord != null) {
                IOUtils.closeQuietly(myMasterInstanceRecord);
            }
            if (leaderElector != null) {
                IOUtils.closeQuietly(leaderElector);
            }
            if (curator != null) {
                IOUtils.closeQuietly(curator);
            }
            return;
        }
        // The ready event and flag come only after the client, nodes and role are all in place.
        this.dispatcher.getEventHandler().handle(new MetricsCoordinatorReadyEvent());
        this.ready = true;
    }

    private CuratorFramework createCurator() throws IOException {
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder();
        // Use a bounded retry policy for the curator client.
        builder.ensembleProvider(quorumProvider)
                .connectionTimeoutMs(15 * 1000)
                .sessionTimeoutMs(60 * 1000)
                .retryPolicy(new BoundedExponentialBackoffRetry(1000, 60000, 5));
        CuratorFramework client = builder.build();
        client.getConnectionStateListenable().addListener(new ConnectionStateListener() {

            @Override
            public void stateChanged(CuratorFramework client, ConnectionState newState) {
                log.info("ZkCoordinator connection state changed to: {}", newState);
                // On SUSPENDED or LOST each tracked lock's owner is interrupted; other states such
                // as RECONNECTED only get logged.
                if (newState == ConnectionState.SUSPENDED ||
                        newState == ConnectionState.LOST) {
                    log.debug("Start to interrupt lock owners, total number {}",
                            locks.size());
                    for (CuratorLock lock : locks) {
                        lock.interruptOwner();
                    }
                }
            }
        });
        return client;
    }

    private void electLeader() throws Exception {

        leaderElector = new LeaderElector(curator, this);

        log.info("Attempting leadership...");
        leaderElector.start();

        int attempt = 0;
        // Wait until some candidate has been elected leader.
        while (!leaderElector.hasLeader()) {
            if (attempt % LOG_THRESHOLD == 0) {
                log.warn("Still trying to elect a leader.");
            }
            Thread.sleep(this.hasLeaderCheckIntervalMs);
            attempt++;
        }

        log.info("Leader election finished, checking leadership...");

        // Retried without limit, so a transient ZooKeeper or transition failure delays readiness
        // instead of failing it.
        leaderCheckerRetryer.call(new LeaderChecker());
    }

    /**
     * Sets the initial role from the elector's verdict; becomeLeader or becomeFollower throwing
     * here is retried by leaderCheckerRetryer.
     */
    class LeaderChecker implements Callable<Void> {

        public Void call() throws Exception {
            if (leaderElector.isLeader()) {
                log.info("I am a leader");
                ZkCoordinator.this.becomeLeader();
            } else {
                log.info("I am a follower");
                ZkCoordinator.this.becomeFollower();
            }
            return null;
        }
    }

    /**
     * Writes only when the stored leader is missing or has another instance id, so the per-cycle
     * call from checkLeaderInfo is usually just a read. A state store that is absent or not ready
     * is logged and skipped.
     */
    private void updateLeaderInfo() throws Exception {
        StateStore stateStore = this.getContext().getStateStore();
        if (stateStore != null && stateStore.isReady()) {
            Instance currentLeader = stateStore.getLeader();
            if (currentLeader == null || !currentLeader.getInstanceId()
                    .equals(myInstance.getInstanceId())) {
                log.info("Setting leader instance to myself: {}", myInstance.getInstanceId());
                stateStore.setLeader(myInstance);
            }
        } else {
            log.warn("Cannot update leader info because state store in not ready.");
        }
    }

    /**
     * State is set only after transitionToLeader and updateLeaderInfo succeed; if either throws,
     * the state stays unchanged and the next check or retry repeats the transition.
     */
    public synchronized void becomeLeader() throws Exception {
        if (state == HAState.LEADER) {
            log.warn("Already in LEADER mode");
        } else {
            log.info("Become a leader");
            service.transitionToLeader();
            updateLeaderInfo();
            state = HAState.LEADER;
            this.dispatcher.getEventHandler().handle(new MetricsBecomeLeaderEvent());
        }
    }

    /**
     * Same order as becomeLeader: the service transitions first and state changes only on success.
     */
    public synchronized void becomeFollower() throws Exception {
        if (state == HAState.FOLLOWER) {
            log.warn("Already in FOLLOWER mode");
        } else {
            log.info("Become a follower");
            service.transitionToFollower();
            state = HAState.FOLLOWER;
            this.dispatcher.getEventHandler().handle(new MetricsBecomeFollowerEvent());
        }
    }

    private void createEphemeralNodes() throws TimeoutException,
            InterruptedException {

        // The node name comes from EC2 metadata, while the node data is myInstance's bytes.
        String instanceId = this.context.getEc2Metadata().getInstanceId();

        myself = new PersistentEphemeralNode(curator,
                PersistentEphemeralNode.Mode.EPHEMERAL, buildInstanceNodePath(
                        "EMR", instanceId), this.myInstance.toBytes());
        log.info("Register Instance "+instanceId+" with Coordinator");
        myself.start();

        myMasterInstanceRecord = new PersistentEphemeralNode(curator,
          PersistentEphemeralNode.Mode.EPHEMERAL,
          buildMasterInstanceRecordNodePath(
            "EMR", instanceId),
          this.initialMasterInstanceRecord.toByteArray());
        log.info("Register Instance MasterInstanceRecord : "+instanceId+" with Coordinator");
        myMasterInstanceRecord.start();

        int attemptsToInitializeNodes = 0;

        // Each pass waits up to 15 seconds per node, and the second node is awaited only if the
        // first is created, so a pass lasts at most 30 seconds; the fifth failed pass throws.
        while (true) {
            boolean nodesInitialized = myself.waitForInitialCreate(15, TimeUnit.SECONDS)
                    && myMasterInstanceRecord.waitForInitialCreate(15, TimeUnit.SECONDS);
            if (nodesInitialized) {
                break;
            }
            if (++attemptsToInitializeNodes >= 5) {
                throw new TimeoutException(
                        "Ephemeral nodes did not initize in time");
            }
        }
    }

    /**
     * Parent path whose children are the per-instance nodes read by getActiveInstances.
     */
    protected String buildInstancePath(String namespace) {
        return NamespaceUtils.buildPath(namespace, INSTANCE_PATH_PREFIX);
    }

    protected String buildInstanceNodePath(String namespace, String node) {
        return NamespaceUtils.buildPath(namespace, INSTANCE_PATH_PREFIX + "/" + node);
    }

    public boolean isReady() {
        return this.ready;
    }

    @Override
    public HAState getHAState() {
        return this.state;
    }

    /**
     * Lists the instance nodes, then reads and deserializes each child's data in turn, giving one
     * Instance per registered node.
     */
    public List<Instance> getActiveInstances() throws Exception {
        List<Instance> ret = Lists.newArrayList();
        List<String> children = curator.getChildren().forPath(
                buildInstancePath(getNamespace()));
        if (children != null) {
            for (String child : children) {
                byte[] data = curator.getData().forPath(
                        buildInstanceNodePath(getNamespace(), child));
                ret.add(Instance.newInstance(data));
            }

        }
        return ret;
    }

    /**
     * Does nothing until initialization has finished, because myself does not exist before then.
     */
    public void refreshMyState() throws Exception {
        if (this.ready) {
            myself.setData(this.myInstance.toBytes());
        }
    }

    @Override
    public Lock createLock(String name) {
        // Registered in locks so its owner is interrupted if the connection is suspended or lost.
        CuratorLock lock = new CuratorLock(this.curator, this.getNamespace(),
                name);
        this.locks.add(lock);
        return lock;
    }

    @Override
    public Collection<InstanceControllerProtos.MasterInstanceRecord> getMasterInstanceRecords() throws Exception {
      Collection<InstanceControllerProtos.MasterInstanceRecord> masterRecords = new ArrayList<>();
      List<String> children = curator.getChildren().forPath(
        buildMasterInstanceRecordsPath(getNamespace()));
      if (children != null) {
        for (String child : children) {
          byte[] data = curator.getData().forPath(
            buildMasterInstanceRecordNodePath(getNamespace(), child));
          // Children with null or empty data are skipped rather than parsed.
          if (data != null && data.length > 0) {
            masterRecords.add(InstanceControllerProtos.MasterInstanceRecord.parseFrom(data));
          }
        }

      }
      return masterRecords;
    }

    @Override
    public void saveMyMasterInstanceRecord(InstanceControllerProtos.MasterInstanceRecord myRecord) throws Exception {
        // Before initialization this is a silent no-op; afterwards the record replaces the data of
        // this instance's master record node.
        if (this.ready) {
          myMasterInstanceRecord.setData(myRecord.toByteArray());
        }
    }

    private String buildMasterInstanceRecordsPath(String namespace) {
      return NamespaceUtils.buildPath(namespace, MASTERS_PATH_PREFIX);
    }

    private String buildMasterInstanceRecordNodePath(String namespace, String instanceId) {
      return NamespaceUtils.buildPath(namespace, MASTERS_PATH_PREFIX + "/" + instanceId);
    }

}
