/*
 * Implements the state store on a single node by writing every value through the DAO's local
 * key-value table, with most keys built as "StateStore-<name>" and counters or generic data nested
 * one level deeper. Writes that go through saveToLocalDatabase also look up a watcher by the plain
 * logical key and hand it the new bytes on a daemon thread pool after the DAO write returns. Read
 * methods turn a missing or empty value into null, 0 or false instead of throwing. Cluster
 * configuration and signed policies use their own DAO tables and fire no watcher, and the instance
 * attempt is kept only in memory.
 */
package aws157.instancecontroller.statestore;

import static aws157.instancecontroller.statestore.StateStoreDefault.*;

import aws157.instancecontroller.InstanceControllerProtos.ClusterConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.InstanceGroupConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.SignedPolicy;
import aws157.instancecontroller.InstanceControllerProtos.StepRunnerMetadata;
import aws157.instancecontroller.InstanceControllerProtos.StepsRunningState;
import aws157.instancecontroller.app.ApplicationsEvent;
import aws157.instancecontroller.common.record.ApplicationsAction;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.ApplicationsAttempt;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceAttempt;
import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.quorum.CandidateSetCallback;
import aws157.instancecontroller.service.AbstractService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalStateStore extends AbstractService implements StateStore {

    private static Logger log = LoggerFactory.getLogger(LocalStateStore.class);

    /**
     * Every read and write except the instance-attempt and callback methods goes through this DAO;
     * the constructor only stores it.
     */
    private InstanceControllerDAO icDAO;

    // Ensure atomic increment
    private static final Object sequenceIdLock = new Object();

    // Ensure atomic change to a node counter
    private static final Object counterLock = new Object();

    /**
     * Held only in this object's memory and never written to the DAO, so a newly constructed store
     * reports null until saveInstanceAttempt is called.
     */
    private InstanceAttempt instanceAttempt;

    /**
     * Cached pool of daemon threads that runs watcher callbacks, so a slow handler does not delay
     * the writer and does not keep the JVM alive; callbacks for successive writes may run
     * concurrently and in any order.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
        .setNameFormat("local-statestore-watcher-executor-%d").setDaemon(true).build());
    // Using concurrent hash map here because watches might be updated concurrently.
    // Each key can have only one watcher here.
    private ConcurrentHashMap<String, StateStoreWatcher> registeredWatchers =
        new ConcurrentHashMap<String, StateStoreWatcher>();

    public LocalStateStore(InstanceControllerDAO icDAO) {
        super("StateStore");
        this.icDAO = icDAO;
    }

    @Override
    public boolean isReady() {
        // Returns true unconditionally, so callers may use the store as soon as it is constructed.
        return true;
    }

    @Override
    public void registerStateStoreWatcher(String key, StateStoreWatcher watcher) throws Exception {
        // put replaces any watcher already registered under the same key, so only the latest one
        // fires; the key is the logical name such as "SequenceId" or a counter name, not the
        // prefixed DAO id.
        registeredWatchers.put(key, watcher);
        log.info("Registered watcher for key : {}", key);
    }

    @Override
    public void unregisterStateStoreWatcher(String key, String id) {
        // Removes whatever watcher is stored under key; id is not compared, so it need not match
        // the registered watcher's getId().
        registeredWatchers.remove(key);
    }

    private String buildId(String id) {
        // Prefixes the name with BASE_PATH and a dash: buildId("Leader") gives
        // "StateStore-Leader".
        return BASE_PATH + "-" + id;
    }

    @Override
    public long increaseAndGetSequenceId() throws Exception {
        long sequenceId;

        // The static lock is shared by every instance in the JVM and makes read-add-write one
        // step; without it two callers could both read 5 and both store 6. Example: stored 5
        // returns and stores 6, nothing stored returns 1.
        synchronized (sequenceIdLock) {
            sequenceId = getSequenceId() + 1;
            // A watcher registered under "SequenceId" receives the new eight-byte value.
            saveToLocalDatabase(SEQUENCE_ID, buildId(SEQUENCE_ID), StateStoreUtils.toBytes(sequenceId));
        }

        return sequenceId;
    }

    @Override
    public long getSequenceId() throws Exception {
        byte[] data = icDAO.getLocalStateStoreValue(buildId(SEQUENCE_ID));

        // An absent or empty entry means the sequence has never been advanced, so it counts as 0.
        if (StateStoreUtils.isNullOrEmpty(data)) {
            return 0;
        }

        return StateStoreUtils.fromBytes(data);
    }

    @Override
    public void saveApplicationsAllocation(ApplicationsAllocation applicationsAllocation) throws Exception {
        Preconditions.checkNotNull(applicationsAllocation, "applicationsAllocation cannot be null.");
        saveToLocalDatabase(APPLICATIONS_ALLOCATION, buildId(APPLICATIONS_ALLOCATION), applicationsAllocation.toBytes());
    }

    /**
     * Writes value under the DAO id dbId, then, if a watcher is registered under the logical key,
     * queues watcher.handle(key, value) on the executor. The DAO write comes first, so a handler
     * that reads the store back sees the new value, and a DAO exception reaches the caller before
     * any watcher is queued. The handler receives the same array, and its exceptions are logged
     * and swallowed.
     */
    private void saveToLocalDatabase(final String key, final String dbId, final byte[] value) {
        icDAO.setLocalStateStoreValue(dbId, value);
        final StateStoreWatcher watcher = registeredWatchers.get(key);
        if (watcher != null) {
            executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            watcher.handle(key, value);
                            log.info("Fired watcher event for key : {}", dbId);
                        } catch (Exception e) {
                            log.error("Failed to fire watcher event key : " + dbId, e);
                        }
                    }
                });
        }
    }

    @Override
    public ApplicationsAllocation getApplicationsAllocation() throws Exception {
        byte[] data = icDAO.getLocalStateStoreValue(buildId(APPLICATIONS_ALLOCATION));

        if (!StateStoreUtils.isNullOrEmpty(data)) {
            return ApplicationsAllocation.newInstance(data);
        }

        return null;
    }

    @Override
    public boolean isDebuggingEnabled() throws Exception {
        // Stored under the bare IS_DEBUGGING_ENABLED name without the BASE_PATH prefix, matching
        // setIsDebuggingEnabled; absent data reads as false.
        byte[] data = icDAO.getLocalStateStoreValue(IS_DEBUGGING_ENABLED);

        if (!StateStoreUtils.isNullOrEmpty(data)) {
            // Checked only when assertions are enabled; otherwise any non-empty value is judged by
            // its first byte alone, nonzero meaning true.
            assert data.length == 1;
            return data[0] != 0;
        }

        return false;
    }

    @Override
    public void setIsDebuggingEnabled(boolean isEnabled) throws Exception {
        byte dataByte = (byte) (isEnabled ? 1 : 0);
        byte[] data = new byte[] { dataByte };
        saveToLocalDatabase(IS_DEBUGGING_ENABLED, IS_DEBUGGING_ENABLED, data);
    }

    @Override
    public void saveClusterConfiguration(ClusterConfiguration clusterConfig) throws Exception {
        Preconditions.checkNotNull(clusterConfig, "clusterConfig cannot be null.");
        // Only the instance-group list is kept, in its own DAO table, and no watcher fires;
        // getClusterConfiguration rebuilds a configuration from that list alone.
        icDAO.updateInstanceGroupConfigTable(clusterConfig.getInstanceGroupConfigList());
    }

    @Override
    public ClusterConfiguration getClusterConfiguration() throws Exception {
        List<InstanceGroupConfiguration> groupConfigs = icDAO.getAllInstanceGroupConfigurations();

        // An empty table reads back as null rather than as an empty configuration.
        if (groupConfigs == null || groupConfigs.isEmpty()) {
            return null;
        }

        return ClusterConfiguration.newBuilder().addAllInstanceGroupConfig(groupConfigs).build();
    }

    @Override
    public void saveSignedPolicies(List<SignedPolicy> signedPolicies) throws Exception {
        // Null or empty input fails with IllegalArgumentException before the DAO is touched.
        if (signedPolicies == null || signedPolicies.isEmpty()) {
            throw new IllegalArgumentException("signedPolicies cannot be null or empty.");
        }
        icDAO.saveSignedPolicies(signedPolicies);
    }

    @Override
    public List<SignedPolicy> getSignedPolicies() throws Exception {
        List<SignedPolicy> signedPolicies = icDAO.getAllSignedPolicies();
        // An empty list from the DAO is returned as null, the same "absent" value the other
        // getters use.
        return signedPolicies.isEmpty() ? null : signedPolicies;
    }

    @Override
    public void saveApplicationsAttempt(ApplicationsAttempt applicationsAttempt) throws Exception {
        Preconditions.checkNotNull(applicationsAttempt, "applicationsAttempt cannot be null.");
        saveToLocalDatabase(APPLICATIONS_ATTEMPT, buildId(APPLICATIONS_ATTEMPT), applicationsAttempt.toBytes());
    }

    @Override
    public ApplicationsAttempt getApplicationsAttempt() throws Exception {
        byte[] data = icDAO.getLocalStateStoreValue(buildId(APPLICATIONS_ATTEMPT));

        if (!StateStoreUtils.isNullOrEmpty(data)) {
            return ApplicationsAttempt.newInstance(data);
        }

        return null;
    }

    private String getCounterId(String name) {
        // Counter ids nest the name under the counts prefix: getCounterId("tasks") gives
        // "StateStore-Counts-tasks", while its watcher is looked up under plain "tasks".
        return buildId(COUNTS) + "-" + name;
    }

    @Override
    public long increaseCount(String name) throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "name cannot be null or empty.");

        long count;

        // counterLock is one static lock for every counter name, so increments of unrelated
        // counters also serialize. Example: stored 2 returns 3, missing returns 1.
        synchronized (counterLock) {
            count = getCount(name) + 1;
            // The watcher key is the bare counter name, the same key saveData and saveBytes use,
            // so one watcher for a name fires on writes of either kind.
            saveToLocalDatabase(name, getCounterId(name), StateStoreUtils.toBytes(count));
        }

        return count;
    }

    @Override
    public long decreaseCount(String name) throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "name cannot be null or empty.");

        long count;

        synchronized (counterLock) {
            count = getCount(name) - 1;
            // At 0 the next value would be -1, so the exception is thrown before saving and the
            // stored count stays 0.
            if (count < 0) {
                throw new RuntimeException("Unable to decrement to a negative value for key " + name);
            }

            saveToLocalDatabase(name, getCounterId(name), StateStoreUtils.toBytes(count));
        }

        return count;
    }

    @Override
    public long getCount(String name) throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "name cannot be null or empty.");

        byte[] data = icDAO.getLocalStateStoreValue(getCounterId(name));

        if (!StateStoreUtils.isNullOrEmpty(data)) {
            return StateStoreUtils.fromBytes(data);
        }

        return 0;
    }

    @Override
    public void setCount(String name, long count) throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "name cannot be null or empty.");

        // Taking the lock keeps an overwrite from interleaving with a concurrent increase or
        // decrease, which would otherwise save a value computed from the old count.
        synchronized (counterLock) {
            saveToLocalDatabase(name, getCounterId(name), StateStoreUtils.toBytes(count));
        }
    }

    private String getDataId(String name) {
        // Data ids live under "StateStore-Data-"; saveData, saveBytes and the step-runner methods
        // share this space, so a string and a byte blob with the same name overwrite each other.
        return buildId(DATA) + "-" + name;
    }

    @Override
    public void saveData(String name, String value) throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "name cannot be null or empty.");
        // Blank strings, including whitespace-only ones, fail with IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(value), "value cannot be null or empty.");
        saveToLocalDatabase(name, getDataId(name), value.getBytes(StateStoreUtils.UTF_8));
    }

    @Override
    public String getData(String name) throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "name cannot be null or empty.");

        byte[] data = icDAO.getLocalStateStoreValue(getDataId(name));

        if (!StateStoreUtils.isNullOrEmpty(data)) {
            return new String(data, StateStoreUtils.UTF_8);
        }

        return null;
    }

    @Override
    public void saveBytes(String key, byte[] bytes) throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key cannot be null or empty.");
        saveToLocalDatabase(key, getDataId(key), bytes);
    }

    @Override
    public byte[] getBytes(String key) throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key cannot be null or empty.");
        // Returns the DAO result directly, without the null-for-empty mapping the other getters
        // apply.
        return icDAO.getLocalStateStoreValue(getDataId(key));
    }

    @Override
    public void saveApplicationsActionForMaster(ApplicationsAction applicationsAction) throws Exception {
        Preconditions.checkNotNull(applicationsAction, "applicationsAction cannot be null.");
        saveToLocalDatabase(APPLICATIONS_ACTION_FOR_MASTER,
                            buildId(APPLICATIONS_ACTION_FOR_MASTER),
                            applicationsAction.toBytes());
    }

    @Override
    public ApplicationsAction getApplicationsActionForMaster() throws Exception {
        byte[] data = icDAO.getLocalStateStoreValue(buildId(APPLICATIONS_ACTION_FOR_MASTER));

        if (!StateStoreUtils.isNullOrEmpty(data)) {
            return ApplicationsAction.newInstance(data);
        }

        return null;
    }

    @Override
    public void saveApplicationsActionForSlave(ApplicationsAction applicationsAction) throws Exception {
        Preconditions.checkNotNull(applicationsAction, "applicationsAction cannot be null.");
        saveToLocalDatabase(APPLICATIONS_ACTION_FOR_SLAVE,
                            buildId(APPLICATIONS_ACTION_FOR_SLAVE),
                            applicationsAction.toBytes());
    }

    @Override
    public ApplicationsAction getApplicationsActionForSlave() throws Exception {
        byte[] data = icDAO.getLocalStateStoreValue(buildId(APPLICATIONS_ACTION_FOR_SLAVE));

        if (!StateStoreUtils.isNullOrEmpty(data)) {
            return ApplicationsAction.newInstance(data);
        }

        return null;
    }

    @Override
    public void saveApplicationsEvent(ApplicationsEvent applicationsEvent) throws Exception {
        Preconditions.checkNotNull(applicationsEvent, "ApplicationsEvent cannot be null");

        // The app-level event is converted to the record type, which supplies the byte encoding;
        // getApplicationsEvent reverses both steps.
        aws157.instancecontroller.common.record.ApplicationsEvent record =
            aws157.instancecontroller.common.record.ApplicationsEvent.toRecord(applicationsEvent);
        saveToLocalDatabase(APPLICATIONS_EVENT, buildId(APPLICATIONS_EVENT), record.toBytes());
    }

    @Override
    public ApplicationsEvent getApplicationsEvent() throws Exception {
        byte[] data = icDAO.getLocalStateStoreValue(buildId(APPLICATIONS_EVENT));

        if (!StateStoreUtils.isNullOrEmpty(data)) {
            aws157.instancecontroller.common.record.ApplicationsEvent record =
                aws157.instancecontroller.common.record.ApplicationsEvent.newInstance(data);
            return aws157.instancecontroller.common.record.ApplicationsEvent.fromRecord(record);
        }

        return null;
    }

    @Override
    public boolean isShutdownEnabled() throws Exception {
        // The flag is an ordinary counter, so any nonzero value, including one left by
        // increaseCount on the same name, reads as enabled.
        long count = getCount(SHUTDOWN_FLAG);
        return count != 0;
    }

    @Override
    public void enableShutdown() throws Exception {
        // Stores 1 under the counter id for SHUTDOWN_FLAG and notifies a watcher registered under
        // that name.
        setCount(SHUTDOWN_FLAG, 1);
    }

    @Override
    public StepRunnerMetadata getStepRunnerMetadata() throws Exception {
        StepRunnerMetadata stepRunnerMetadata = null;
        // Read through getBytes, so the DAO id is "StateStore-Data-StepRunnerMetadata"; the
        // protobuf bytes are merged into a fresh builder.
        byte [] data = getBytes("StepRunnerMetadata");
        if (data != null && data.length > 0) {
          stepRunnerMetadata = StepRunnerMetadata.newBuilder().mergeFrom(data).build();
        }
        return stepRunnerMetadata;
    }

    @Override
    public StepsRunningState getStepsRunningState() throws Exception {
        StepsRunningState stepsRunningState = null;
        byte [] data = getBytes("StepsRunningState");
        if (data != null && data.length > 0) {
          stepsRunningState = StepsRunningState.newBuilder().mergeFrom(data).build();
        }
        return stepsRunningState;
    }

    @Override
    public void setStepRunnerMetadata(StepRunnerMetadata data) throws Exception {
        // Serialized protobuf bytes go through saveBytes, so a watcher for them must be registered
        // under the plain key "StepRunnerMetadata".
        saveBytes("StepRunnerMetadata", data.toByteArray());
    }

    @Override
    public void setStepsRunningState(StepsRunningState state) throws Exception {
        saveBytes("StepsRunningState", state.toByteArray());
    }

    @Override
    public void setLeader(Instance leader) throws Exception {
        Preconditions.checkNotNull(leader, "Leader instance cannot be null.");
        saveToLocalDatabase(LEADER, buildId(LEADER), leader.toBytes());
    }

    @Override
    public Instance getLeader() throws Exception {
        byte[] data = icDAO.getLocalStateStoreValue(buildId(LEADER));

        if (!StateStoreUtils.isNullOrEmpty(data)) {
            return Instance.newInstance(data);
        }

        return null;
    }

    @Override
    public void registerCandidateSetCallback(CandidateSetCallback callback) {
        // Do Nothing
    }

    @Override
    public void unregisterCandidateSetCallback() {
        // Do Nothing
    }

    @Override
    public void saveInstanceAttempt(InstanceAttempt attempt) throws Exception {
        // Replaces the in-memory attempt only; there is no DAO write and no watcher is notified.
        instanceAttempt = attempt;
    }

    @Override
    public InstanceAttempt getInstanceAttempt() throws Exception {
        return instanceAttempt;
    }

    @Override
    public List<InstanceAttempt> getCandidateInstanceAttempts() throws Exception {
        // Builds a new list from the single attempt held in memory; no other candidates are
        // tracked.
        return Lists.newArrayList(instanceAttempt);
    }
}
