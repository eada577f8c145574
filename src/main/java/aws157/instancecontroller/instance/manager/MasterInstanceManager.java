/*
 * Runs the lifecycle of a master instance and answers the master RPC calls. handle() takes each
 * InstanceManagerEvent under a write lock, sends it to a process method, and then pushes this
 * node's master record to the coordinator. The long steps run as callables on the executor: peer
 * discovery and ZooKeeper setup, registration, bootstrap actions, recovery and provisioning. Each
 * one moves the lifecycle on by dispatching the next instance event, such as join, joined,
 * bootstrap, bootstrapped or recovered. Candidates, the original cluster configuration and the
 * topology arrive through updateCandidatesAndConfiguration, which saves them in the local database
 * and in volatile fields that the background callables poll. The RPC answers for signed policies,
 * steps, master records, applications state and shutdown use the state store or coordinator when
 * it is ready and fall back to the local database.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.InstanceControllerProtos.CandidateList;
import aws157.instancecontroller.InstanceControllerProtos.CandidateRecord;
import aws157.instancecontroller.InstanceControllerProtos.ClusterConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.ClusterMetrics;
import aws157.instancecontroller.InstanceControllerProtos.ClusterMetricsRecord;
import aws157.instancecontroller.InstanceControllerProtos.DebuggingSignedPolicy;
import aws157.instancecontroller.InstanceControllerProtos.InstanceGroupConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.InstanceStatusMessage.InstanceErrorCode;
import aws157.instancecontroller.InstanceControllerProtos.InstanceStatusMessage.InstanceStatusMessageSource;
import aws157.instancecontroller.InstanceControllerProtos.InstanceTerminationNotice;
import aws157.instancecontroller.InstanceControllerProtos.LocalStartupFailReason;
import aws157.instancecontroller.InstanceControllerProtos.LocalStartupState;
import aws157.instancecontroller.InstanceControllerProtos.MasterInstanceRecord;
import aws157.instancecontroller.InstanceControllerProtos.MonitorMetric;
import aws157.instancecontroller.InstanceControllerProtos.MonitorReaction;
import aws157.instancecontroller.InstanceControllerProtos.NodeProvisionCheckinRecord;
import aws157.instancecontroller.InstanceControllerProtos.RemoteInstanceRecord;
import aws157.instancecontroller.InstanceControllerProtos.SignedPolicy;
import aws157.instancecontroller.InstanceControllerProtos.SlaveRecord;
import aws157.instancecontroller.InstanceControllerProtos.Step;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord;
import aws157.instancecontroller.InstanceControllerProtos.StepRunnerMetadata;
import aws157.instancecontroller.InstanceControllerProtos.Topology;
import aws157.instancecontroller.InstanceControllerProtos.TopologyNodeBinding;
import aws157.instancecontroller.app.ApplicationsActionFinishedEvent;
import aws157.instancecontroller.app.ApplicationsActionStartedEvent;
import aws157.instancecontroller.app.action.DefaultApplicationsActionManager;
import aws157.instancecontroller.app.client.ApplicationsClientUpdateConfigEvent;
import aws157.instancecontroller.app.manager.ApplicationsManagerPassAppsConfigEvent;
import aws157.instancecontroller.collector.MetricConnector;
import aws157.instancecontroller.collector.MetricRecord;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.ApplicationsAttempt;
import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.ApplicationsState;
import aws157.instancecontroller.common.record.Candidate;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceState;
import aws157.instancecontroller.config.ClusterConfigurationUpdateHandler;
import aws157.instancecontroller.coordinator.Coordinator;
import aws157.instancecontroller.coordinator.HAState;
import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.distribution.DistributionManager;
import aws157.instancecontroller.distribution.DistributionUtils;
import aws157.instancecontroller.event.Dispatcher;
import aws157.instancecontroller.instance.InstanceBootstrapEvent;
import aws157.instancecontroller.instance.InstanceBootstrappedEvent;
import aws157.instancecontroller.instance.InstanceImpl;
import aws157.instancecontroller.instance.InstanceInitializeEvent;
import aws157.instancecontroller.instance.InstanceJoinEvent;
import aws157.instancecontroller.instance.InstanceJoinedEvent;
import aws157.instancecontroller.instance.InstanceRebootedEvent;
import aws157.instancecontroller.instance.InstanceRecoveredEvent;
import aws157.instancecontroller.instance.PeerManagerService;
import aws157.instancecontroller.instance.manager.InstanceConfiguratorTaskRunner.Action;
import aws157.instancecontroller.master.RpcContext;
import aws157.instancecontroller.metrics.MetricsApplicationsFailedEvent;
import aws157.instancecontroller.metrics.MetricsApplicationsReadyEvent;
import aws157.instancecontroller.metrics.MetricsInstanceInitEvent;
import aws157.instancecontroller.metrics.MetricsInstanceProvisionedEvent;
import aws157.instancecontroller.metrics.MetricsInstanceReadyEvent;
import aws157.instancecontroller.metrics.MetricsInstanceReprovisionFailedEvent;
import aws157.instancecontroller.metrics.MetricsInstanceReprovisionedEvent;
import aws157.instancecontroller.quorum.ZookeeperManagerService;
import aws157.instancecontroller.server.ClusterStatusService;
import aws157.instancecontroller.server.InstanceControllerClusterShutdownEvent;
import aws157.instancecontroller.statestore.AbstractStateStoreWatcher;
import aws157.instancecontroller.statestore.StateStore;
import aws157.instancecontroller.statestore.StateStoreUtils;
import aws157.instancecontroller.stepsv2.StepsExecutorService;
import aws157.instancecontroller.util.InstanceStatusMessageFactory;
import aws157.instancecontroller.util.InstanceStatusMessageFactory.InstanceStatusMessageInfo;
import aws157.instancecontroller.util.userdata.UserDataProvider;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MasterInstanceManager extends BaseInstanceManager implements MasterRpcHandler {
    private static Logger log = LoggerFactory.getLogger(MasterInstanceManager.class);
    /**
     * Poll intervals in milliseconds for the background loops. They cover peer discovery and
     * ZooKeeper readiness, waiting for candidates and configuration during bootstrap, waiting for
     * the state store and coordinator before registration, and the waits during recovery.
     */
    private static final long QUORUM_FORMATION_CHECK_INTERVAL_MS = 500;
    private static final long CONF_CHECK_INTERVAL_MS = 500;
    private static final long DEPENDENT_SERVICES_READY_WAIT_INTERVAL_MS = 500;
    private static final long RECOVER_INSTANCE_CHECK_INTERVAL_MS = 500;

    private PeerManagerService peerManagerService;
    private ZookeeperManagerService zookeeperManagerService;
    private ClusterStatusService clusterStatusService;
    private StepsExecutorService stepsExecutorService;
    /**
     * These three fields are volatile because updateCandidatesAndConfiguration writes them on an
     * RPC thread while the bootstrap and recovery callables poll them on the executor. Recovery
     * also writes them from the executor. Each stays null until the values are first received or
     * restored from the local database.
     */
    private volatile ClusterConfiguration originalClusterConfiguration = null;
    private volatile List<Instance> candidates = null;
    private volatile Topology originalTopology = null;
    private final StateStore stateStore;
    private final Coordinator coordinator;
    /**
     * Registered only in processRegisteredInstanceEvent, after this node has written its master
     * record to the coordinator. From then on a shutdown flag in the state store becomes a call to
     * shutdown().
     */
    private final ShutdownFlagWatcher shutdownFlagWatcher;
    /**
     * The instance states in which a candidate update is forwarded to the applications manager
     * instead of starting initialization. Fixed at construction from
     * InstanceState.getValidStatesForProvision().
     */
    private final Set<InstanceState> validInstanceStates;
    /**
     * Serves slave requests for applications configuration. It is added as a child service, so it
     * starts and stops with this manager.
     */
    private final DefaultApplicationsActionManager defaultApplicationsActionManager;

    /**
     * Takes the state store and coordinator from the context. The peer manager and ZooKeeper
     * services are not constructor arguments and arrive later through the setters below.
     */
    public MasterInstanceManager(Context context,
                                 InstanceImpl instanceImpl,
                                 DistributionManager distributionManager,
                                 BootstrapActionBatchRunner bootstrapActionBatchRunner,
                                 InstanceControllerDAO instanceControllerDao,
                                 ClusterStatusService clusterStatusService,
                                 StepsExecutorService stepsExecutorService,
                                 Dispatcher dispatcher) {
        super("MasterInstanceManager", context, instanceImpl, distributionManager,
              bootstrapActionBatchRunner, instanceControllerDao, dispatcher);
        this.clusterStatusService = clusterStatusService;
        this.stateStore = context.getStateStore();
        this.coordinator = context.getCoordinator();
        this.shutdownFlagWatcher = new ShutdownFlagWatcher();
        this.stepsExecutorService = stepsExecutorService;
        this.validInstanceStates = InstanceState.getValidStatesForProvision();
        this.defaultApplicationsActionManager = new DefaultApplicationsActionManager(context, this, dispatcher);
        addService(this.defaultApplicationsActionManager);
    }

    /**
     * The multi-master event paths use these services without null checks, so both setters must
     * run before those events arrive. updateCandidatesAndConfiguration works when the ZooKeeper
     * service is still unset.
     */
    public void setPeerManagerService(PeerManagerService peerManagerService) {
        this.peerManagerService = peerManagerService;
    }

    public void setZookeeperManagerService(ZookeeperManagerService zookeeperManagerService) {
        this.zookeeperManagerService = zookeeperManagerService;
    }


    /**
     * These package-private setters replace the fields directly and skip persistence and event
     * dispatch.
     */
    void setCandidates(List<Instance> candidates) {
        this.candidates = candidates;
    }

    void setOriginalClusterConfiguration(ClusterConfiguration originalClusterConfiguration) {
        this.originalClusterConfiguration = originalClusterConfiguration;
    }

    /**
     * A state other than INIT at start means this instance progressed before a restart, so a
     * rebooted event carrying the booting state is dispatched. A fresh instance instead starts
     * initialization when its first candidate list arrives.
     */
    @Override
    protected void serviceStart() throws Exception {
        super.serviceStart();
        log.info("InstanceManager started");
        if (this.getState() != InstanceState.INIT) {
            dispatcher.getEventHandler().handle(new InstanceRebootedEvent(instanceImpl.getBootingState()));
        }
    }

    /**
     * shutdownNow interrupts running callables, so the polling loops that sleep through
     * TimeUnit.sleep are woken with InterruptedException. The guard skips the call when the
     * executor is already shut down or terminated.
     */
    @Override
    protected void serviceStop() throws Exception {
        super.serviceStop();
        if (!executor.isShutdown() && !executor.isTerminated()) {
            executor.shutdownNow();
        }
        log.info("InstanceManager stopped");
    }

    /**
     * Set by firstTimeProvision when a finished run reported success, and by the provisioned and
     * reprovisioned handlers.
     */
    @Override
    public boolean isInstanceConfigured() {
        return instanceConfigured;
    }

    /**
     * Reads the local startup state from the local database on every call. Only COMPLETED counts
     * as running, so STARTING and FAILED both return false.
     */
    @Override
    public boolean isApplicationsRunning() {
        return (dao.fetchLocalInstanceState().getCir().getLocalStartupState() ==
                LocalStartupState.COMPLETED);
    }

    /**
     * getState and getInstanceState both read instanceImpl's state;
     * updateCandidatesAndConfiguration branches on it.
     */
    @Override
    public InstanceState getState() {
        return instanceImpl.getState();
    }

    @Override
    public Instance getInstance() {
        return instanceImpl.getInstance();
    }

    /**
     * Null or empty input is ignored. The local database is always written first. The state store
     * copy is best effort: if it fails or is not ready, that is only logged, so callers never get
     * an exception from the state store.
     */
    @Override
    public void setSignedPolicies(List<SignedPolicy> signedPolicies) {
        if (signedPolicies == null || signedPolicies.isEmpty()) {
            log.info("No signedpolicies to save");
            return;
        }
        dao.saveSignedPolicies(signedPolicies);
        if (stateStore.isReady()) {
            try {
                stateStore.saveSignedPolicies(signedPolicies);
            } catch (Exception e) {
                log.error("Failed to save signed policies into state store: {}", e.getMessage());
            }
        } else {
            log.error("Statestore is not ready, signed policies saved in local db only");
        }
    }

    /**
     * The state store is the preferred source. The local database is used when the store is not
     * ready, throws, or returns null or an empty list. For example, a ready store that holds no
     * policies still yields the locally saved ones.
     */
    @Override
    public List<SignedPolicy> getSignedPolicies() {
        List<SignedPolicy> result = Collections.emptyList();
        if (stateStore.isReady()) {
            try {
                result = stateStore.getSignedPolicies();
            } catch (Exception e) {
                log.error("Failed to read signed policies from statestore: {}", e.getMessage());
            }
        } else {
            log.error("Statestore is not ready");
        }
        //fall back to local db
        if (result == null || result.isEmpty()) {
            log.info("reading signed policies from local db");
            result = dao.getAllSignedPolicies();
        }
        return result;
    }

    /**
     * Debugging policies are kept only in the local database; null or empty lists are not saved.
     */
    @Override
    public void setDebuggingSignedPolicies(List<DebuggingSignedPolicy> debuggingSignedPolicies) {
        if (debuggingSignedPolicies == null || debuggingSignedPolicies.isEmpty()) {
            log.info("No debugging signed policies to save");
            return;
        }

        dao.saveDebuggingSignedPolicies(debuggingSignedPolicies);
    }

    @Override
    public List<DebuggingSignedPolicy> getDebuggingSignedPolicies() {

        List<DebuggingSignedPolicy> result = Collections.emptyList();
        log.info("reading debugging signed policies from local db");
        result = dao.getAllDebuggingSignedPolicies();

        return result;
    }

    /**
     * Synchronized, so two RPC updates cannot interleave their writes to the fields and the
     * database. A list is accepted only when its size equals numCandidates from the extra instance
     * data. For example, with three expected masters a two-entry list is logged and dropped, and
     * no state changes.
     */
    @Override
    public synchronized void updateCandidatesAndConfiguration(List<CandidateRecord> candidates,
                                                 ClusterConfiguration clusterConfiguration,
                                                 Topology topology,
                                                 List<TopologyNodeBinding> bindings) {
        if (candidates == null || candidates.isEmpty()) {
            log.error("candidates is null or empty");
            return;
        }
        if (candidates.size() != getContext().getExtraInstanceData().numCandidates) {
            log.warn("Invalid candidate size {}, expected: {}", candidates.size(),
                getContext().getExtraInstanceData().numCandidates);
            return;
        }

        // Each candidate is built in two parallel forms: an Instance kept in memory and an
        // Instance proto saved as a CandidateList. Both take the role of this local instance from
        // the extra instance data, not the record's own role.
        List<Instance> instances = new ArrayList<Instance>();
        List<InstanceControllerProtos.Instance> instancesProto = new ArrayList<>();
        // Maps instance id to topology node id. A null bindings list leaves the map empty, so
        // every candidate gets a null node id.
        Map<String, String> topologyNodeBindingsMap = new HashMap<>();
        if (bindings != null) {
            for (TopologyNodeBinding topologyNodebinding : bindings) {
                topologyNodeBindingsMap.put(topologyNodebinding.getInstanceId(),
                        topologyNodebinding.getNodeId());
            }
        }

        for (CandidateRecord candidate : candidates) {
            String nodeId = topologyNodeBindingsMap.get(candidate.getInstanceId());
            instances.add(Instance.newInstance(candidate.getInstanceId(),
                candidate.getId(),
                nodeId,
                candidate.getPrivateDns(),
                candidate.getPrivateIp(),
                getContext().getExtraInstanceData().instanceRole));
            InstanceControllerProtos.Instance.Builder instanceProtoBuilder =
                InstanceControllerProtos.Instance.newBuilder();
            instanceProtoBuilder.setInstanceId(candidate.getInstanceId());
            instanceProtoBuilder.setId(candidate.getId());
            // An unbound candidate leaves the node id unset in the proto, because protobuf builder
            // setters reject null.
            if (nodeId != null) {
                instanceProtoBuilder.setNodeId(nodeId);
            }
            instanceProtoBuilder.setPrivateDnsName(candidate.getPrivateDns());
            instanceProtoBuilder.setPrivateIp(candidate.getPrivateIp());
            instanceProtoBuilder.setRole(getContext().getExtraInstanceData().instanceRole);
            instancesProto.add(instanceProtoBuilder.build());
        }

        // Saved under the keys that processRecoverInstanceEvent reads back after a reboot. The
        // candidate list is always written; the configuration and topology are written only when
        // present.
        dao.put("CandidateList",
            InstanceControllerProtos.CandidateList.newBuilder().addAllCandidates(instancesProto).build().toByteArray());
        if (clusterConfiguration != null) {
            dao.put("OriginalClusterConfiguration",
                clusterConfiguration.toByteArray());
            // The configuration is also stored in the context through
            // ClusterConfigurationUpdateHandler, and the topology is handed to the distribution
            // manager to infer application components.
            ClusterConfigurationUpdateHandler.saveClusterConfigurationToContext(getContext(),
                    clusterConfiguration);
        }
        if (topology != null) {
            dao.put("OriginalTopology", topology.toByteArray());
            distributionManager.inferApplicationComponentsFromTopology(topology);
        }

        // The fields are replaced even when the configuration or topology argument is null. A null
        // argument therefore clears the value held in memory while the database keeps the older
        // copy, and the bootstrap callable keeps waiting while originalClusterConfiguration is
        // null.
        this.candidates = instances;
        this.originalClusterConfiguration = clusterConfiguration;
        this.originalTopology = topology;

        // Candidate records keep each record's own role, unlike the Instance objects above. They
        // feed the id check, the initialization event, the liveness check and ZooKeeper.
        List<Candidate> candidateList = new ArrayList<Candidate>();
        for (CandidateRecord record : candidates) {
            candidateList.add(Candidate.newInstance(record.getId(),
                        record.getPrivateDns(),
                        record.getPrivateIp(),
                        record.getInstanceId(),
                        record.getRole()));
        }
        // Runs before any event is dispatched, so the events raised below see this instance's
        // corrected id.
        checkMyCandidateId(candidateList, instanceImpl);
        // In INIT the first accepted list starts initialization. In provisioning states the new
        // configuration goes to the applications manager only when the coordinator's active set
        // matches the candidates. In any other state the update is only logged, although it has
        // already been saved and stored in the fields.
        if (getInstanceState() == InstanceState.INIT) {
            InstanceInitializeEvent initializeEvent = new InstanceInitializeEvent(candidateList);
            dispatcher.getEventHandler().handle(initializeEvent);
        } else if (shouldPassAppsConfig()) {
            // check whether all candidates are alive to avoid passing invalid change
            if (isAllCandidatesAlive(candidateList)) {
                log.debug("Passing candidate and configuration to ApplicationsManager due to instance state {}", getInstanceState());
                dispatcher.getEventHandler().handle(new ApplicationsManagerPassAppsConfigEvent(this.originalClusterConfiguration, this.originalTopology, instances));
            } else {
                log.info("Skipped candidates and configuration update because not all candidates are alive");
            }
        } else {
            log.info("Skipped candidate and configuration update due to instance state {}", getInstanceState());
        }

        // ZooKeeper's candidate view is updated whichever state branch ran, as long as the service
        // has been set.
        if (zookeeperManagerService != null) {
            zookeeperManagerService.updateCandidates(candidateList);
        }
    }

    /**
     * Finds this instance among the candidates by instance id and takes that candidate's id when
     * the two ids differ. If no candidate has this instance id, the id is left unchanged.
     */
    void checkMyCandidateId(List<Candidate> candidateList, InstanceImpl myself) {
        // Update my id if the candidate with my instance id carries a different id
        for (Candidate candidate : candidateList) {
            if (myself.getInstance().getInstanceId().equals(candidate.getInstanceId())
                    && (myself.getInstance().getId() != candidate.getId())) {
                log.debug("Setting my instance id to {}", candidate.getId());
                myself.getInstance().setId(candidate.getId());
            }
        }
    }

    //Check if the current manager should pass candidates info and cluster conf to appsManager
    boolean shouldPassAppsConfig() {
        return validInstanceStates.contains(getInstanceState());
    }

    // Check whether all candidates are alive by verifying number of alive instance records
    // reported by coordinator.
    boolean isAllCandidatesAlive(List<Candidate> candidateList) {
        // A coordinator error counts as not alive. The active list must have exactly as many
        // entries as the candidates, and every active instance id must be a candidate. For
        // example, with candidates a,b,c, active a,b,c passes, active a,b fails on size and active
        // a,b,d fails on d.
        List<Instance> activeInstances = null;
        try {
            activeInstances = coordinator.getActiveInstances();
        } catch (Exception e) {
            log.error("Failed to get active instances from coordinator", e);
            return false;
        }
        if (activeInstances != null && activeInstances.size() == candidateList.size()) {
            Set<String> candidateSet = Sets.newHashSet();
            for (Candidate candidate : candidateList) {
                candidateSet.add(candidate.getInstanceId());
            }
            for (Instance instance : activeInstances) {
                if (!candidateSet.contains(instance.getInstanceId())) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the field itself, which is null until candidates arrive or are restored.
     */
    @Override
    public List<Instance> getCandidates() {
        return candidates;
    }

    @Override
    public void addSteps(List<Step> steps) {
        dao.addSteps(steps);
    }

    /**
     * Returns null when the state store is not ready, so callers must handle a missing value
     * during startup.
     */
    @Override
    public StepRunnerMetadata getStepRunnerMetadata() throws Exception {
        if (stateStore.isReady()) {
            return stateStore.getStepRunnerMetadata();
        }
        return null;
    }

    /**
     * Writes to the state store without a readiness check; any exception from the store reaches
     * the caller.
     */
    @Override
    public void saveDebuggingFlag(boolean isDebuggingEnabled) throws Exception {
        log.info("Saving debugging flag as {}", isDebuggingEnabled);
        stateStore.setIsDebuggingEnabled(isDebuggingEnabled);
    }

    /**
     * The marker is set on the steps executor service before the queue for that marker is read.
     */
    @Override
    public List<StepRecord> getStepQueue(String markerStepId) throws Exception {
        stepsExecutorService.setMarkerStepId(markerStepId);
        return stepsExecutorService.getStepsQueue(markerStepId);
    }

    @Override
    public List<SlaveRecord> getSlaveRecords() {
        return clusterStatusService.getSlaveRecords();
    }

    /**
     * With a ready coordinator, the records of all masters come from the coordinator. Otherwise
     * only this instance's record from the local database is returned, or an empty collection when
     * no local state exists.
     */
    @Override
    public Collection<MasterInstanceRecord> getMasterInstanceRecords() throws Exception {
        if (coordinator != null && coordinator.isReady()) {
            return coordinator.getMasterInstanceRecords();
        }
        Collection<MasterInstanceRecord> masterRecords = new ArrayList<>();
        MasterInstanceRecord masterRecord = getMasterInstanceRecordFromLocalDb();
        if (masterRecord != null) {
            masterRecords.add(masterRecord);
        }
        return masterRecords;
    }

    @Override
    public List<RemoteInstanceRecord> getRemoteInstanceRecords() {
        return clusterStatusService.getRemoteInstanceRecords();
    }

    /**
     * A slave's registration creates its remote state in the local database as STARTING.
     * updateSlaveInstanceRecords later overwrites its records with the common instance record the
     * slave reports.
     */
    @Override
    public void slaveRegistration(String instanceId, String privateDnsName, String privateIp) {
        dao.initializeRemoteInstanceState(instanceId,
                                          privateDnsName,
                                          privateIp,
                                          LocalStartupState.STARTING);
    }

    @Override
    public void updateSlaveInstanceRecords(String instanceId, String privateDnsName,
                                           String privateIp, InstanceControllerProtos.CommonInstanceRecord cir) {
        dao.updateSlaveInstanceRecords(instanceId, privateDnsName, privateIp, cir);
    }

    /**
     * Hands the slave's current configuration version to the applications action manager along
     * with its instance id.
     */
    @Override
    public ApplicationsConfiguration getApplicationsConfigurationForSlave(String instanceId, long currentVersion)
            throws Exception {
        return defaultApplicationsActionManager.getApplicationsConfigurationForSlave(instanceId,
                                                                                     currentVersion);
    }

    /**
     * These getters return null until a provision, reprovision or recovery has set
     * applicationsConfiguration.
     */
    @Override
    public ClusterConfiguration getClusterConfiguration() {
        return applicationsConfiguration == null ? null :
            applicationsConfiguration.getClusterConfiguration();
    }

    @Override
    public ApplicationsAllocation getApplicationsAllocation() {
        return applicationsConfiguration == null ? null :
            applicationsConfiguration.getApplicationsAllocation();

    }

    @Override
    public ApplicationsConfiguration getApplicationsConfiguration() {
        return applicationsConfiguration;
    }

    /**
     * Request the IC Master cluster shutdown
     * @throws Exception
     */
    @Override
    public void shutdown() throws Exception {
        // First the flag is set in the local db and the state is pushed to the coordinator. Then
        // the state-store flag watched by the other instance managers is set, unless it is set
        // already (its watcher calls this method too), and finally local shutdown is triggered.
        // If the state store is not ready, only the local steps run.
        dao.setDoShutDown();
        updateMasterLocalStateToCoordinator();
        if (stateStore != null && stateStore.isReady() && !stateStore.isShutdownEnabled()) {
            stateStore.enableShutdown();// shutdown the other instance managers
        }
        dispatcher.getEventHandler().handle(new InstanceControllerClusterShutdownEvent());
    }

    /**
     * False when no local state exists. Otherwise returns the flag that shutdown() sets through
     * dao.setDoShutDown().
     */
    @Override
    public boolean shouldDoShutDown() {
        LocalInstanceState localInstanceState = dao.fetchLocalInstanceState();
        return localInstanceState == null ? false : localInstanceState.getDoShutDown();
    }

    /**
     * False when no local state exists. Otherwise returns whether the common instance record says
     * the log pusher has shut down.
     */
    @Override
    public boolean getLogPusherDone() {
        LocalInstanceState localInstanceState = dao.fetchLocalInstanceState();
        return localInstanceState == null ? false :
            localInstanceState.getCir().getLogPusherHasShutDown();
    }

    /**
     * Every candidate's instance id must appear among the peers; extra peers are allowed. For
     * example, candidates a,b with peers a,b,c give true, and peers a,c give false.
     */
    static boolean allPeersDiscovered(List<Candidate> candidates, List<Instance> peerInstances) {
        if (candidates == null) {
            // single master? consider all peers discovered
            return true;
        }

        Set<String> peerInstanceIds = new HashSet<>();
        for (Instance i : peerInstances) {
            peerInstanceIds.add(i.getInstanceId());
        }
        for (Candidate candidate : candidates) {
            if (!peerInstanceIds.contains(candidate.getInstanceId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Seeds the peer manager's view, keyed by this node's instance id, with every candidate. Node
     * ids are left null because candidates carry none.
     */
    private void initializePeerManager(List<Candidate> candidates) {
        String myself = peerManagerService.getInstanceId();
        List<Instance> candidateInstances = new ArrayList();
        for (Candidate candidate : candidates) {
            candidateInstances.add(Instance.newInstance(candidate.getInstanceId(),
                        candidate.getId(),
                        null,
                        candidate.getPrivateDns(),
                        candidate.getPrivateIp(),
                        candidate.getRole()));
        }
        peerManagerService.updatePeerView(myself, candidateInstances);
    }

    /**
     * In multi-master mode the join waits on a background callable. In single-master mode the join
     * event is dispatched at once. The init metric is dispatched in both modes right away, before
     * any background wait finishes.
     */
    void processPrepareRegisterInstanceEvent(InstanceManagerPrepareRegisterInstanceEvent event) {
        if (getContext().isMultimasterEnabled()) {
            final List<Candidate> candidates = event.getCandidates();
            initializePeerManager(candidates);
            // start a thread to configure zookeeper and then send join event
            executor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws InterruptedException {
                    //wait until all peers have been discovered
                    while (!allPeersDiscovered(candidates, peerManagerService.getInstances())) {
                        TimeUnit.MILLISECONDS.sleep(QUORUM_FORMATION_CHECK_INTERVAL_MS);
                    }
                    log.info("All Peers have been discovered: {}", Joiner.on(",").join(Candidate.transform(candidates)));
                    // configureZk and the join dispatch are retried together, without limit, until
                    // both succeed. Each failure is logged with a running attempt count.
                    int count = 0;
                    while (true) {
                        try {

                            log.info("Start to configure zookeeper...");
                            zookeeperManagerService.configureZk(candidates);
                            log.info("Zookeeper is configured successfully, start to join...");
                            dispatcher.getEventHandler().handle(new InstanceJoinEvent());
                            break;
                        } catch (Exception e) {
                            log.error("Failed to initialize zookeeper: count={}", ++count, e);
                        }
                    }
                    return true;
                }
            });
        } else {
            dispatcher.getEventHandler().handle(new InstanceJoinEvent());
        }
        dispatcher.getEventHandler().handle(new MetricsInstanceInitEvent());
    }

    /**
     * Handle instance join event async. Start zookeeper manager and send join ack event once it is ready.
     * @param event
     */
    void processRegisterInstanceEvent(InstanceManagerRegisterInstanceEvent event) {
        // startZk runs on the event thread while the write lock is held. Only the readiness poll
        // moves to the executor, which then dispatches the joined event. Single-master mode
        // dispatches the joined event at once.
        if (getContext().isMultimasterEnabled()) {
            // start zookeeper server to form the quorum with peers
            zookeeperManagerService.startZk();
            // start a thread to check if zk server is running
            executor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws InterruptedException {
                    while (!zookeeperManagerService.isReady()) {
                        TimeUnit.MILLISECONDS.sleep(QUORUM_FORMATION_CHECK_INTERVAL_MS);
                    }
                    dispatcher.getEventHandler().handle(new InstanceJoinedEvent());
                    return true;
                }
            });
        } else {
            dispatcher.getEventHandler().handle(new InstanceJoinedEvent());
        }
    }

    /**
     * Handle zookeeper is ready event async with retry. Register to coordinator if succeeded.
     * @param event
     */
    void processRegisteredInstanceEvent(InstanceManagerRegisteredInstanceEvent event) throws Exception {
        // start a thread to wait for state store and coordinator, then register
        executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Both services must be ready, because the steps below write the master record to
                // the coordinator and register a state store watcher.
                while (!stateStore.isReady() || !coordinator.isReady()) {
                    log.info("Waiting for StateStore and Coordinator to be ready....");
                    TimeUnit.MILLISECONDS.sleep(DEPENDENT_SERVICES_READY_WAIT_INTERVAL_MS);
                }
                // single master: make sure this instance is the leader
                if (candidates.size() == 1) {
                    // With exactly one candidate this node must lead. If it cannot become leader,
                    // the callable ends with a RuntimeException and the registration steps below
                    // never run.
                    try {
                        Coordinator coordinator = getContext().getCoordinator();
                        if (coordinator.isReady() &&
                                coordinator.getHAState() != HAState.LEADER) {
                            coordinator.becomeLeader();
                        }
                    } catch (Exception e) {
                        log.error("Could not become a leader in single master clusters", e);
                        throw new RuntimeException("Could not become a leader in single master clusters", e);
                    }
                }

                // The coordinator write, the watcher registration and the ready and bootstrap
                // dispatches are retried together until all succeed. A failure in a later step
                // repeats the coordinator write and the watcher registration on the next attempt.
                int count = 0;
                while (true) {
                    try {
                        updateMasterLocalStateToCoordinator();
                        shutdownFlagWatcher.register();
                        dispatcher.getEventHandler().handle(new MetricsInstanceReadyEvent());
                        dispatcher.getEventHandler().handle(new InstanceBootstrapEvent());
                        break;
                    } catch (Exception e) {
                        log.error("Failed to register to coordinator: count={}", ++count, e);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Bootstrap actions run on the executor, outside the write lock, before the bootstrapped event
     * is sent. The callable then waits until an RPC update or recovery has supplied both
     * candidates and cluster configuration. The topology may still be null when the applications
     * manager receives them.
     */
    void processBootstrapInstanceEvent(InstanceManagerBootstrapInstanceEvent event) {
        executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runBootstrapActions();
                dispatcher.getEventHandler().handle(new InstanceBootstrappedEvent());
                log.info("Instance has been bootstrapped successfully.");

                // wait until the candidates and conf available
                while (candidates == null || candidates.isEmpty()
                            || originalClusterConfiguration == null) {
                    TimeUnit.MILLISECONDS.sleep(CONF_CHECK_INTERVAL_MS);
                }

                // trigger appsManger to process the candidates and applications configuration
                dispatcher.getEventHandler().handle(new ApplicationsManagerPassAppsConfigEvent(originalClusterConfiguration, originalTopology, candidates));
                return true;
            }
        });
    }

    /**
     * Bootstrap actions are marked completed in the local database before the version check, so
     * even a skipped event records that step. A configuration is applied only when it is newer:
     * with version 5 held, versions 4 and 5 are skipped and 6 proceeds. With none held, any
     * version proceeds.
     */
    void processProvisionInstanceEvent(InstanceManagerProvisionInstanceEvent event)
            throws ExecutionException, InterruptedException {
        dao.setLocalStartupStateBACompleted();
        ApplicationsConfiguration newApplicationConfiguration = event.getApplicationsConfiguration();
        if (applicationsConfiguration != null && newApplicationConfiguration != null
                && (newApplicationConfiguration.getVersion() <= applicationsConfiguration.getVersion())) {
            log.info("skip provision event for version {} because my own version is {}",
                     newApplicationConfiguration.getVersion(), applicationsConfiguration.getVersion());
            return;
        }
        // The new configuration is stored, sent to the applications client and saved before the
        // instance group lookup. It is therefore kept even when this instance's group has no
        // configuration and provisioning is skipped.
        if (newApplicationConfiguration != null) {
            applicationsConfiguration = newApplicationConfiguration;
            dispatcher.getEventHandler().handle(new ApplicationsClientUpdateConfigEvent(applicationsConfiguration));
            dao.updateInstanceGroupConfigTable(applicationsConfiguration.getClusterConfiguration().
                                               getInstanceGroupConfigList());
            InstanceGroupConfiguration igConfiguration = DistributionUtils
                .getInstanceGroupConfig(applicationsConfiguration.getClusterConfiguration()
                                        .getInstanceGroupConfigList(),
                                        getContext().getExtraInstanceData().instanceGroupId);
            dao.updateApplicationsConfiguration(applicationsConfiguration);
            if (igConfiguration == null) {
                // Instance group configuration could be missing in certain cluster configuration,
                // just skip this event if it's null.
                log.info("InstanceGroupConfiguration is null, skip event " + event.getType());
                return;
            }
            // The started event carries the version now being applied;
            // processProvisionedInstanceEvent later sends the matching finished event.
            dispatcher.getEventHandler().handle(
                    new ApplicationsActionStartedEvent(this.getName(),
                                                    instanceImpl.getInstance().getInstanceId(),
                                                    applicationsConfiguration.getVersion()));
            firstTimeProvision(igConfiguration);
        } else {
            log.warn("ClusterConfiguration and ApplicationsAllocation should not be empty");
        }
    }

    /**
     * Three cases. With no earlier run, a PROVISION runner is submitted. A run still in progress
     * is left alone. A finished run is inspected: it is resubmitted if it returned false, and the
     * instance is marked configured if it returned true. get() on a finished future does not block
     * but rethrows the task's failure as ExecutionException.
     */
    void firstTimeProvision(InstanceGroupConfiguration igConfiguration)
            throws ExecutionException, InterruptedException {
        if (provisioningResult == null) {
            log.info("First time to provision instance");
            InstanceConfiguratorTaskRunner runner =
                createInstanceConfiguratorTaskRunner(igConfiguration, Action.PROVISION);
            provisioningResult = executor.submit(runner);
        } else if (!provisioningResult.isDone()) {
            log.info("Instance provision is in progress, do nothing");
        } else {
            Boolean alreadyConfigured = provisioningResult.get();
            if (!alreadyConfigured) {
                // If the last run is not successful, run it again
                log.info("Last provision is not successful, retrying...");
                InstanceConfiguratorTaskRunner runner =
                    createInstanceConfiguratorTaskRunner(igConfiguration, Action.PROVISION);
                provisioningResult = executor.submit(runner);
            } else {
                instanceConfigured = true;
                log.info("Instance has already been provisioned successfully");
            }
        }
    }

    /**
     * Builds a runner for the given action, localizing both the allocation and the instance group
     * configuration to this context. applicationsConfiguration must already be set, because its
     * allocation and version are read here.
     */
    private InstanceConfiguratorTaskRunner createInstanceConfiguratorTaskRunner(
                    InstanceGroupConfiguration igConfiguration, Action action) {
        InstanceConfigurator instanceConfigurator = createInstanceConfigurator(getContext());
        log.info("Using InstanceConfigurator: " + instanceConfigurator.getClass().getName());
        ApplicationsAllocation localizedAllocation =
            applicationsConfigurationLocalizer.localizeApplicationsAllocation(getContext(),
                    applicationsConfiguration.getApplicationsAllocation());
        InstanceControllerProtos.InstanceGroupConfiguration localizedInstanceGroupConfiguration =
                applicationsConfigurationLocalizer
                        .localizeInstanceGroupConfiguration(getContext(), igConfiguration);
        InstanceConfiguratorTaskRunner runner =
                        new InstanceConfiguratorTaskRunner(instanceConfigurator, action,
                        applicationsConfiguration.getVersion(), localizedAllocation,
                        localizedInstanceGroupConfiguration);
        return runner;
    }

    /**
     * Records a successful check-in with an empty message and no failure reason, marks the
     * instance configured, and closes the started action using the current configuration version.
     */
    void processProvisionedInstanceEvent(InstanceManagerProvisionedInstanceEvent event) {
        dao.setNodeProvisionCheckinRecord(
                NodeProvisionCheckinRecord.Status.SUCCESSFUL, "",
                NodeProvisionCheckinRecord.FailureReason.NONE);
        instanceConfigured = true;
        dispatcher.getEventHandler().handle(
                new ApplicationsActionFinishedEvent(this.getName(),
                                                instanceImpl.getInstance().getInstanceId(),
                                                applicationsConfiguration.getVersion()));
        dispatcher.getEventHandler().handle(new MetricsInstanceProvisionedEvent());
    }

    /**
     * Unlike provisioning, there is no version comparison, and the instance group check comes
     * before any event. A missing group therefore leaves the new configuration saved but announced
     * to no one.
     */
    void processReprovisionInstanceEvent(InstanceManagerReprovisionInstanceEvent event)
            throws ExecutionException, InterruptedException {
        if (event.getApplicationsConfiguration() != null) {
            applicationsConfiguration = event.getApplicationsConfiguration();
            dao.updateApplicationsConfiguration(applicationsConfiguration);
            dao.updateInstanceGroupConfigTable(applicationsConfiguration.getClusterConfiguration()
                                               .getInstanceGroupConfigList());
            InstanceGroupConfiguration igConfiguration = DistributionUtils
                .getInstanceGroupConfig(applicationsConfiguration.getClusterConfiguration()
                                        .getInstanceGroupConfigList(),
                                        getContext().getExtraInstanceData().instanceGroupId);
            if (igConfiguration == null) {
                // Always need to check whether instance group configuration is null
                log.info("InstanceGroupConfiguration is null, skip event " + event.getType());
                return;
            }
            dispatcher.getEventHandler().handle(new ApplicationsClientUpdateConfigEvent(applicationsConfiguration));
            dispatcher.getEventHandler().handle(
                    new ApplicationsActionStartedEvent(this.getName(),
                                                    instanceImpl.getInstance().getInstanceId(),
                                                    applicationsConfiguration.getVersion()));
            // In case the previous provisioning has not been finished before starting applications,
            // need to check whether it is the first time to provision.
            if ( (!instanceConfigured) && (!isApplicationsRunning())) {
                firstTimeProvision(igConfiguration);
            } else {
                // A provisioning run still in progress is interrupted with cancel(true) before the
                // REPROVISION runner replaces provisioningResult.
                if (provisioningResult != null && !provisioningResult.isDone()) {
                    log.info("Cancelling previous provisioning...");
                    provisioningResult.cancel(true);
                }
                log.info("Instance has been provisioned, reprovisioning...");
                InstanceConfiguratorTaskRunner runner =
                    createInstanceConfiguratorTaskRunner(igConfiguration, Action.REPROVISION);
                provisioningResult = executor.submit(runner);
            }
        } else {
            log.warn("ClusterConfiguration and ApplicationsAllocation should not be empty");
        }
    }

    /**
     * Same bookkeeping as processProvisionedInstanceEvent; only the metric event differs.
     */
    void processReprovisionedInstanceEvent(InstanceManagerReprovisionedInstanceEvent event) {
        dao.setNodeProvisionCheckinRecord(
                NodeProvisionCheckinRecord.Status.SUCCESSFUL, "",
                NodeProvisionCheckinRecord.FailureReason.NONE);
        instanceConfigured = true;
        dispatcher.getEventHandler().handle(new ApplicationsActionFinishedEvent(this.getName(),
                                                                                instanceImpl.getInstance().getInstanceId(),
                                                                                applicationsConfiguration.getVersion()));
        dispatcher.getEventHandler().handle(new MetricsInstanceReprovisionedEvent());
    }

    /**
     * Only emits a metric. instanceConfigured and the check-in record keep their values.
     */
    void processReprovisionFailedEvent(InstanceManagerReprovisionFailedEvent event) {
        dispatcher.getEventHandler().handle(new MetricsInstanceReprovisionFailedEvent());
    }

    /**
     * The COMPLETED state and the ready metric are written only on the first transition, so a
     * repeated ready event changes nothing.
     */
    void processApplicationsReadyEvent(InstanceManagerApplicationsReadyEvent event) throws Exception {
        LocalStartupState startupState =
                dao.fetchLocalInstanceState().getCir().getLocalStartupState();
        if (startupState == null ||
                startupState != LocalStartupState.COMPLETED) {
            dao.setLocalStartupStateCompleted();
            dispatcher.getEventHandler().handle(new MetricsApplicationsReadyEvent());
        }
    }

    /**
     * Records a FAILED startup with the start-timeout code and the wait period, but only when the
     * state is not already FAILED. A second timeout, or a timeout after a failure, keeps the first
     * reason and emits no metric.
     */
    void processApplicationsTimeoutEvent(InstanceManagerApplicationsTimeoutEvent event) throws Exception {
        LocalStartupState startupState =
                dao.fetchLocalInstanceState().getCir().getLocalStartupState();
        if (startupState == null ||
                startupState != LocalStartupState.FAILED) {
            InstanceStatusMessageInfo messageInfo =
                    InstanceStatusMessageFactory.buildMessageStrings(
                            InstanceErrorCode.APPLICATION_TIMEOUT_START,
                            "Applications", "",
                            event.getStartWaitPeriod());
            dao.setLocalStartupStateFailed(LocalStartupFailReason.HADOOP_MASTER_PROCESS,
                                           InstanceStatusMessageFactory.createInstanceStatusMessage(
                                                   InstanceStatusMessageSource.CONFIGURE,
                                                   InstanceErrorCode.APPLICATION_TIMEOUT_START,
                                                   messageInfo));
            dispatcher.getEventHandler().handle(new MetricsApplicationsFailedEvent());
        }
    }

    /**
     * Same guard as the timeout path, but with the fail-start code and the event's failure reason.
     * Whichever of timeout or failure arrives first is the reason that is kept.
     */
    void processApplicationsFailedEvent(InstanceManagerApplicationsFailedEvent event) throws Exception {
        LocalStartupState startupState =
                dao.fetchLocalInstanceState().getCir().getLocalStartupState();
        if (startupState == null ||
                startupState != LocalStartupState.FAILED) {
            InstanceStatusMessageInfo messageInfo =
                    InstanceStatusMessageFactory.buildMessageStrings(
                            InstanceErrorCode.APPLICATION_FAIL_START,
                            "Applications", "",
                            event.getFailureReason());
            dao.setLocalStartupStateFailed(LocalStartupFailReason.HADOOP_MASTER_PROCESS,
                                           InstanceStatusMessageFactory.createInstanceStatusMessage(
                                                   InstanceStatusMessageSource.CONFIGURE,
                                                   InstanceErrorCode.APPLICATION_FAIL_START,
                                                   messageInfo));
            dispatcher.getEventHandler().handle(new MetricsApplicationsFailedEvent());
        }
    }

    /**
     * Recover the candidates, conf and other settings if needed.
     * @param event
     */
    void processRecoverInstanceEvent(InstanceManagerRecoverInstanceEvent event) throws Exception {
        // In multi-master mode recovery runs on the executor because it waits on ZooKeeper, the
        // state store and peer discovery. Single-master mode only reloads
        // applicationsConfiguration and reports recovery at once.
        if (getContext().isMultimasterEnabled()) {
            executor.submit(new Callable<Boolean>() {
                // Reads the CandidateList key that updateCandidatesAndConfiguration writes.
                // Returns null when the key is absent or holds no candidates, which keeps the wait
                // loop below polling.
                private List<Instance> restoreCandidatesFromDb() throws Exception {
                    byte[] data = dao.getLocalStateStoreValue(
                        "CandidateList");
                    if (data == null) {
                        return null;
                    }
                    CandidateList list = CandidateList.parseFrom(data);
                    if (list != null && list.getCandidatesList() != null &&
                            !list.getCandidatesList().isEmpty()) {
                        List<Instance> candidates = new ArrayList<>();
                        for (InstanceControllerProtos.Instance instanceProto:
                                list.getCandidatesList()) {
                            candidates.add(Instance.newInstance(instanceProto.
                                        getInstanceId(),
                                    instanceProto.getId(),
                                    instanceProto.getNodeId(),
                                    instanceProto.getPrivateDnsName(),
                                    instanceProto.getPrivateIp(),
                                    instanceProto.getRole()));
                        }
                        return candidates;
                    }
                    return null;
                }

                // Both restore helpers return null when their key was never written. Parse errors
                // propagate and end the callable.
                private ClusterConfiguration restoreOriginalClusterConfigurationFromDb()
                        throws Exception {
                    byte[] data = dao.get("OriginalClusterConfiguration");
                    if (data == null) {
                        return null;
                    }
                    return ClusterConfiguration.parseFrom(data);
                }

                private Topology restoreOriginalTopologyFromDb()
                        throws Exception {
                    byte[] data = dao.get("OriginalTopology");
                    if (data == null) {
                        return null;
                    }
                    return Topology.parseFrom(data);
                }

                @Override
                public Boolean call() throws Exception {
                    log.info("Recovering instance, trying to restore candidates and cluster conf");
                    // The restored values overwrite the fields, and the context and distribution
                    // manager receive them even when they are null. If either value is null, the
                    // wait below ends only after updateCandidatesAndConfiguration supplies it.
                    candidates = restoreCandidatesFromDb();
                    originalClusterConfiguration = restoreOriginalClusterConfigurationFromDb();
                    ClusterConfigurationUpdateHandler.saveClusterConfigurationToContext(getContext(),
                            originalClusterConfiguration);
                    originalTopology = restoreOriginalTopologyFromDb();
                    distributionManager.inferApplicationComponentsFromTopology(originalTopology);
                    // wait until the candidates and conf available
                    while (candidates == null || originalClusterConfiguration == null) {
                        TimeUnit.MILLISECONDS.sleep(RECOVER_INSTANCE_CHECK_INTERVAL_MS);
                    }

                    // build the candidate records
                    List<Candidate> candidateList = new ArrayList<Candidate>();
                    // Candidate records are rebuilt from whatever the field now holds: either the
                    // restored list or one delivered over RPC during the wait.
                    for (Instance i : candidates) {
                        candidateList.add(Candidate.newInstance(i.getId(), i.getPrivateDnsName(), i.getPrivateIp(),
                                    i.getInstanceId(), i.getRole()));
                    }

                    // reconfigure zookeeper
                    zookeeperManagerService.configureZk(candidateList);
                    // ZooKeeper is configured before it is started, the same order as the
                    // prepare-register and register steps.
                    zookeeperManagerService.startZk();

                    // Update the peer view with the restored candidates
                    initializePeerManager(candidateList);
                    log.info("Recovering instance, restarting zookeeper and initializing peer manager.");
                    // Wait until zookeeper and statestore are ready and all peers are discovered
                    while (!zookeeperManagerService.isReady() || !stateStore.isReady() ||
                            !allPeersDiscovered(candidateList, peerManagerService.getInstances())){
                        TimeUnit.MILLISECONDS.sleep(RECOVER_INSTANCE_CHECK_INTERVAL_MS);
                    }

                    // Reload applicationsConfiguration from the local db
                    applicationsConfiguration = dao.getApplicationsConfiguration();

                    // trigger the instance recover completed event
                    dispatcher.getEventHandler().handle(new
                            InstanceRecoveredEvent(event.getRebootedState(), applicationsConfiguration));

                    return true;
                }
            });

        } else {
            // Reload applicationsConfiguration from the local db
            applicationsConfiguration = dao.getApplicationsConfiguration();
            // The single-master path reports recovery synchronously on the event thread, with the
            // configuration read from the local database.
            dispatcher.getEventHandler().handle(new InstanceRecoveredEvent(event.getRebootedState(),
                    applicationsConfiguration));
        }
    }

    /**
     * Every event is handled under writeLock, so no two process methods run at the same time; the
     * callables they submit run later on the executor without the lock. After each event,
     * including unknown types, this node's master record is pushed to the coordinator. Any
     * exception is logged and swallowed, so a failing event skips that push and never reaches the
     * dispatcher.
     */
    @Override
    public void handle(InstanceManagerEvent event) {
        InstanceManagerEventType type = event.getType();
        log.info("Processing InstanceManagerEvent {}", event.getType());
        writeLock.lock();
        try {
            switch(type) {
                case PREPARE_REGISTER_INSTANCE:
                    processPrepareRegisterInstanceEvent((InstanceManagerPrepareRegisterInstanceEvent) event);
                    break;
                case REGISTER_INSTANCE:
                    processRegisterInstanceEvent((InstanceManagerRegisterInstanceEvent) event);
                    break;
                case REGISTERED_INSTANCE:
                    processRegisteredInstanceEvent((InstanceManagerRegisteredInstanceEvent) event);
                    break;
                case BOOTSTRAP_INSTANCE:
                    processBootstrapInstanceEvent((InstanceManagerBootstrapInstanceEvent) event);
                    break;
                case PROVISION_INSTANCE:
                    processProvisionInstanceEvent((InstanceManagerProvisionInstanceEvent) event);
                    break;
                case PROVISIONED_INSTANCE:
                    processProvisionedInstanceEvent((InstanceManagerProvisionedInstanceEvent) event);
                    break;
                case REPROVISION_INSTANCE:
                    processReprovisionInstanceEvent((InstanceManagerReprovisionInstanceEvent) event);
                    break;
                case REPROVISIONED_INSTANCE:
                    processReprovisionedInstanceEvent((InstanceManagerReprovisionedInstanceEvent) event);
                    break;
                case APPLICATIONS_READY:
                    processApplicationsReadyEvent((InstanceManagerApplicationsReadyEvent) event);
                    break;
                case APPLICATIONS_TIMEOUT:
                    processApplicationsTimeoutEvent((InstanceManagerApplicationsTimeoutEvent) event);
                    break;
                case APPLICATIONS_FAILED:
                    processApplicationsFailedEvent((InstanceManagerApplicationsFailedEvent) event);
                    break;
                case BOOTSTRAPACTION_FAILED:
                    processBootstrapActionFailedEvent((InstanceManagerBootstrapActionFailedEvent) event);
                    break;
                case RECOVER_INSTANCE:
                    processRecoverInstanceEvent((InstanceManagerRecoverInstanceEvent) event);
                    break;
                case PROVISION_COMPONENTS_FAILED:
                    processProvisionComponentsFailedEvent((InstanceManagerProvisionComponentsFailedEvent) event);
                    break;
                case REPROVISION_FAILED:
                    processReprovisionFailedEvent((InstanceManagerReprovisionFailedEvent) event);
                    break;
                default:
                    break;
            }
            // Update local state to coordinator
            updateMasterLocalStateToCoordinator();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void cleanupSteps(List<String> encryptedStepIds) throws Exception {
        stepsExecutorService.cleanupSteps(encryptedStepIds);
    }

    @Override
    public void cancelSteps(List<Step> cancelPendingSteps) throws Exception {
        stepsExecutorService.cancelSteps(cancelPendingSteps);
    }

    @Override
    public void updateSiteConfigs(Map<String, String> siteConfigs) {
    }

    /**
     * Returns at most one record, taken from the metric connector that RpcContext holds, for the
     * period after lastCheckpointTime. Returns null when there is no connector or the connector
     * has no record.
     */
    @Override
    public ClusterMetrics getMetrics(long lastCheckpointTime) {
        MetricConnector metricConnector = RpcContext.getMetricConnector();
        if (metricConnector != null) {
            MetricRecord metricRecord = metricConnector.getMetricRecord(lastCheckpointTime);
            if (metricRecord != null) {
                ClusterMetricsRecord clusterMetricsRecord = metricRecord.toProto();
                ClusterMetrics.Builder clusterMetricsBuilder = ClusterMetrics.newBuilder();
                clusterMetricsBuilder.addRecords(clusterMetricsRecord);
                clusterMetricsBuilder.setPendingQueueSize(1l);
                log.info("Added {} cw metrics with timestamp {} to GetStatusResponse. " +
                        "The timestamp for last successful cw metrics in the GetStatus request is {}",
                        clusterMetricsRecord.getMetricCount(),
                        clusterMetricsRecord.getTimestamp(), lastCheckpointTime);
                return clusterMetricsBuilder.build();
            }
        }
        return null;
    }

    @Override
    public List<MonitorMetric> getMonitorMetrics() {
        return Collections.emptyList();
    }

    @Override
    public List<MonitorReaction> getMonitorReactions() {
        return Collections.emptyList();
    }

    @Override
    public void updateTerminationNotices(List<InstanceTerminationNotice> terminationNoticesList) {
        clusterStatusService.updateTerminationNotices(terminationNoticesList);
    }

    @Override
    public boolean hasPushedCriticalLogsOnAllNodes() {
        return false;
    }

    /**
     * Null when the state store is not ready or holds no applications attempt.
     */
    @Override
    public ApplicationsState getApplicationsState() throws Exception {
        if (stateStore.isReady()) {
            ApplicationsAttempt applicationsAttempt = stateStore.getApplicationsAttempt();
            if (applicationsAttempt != null) {
                return applicationsAttempt.getState();
            }
        }
        return null;
    }

    @Override
    public InstanceState getInstanceState() {
        return instanceImpl.getState();
    }

    /**
     * Acts only when the user data marks this host as a master and the coordinator is ready;
     * otherwise it returns without writing. That lets handle() call it after every event, even
     * early in startup.
     */
    private void updateMasterLocalStateToCoordinator() throws Exception {
        if (UserDataProvider.getUserData().isMaster && coordinator != null && coordinator.isReady()) {
            MasterInstanceRecord masterInstanceRecord = getMasterInstanceRecordFromLocalDb();
            if (masterInstanceRecord != null) {
                coordinator.saveMyMasterInstanceRecord(masterInstanceRecord);
            }
        }
    }

    /**
     * Combines the common instance record from the local state with this instance's id. Returns
     * null when the local database has no state.
     */
    private MasterInstanceRecord getMasterInstanceRecordFromLocalDb() {
        LocalInstanceState localInstanceState =
                dao.fetchLocalInstanceStateWithVersionChange();
        if (localInstanceState != null) {
            MasterInstanceRecord.Builder masterRecordBuilder = MasterInstanceRecord.newBuilder();
            masterRecordBuilder.setCommon(localInstanceState.getCir());
            masterRecordBuilder.setInstanceId(getInstance().getInstanceId());
            return masterRecordBuilder.build();
        }
        return null;
    }

    /**
     * Watches the ShutdownFlag key in the state store and runs MasterInstanceManager.shutdown()
     * when the flag is set. The watcher id comes from the base watcher and appears in its log
     * messages.
     */
    class ShutdownFlagWatcher extends AbstractStateStoreWatcher {
        public ShutdownFlagWatcher() {
            super(MasterInstanceManager.this.getContext(), "ShutdownFlag");
        }

        /**
         * Null or empty values are logged and ignored. The bytes are decoded to a long; only the
         * value 1 triggers shutdown, and any other value is ignored.
         */
        @Override
        public void handle(String key, byte[] value) {
            if (value == null || value.length == 0) {
                log.warn("{} received empty shutdown flag", getId());
                return;
            }
            long shutdownFlag = StateStoreUtils.fromBytes(value);
            if (shutdownFlag == 1L) {
                handleShutDown();
            }
        }

        /**
         * Checks the flag once right after registration, so a shutdown enabled earlier is acted on
         * without waiting for a change.
         */
        @Override
        protected void handlePostRegister(StateStore stateStore) throws Exception {
            boolean isShutDownEnabled = stateStore.isShutdownEnabled();
            if (isShutDownEnabled) {
                // On master, call shutdown() in the same way as the rpc servers call it
                handleShutDown();
            }
        }

        /**
         * Logs a shutdown failure and rethrows it wrapped in a RuntimeException, so the caller of
         * handle or handlePostRegister sees it.
         */
        private void handleShutDown() {
            try {
                MasterInstanceManager.this.shutdown();
            } catch (Exception e) {
                log.error("Failed to shutdown", e);
                throw new RuntimeException(e);
            }
        }
    }

}
