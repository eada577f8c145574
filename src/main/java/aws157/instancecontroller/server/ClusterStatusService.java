/*
 * Runs a 30-second polling loop that gathers the state of every cluster instance and acts on it.
 * Instance state comes from the DAO, node and application status from YARN and HDFS, and all of it
 * is merged into the shared InstanceJointStatusMap. From that map the loop persists joint-state
 * changes, reboots slaves that have been failed for a long time through EC2, drives graceful
 * shrink when this instance is the leader, and terminates a stale log pusher. serviceWork runs the
 * registered PollSteps in a fixed order each cycle. Later steps rely on earlier ones: the
 * application, shrink and log-pusher steps skip until pollEmrInstanceState has stored a local
 * state whose startup is COMPLETED. Shared fields are replaced inside synchronized(this) blocks.
 * They are read by public accessors such as getRemoteInstanceRecords, and each call to that
 * accessor resets cmPollWatch, which is what allows graceful shrink to proceed.
 */
package aws157.instancecontroller.server;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.InstanceControllerProtos.ClusterConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.CommonInstanceRecord;
import aws157.instancecontroller.InstanceControllerProtos.CommonInstanceRecord.InstanceJointState;
import aws157.instancecontroller.InstanceControllerProtos.InstanceGroupConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.InstanceTerminationNotice;
import aws157.instancecontroller.InstanceControllerProtos.LocalStartupState;
import aws157.instancecontroller.InstanceControllerProtos.MonitorReaction;
import aws157.instancecontroller.InstanceControllerProtos.RemoteInstanceRecord;
import aws157.instancecontroller.InstanceControllerProtos.SlaveRecord;
import aws157.instancecontroller.InstanceControllerProtos.SlaveRecord.SlaveState;
import aws157.instancecontroller.app.client.ApplicationsClient;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.GracefulShrink;
import aws157.instancecontroller.common.HadoopConnector;
import aws157.instancecontroller.common.HadoopConnector.DataNodeStatus;
import aws157.instancecontroller.common.HeartbeatFileCreator;
import aws157.instancecontroller.common.HeartbeatWatcher;
import aws157.instancecontroller.common.InstanceJointStatusMap;
import aws157.instancecontroller.common.InstanceJointStatusMap.InstanceJointStatus;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.ComponentInstance;
import aws157.instancecontroller.common.record.InstanceAllocation;
import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.distribution.bigtop.BigtopHadoopComponentType;
import aws157.instancecontroller.distribution.traditional.app.ApplicationType;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.AppsResponse;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.NodeState;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.NodesResponse.Node;
import aws157.instancecontroller.instance.DefaultMasterInternalClient;
import aws157.instancecontroller.master.RpcContext;
import aws157.instancecontroller.master.model.RemoteInstanceState;
import aws157.instancecontroller.monitor.HealthMonitor;
import aws157.instancecontroller.monitor.MonitorUtils;
import aws157.instancecontroller.service.SingleThreadedService;
import aws157.instancecontroller.util.Ec2Metadata;
import aws157.instancecontroller.util.EmrCredentialsProvider;
import aws157.instancecontroller.util.EmrStopWatch;
import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.ProcessRunner;
import aws157.instancecontroller.util.ProcessRunner.ProcessDescriptor;
import aws157.instancecontroller.util.S3Wrapper;
import aws157.instancecontroller.util.userdata.UserDataProvider;
import aws157.logpusher.Main;
import aws157.protocolbuffersclient.SSLCredentialsInterface;
import aws157.rpc.HadoopEmrConnectorClient;
import aws157.rpc.HadoopEmrConnectorProto.GetHadoopNodeStatusRequest;
import aws157.rpc.HadoopEmrConnectorProto.GetHadoopNodeStatusResponse;
import aws157.rpc.HadoopEmrConnectorProto.HadoopNodeStatus;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.retry.PredefinedRetryPolicies;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.RebootInstancesRequest;
import com.google.common.base.Joiner;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls Hadoop and EMR state of the cluster instances.
 */
public class ClusterStatusService extends SingleThreadedService {
    private static Logger log = LoggerFactory.getLogger(ClusterStatusService.class);
    private final InstanceControllerDAO instanceControllerDAO;
    private final ApplicationsClient applicationsClient;
    private final Ec2Metadata ec2Metadata;
    /**
     * Read once from user data; gates fetching the local instance state and pushing master metrics
     * and reactions, so on a non-master localInstanceLatest stays null.
     */
    final boolean isMaster;
    private HadoopEmrConnectorClient hadoopEmrConnectorClient = null;
    private HadoopConnector hadoopConnector = null;
    /**
     * Incremented at the start of each serviceWork; the log helpers write full detail only when
     * cycle is 0 or cycle % 10 == 1, e.g. cycles 1, 11, 21.
     */
    int cycle = 0;
    /**
     * Assigned only on the master, in pollEmrInstanceState; while it is null or its startup state
     * is not COMPLETED, localInstanceConfigured is false and the gated steps skip.
     */
    LocalInstanceState localInstanceLatest;
    /**
     * Last accepted slave records keyed by host name; processNodeResponse replaces the whole map
     * rather than editing it, and readers copy its values.
     */
    HashMap<String, SlaveRecord> slaveRecordsLatest = new HashMap<>();
    /**
     * Reset whenever slaveRecordsLatest is replaced; its elapsed time decides whether a sudden
     * drop in the node count is trusted or ignored.
     */
    EmrStopWatch slaveRecordsLatestWatch = new EmrStopWatch();
    /**
     * Created lazily by the first rebootInstance call and reused afterwards.
     */
    AmazonEC2Client ec2 = null;

    /**
     * Poller construction time in epoch ms; check-ins older than this are treated as possibly
     * delayed by master IC downtime.
     */
    long pollerStartTime = System.currentTimeMillis();
    HeartbeatWatcher logPusherWatcher;
    /**
     * -1 means not yet computed; the first pollEmrInstanceState sets it to a value of at least 0,
     * so it is computed only once.
     */
    long durationAdjustDueToMasterICDown = -1;

    static final int MAX_REBOOT_PER_CYCLE = 2;  // maximum reboot per round to avoid too many simultaneous reboot
    /**
     * Reboots issued in the current cycle; reset at the start of each serviceWork and compared
     * against MAX_REBOOT_PER_CYCLE.
     */
    int numRebootCurrentCycle = 0;
    /**
     * Failures counted across steps and cycles, cleared by any step that succeeds; at 120
     * serviceWork throws.
     */
    int consecutiveError = 0;

    /**
     * Epoch ms of the last applied DataNode status; the starting value of 0 lets the first call
     * pass the 50-second refresh gate.
     */
    long lastDataNodeRefreshTime = 0;
    boolean isMapRCluster = false;
    private OperatingSystemMXBean osBean;
    S3Wrapper s3wrapper;
    long s3EmrMetricsConfigLastSync = 0;
    long localEmrMetricsConfigLastSync = 0;
    /**
     * Instance id to the earliest epoch ms at which another reboot may be attempted, set by
     * rebootInstance on failure and read by getTimeInSecToReboot.
     */
    HashMap<String, Long> rebootInstanceThrottleMap = new HashMap<>();
    /**
     * Refreshed from the DAO on each configured pollInstanceGroups call, before the leader check,
     * and handed to the shrink planner.
     */
    List<InstanceGroupConfiguration> igroups = new ArrayList<>();
    /**
     * Joint view of each instance (EMR remote state, DataNode, YARN node and app status) that
     * every step reads or updates.
     */
    InstanceJointStatusMap instanceStatusMap = new InstanceJointStatusMap();
    /**
     * Stays null until getRemoteInstanceRecords is first called; pollInstanceGroups refuses to
     * shrink while it is null or more than an hour stale.
     */
    EmrStopWatch cmPollWatch;
    /**
     * The same instance is registered with RpcContext, so the plans pushed by
     * updateShrinkPlanOnHosts and the local planner share it.
     */
    GracefulShrink shrinker;

    /**
     * Instance id to the termination time already written, so an unchanged notice is not written
     * again every cycle.
     */
    Map<String, Long> terminationNoticesCommitted = new HashMap<>();
    /**
     * Replaced as a whole by updateTerminationNotices; pollEmrInstanceState copies it under the
     * lock before committing it.
     */
    volatile List<InstanceTerminationNotice> terminationNoticesLatest;
    HealthMonitor healthMonitor;

    private static final Gson gson = MonitorUtils.getMonitorGsonForLog();

    /**
     * Built once in the constructor and run in list order by every serviceWork call.
     */
    private final List<PollStep> steps;
    /**
     * Passed to each DefaultMasterInternalClient that pushes a shrink plan to a NameNode or
     * ResourceManager host.
     */
    private final SSLCredentialsInterface credentialsForMaster2Master;
    private static final String HADOOP_EMR_CONNECTOR_URL = "http://localhost:9100/hadoopEmrConnector/";
    /**
     * If this file exists, isGracefulShrinkEnabled returns false.
     */
    private static final String DISABLE_IC_GRACEFUL_SHRINK = "/home/hadoop/disable_ic_graceful_shrink";
    /**
     * The service period passed to the parent: 30 * 1000 = 30000 ms between cycles.
     */
    private static final int POLL_DELAY_SEC = 30;

    /**
     * Wires the collaborators, publishes the graceful shrinker to RpcContext and builds the step
     * list; construction fails with a RuntimeException only if the connector URL is malformed.
     */
    public ClusterStatusService(Context context,
                                InstanceControllerDAO controllerDAO,
                                ApplicationsClient applicationsClient,
                                SSLCredentialsInterface credentialsForMaster2Master) {
        super("ClusterStatusService", POLL_DELAY_SEC * 1000);
        setContext(context);
        this.ec2Metadata = context.getEc2Metadata();
        this.cycle = 0;
        this.isMaster = UserDataProvider.getUserData().isMaster;
        osBean = ManagementFactory.getOperatingSystemMXBean();
        this.instanceControllerDAO = controllerDAO;
        this.applicationsClient = applicationsClient;
        logPusherWatcher = new HeartbeatFileCreator(context.getApplicationProperties().getHeartbeatDir()).createLogFileWatcher();

        shrinker = new GracefulShrink(context.getExtraInstanceData());
        // Shares this shrinker with RPC handlers so both act on the same shrink state.
        RpcContext.setGracefulShrinker(shrinker);

        log.info("Create HadoopEmrConnectorClient {}", HADOOP_EMR_CONNECTOR_URL);
        try {
            this.hadoopEmrConnectorClient = new HadoopEmrConnectorClient(new URL(HADOOP_EMR_CONNECTOR_URL));
        } catch (MalformedURLException ue) {
            throw new RuntimeException(ue);
        }
        hadoopConnector = new HadoopConnector();

        this.healthMonitor = context.getMetricsContext().getHealthMonitor();

        // The steps are inner classes that read the outer fields when they poll, so assigning
        // credentialsForMaster2Master after this line does not affect them.
        steps = registerPollSteps();
        this.credentialsForMaster2Master = credentialsForMaster2Master;
    }

    @Override
    protected void serviceStart() throws Exception {
        // The parent start runs first, then one instance-state poll fills localInstanceLatest and
        // instanceStatusMap at once. An exception here leaves serviceStart, unlike step failures
        // inside serviceWork, which are caught.
        super.serviceStart();

        pollEmrInstanceState();
    }

    /**
     * Seven with the current registration, since the three application pollers sit inside one
     * ApplicationsStatusPollStep.
     */
    int getStepCount() {
        return steps.size();
    }

    /***
     * Interface for all poll steps.
     */
    interface PollStep {
        /**
         * May throw unchecked exceptions; serviceWork catches them per step and counts them in
         * consecutiveError.
         */
        void doPoll();
    }

    /***
     * Poll Master EC2 instance metrics and reactions for standard Metric
     */
    class MetricsPollStep implements PollStep {
        @Override
        public void doPoll() {
            // Metrics are pushed into the monitor first, so the reaction check that follows
            // evaluates this cycle's values.
            pollMasterInstanceReactions();
            healthMonitor.checkReactions();
        }
    }

    /**
     * Runs pollEmrInstanceState each cycle, refreshing local state, committing termination notices
     * and merging remote states.
     */
    class InstanceStatePollStep implements PollStep {
        @Override
        public void doPoll() {
            pollEmrInstanceState();
        }
    }

    /**
     * Base for per-application pollers; the name must equal an entry of the enabled application
     * names, because that is the dispatch key.
     */
    abstract class ApplicationPollStep implements PollStep {
        private final String appName;

        protected ApplicationPollStep(String appName) {
            this.appName = appName;
        }

        String getAppName() {
            return appName;
        }

    }

    /**
     * Dispatches to the registered per-application poller for each enabled application, skipping
     * everything until the local instance is configured.
     */
    class ApplicationsStatusPollStep implements PollStep {
        /**
         * Keyed by application name; registering a second poller under the same name replaces the
         * first.
         */
        private Map<String, ApplicationPollStep> appsPollSteps = Maps.newHashMap();

        public void registerApplicationStatusPoller(ApplicationPollStep applicationPollStep) {
            this.appsPollSteps.put(applicationPollStep.getAppName(), applicationPollStep);
        }

        public void doPoll() {
            if (!localInstanceConfigured()) {
                log.info("Skip polling Application Status as instance not configured");
            } else {
                Set<String> enabledApplications = applicationsClient.getEnabledApplicationNames();
                if (enabledApplications == null || enabledApplications.isEmpty()) {
                    log.warn("Enabled applications are empty");
                } else {
                    // Application "EMR" implies HDFS and YARN
                    if (enabledApplications.contains("EMR")) {
                        // Adds to the set returned by the client; if HDFS or YARN is already
                        // present the set ignores the duplicate, so each is polled once.
                        enabledApplications.add(ApplicationType.HDFS.name());
                        enabledApplications.add(ApplicationType.YARN.name());
                    }
                    log.info("Start to poll application statuses for {}", Joiner.on(",").join(enabledApplications));
                    for (String appName : enabledApplications) {
                        // Enabled applications with no registered poller are skipped without
                        // logging.
                        ApplicationPollStep pollStep = appsPollSteps.get(appName);
                        if (pollStep != null) {
                            try {
                                log.debug("Poll application status for {}", pollStep.getAppName());
                                // Each application's failure is caught here, so one failing poller
                                // neither stops the others nor counts towards consecutiveError.
                                pollStep.doPoll();
                            } catch (Exception e) {
                                log.info("poll Status error for application {}", appName, e);
                            }
                        }
                    }
                }
            }
        }
    }

    public class HdfsStatusPollStep extends ApplicationPollStep {

        protected HdfsStatusPollStep() {
            super(ApplicationType.HDFS.name());
        }

        public void doPoll() {
            pollHdfsDataNodeStatuses();
        }
    }

    public class YarnStatusPollStep extends ApplicationPollStep {

        protected YarnStatusPollStep() {
            super(ApplicationType.YARN.name());
        }

        /**
         * Node statuses are applied before running applications, matching the order used by
         * pollApplicationsStatus.
         */
        public void doPoll() {
            pollSlaveStatus();
            pollYarnRunningApps();
        }
    }

    public class DummyApplicationStatusPollStep extends ApplicationPollStep {

        protected DummyApplicationStatusPollStep() {
            super(ApplicationType.Dummy.name());
        }

        /**
         * Builds DataNode and YARN node statuses from the stored remote instance records instead
         * of querying Hadoop; every known host is reported as present and RUNNING.
         */
        public void doPoll() {
            emulateHdfsDataNodeStatuses();
            emulateSlaveStatus();
        }
    }

    /***
     * Poll EMR InstanceGroupsConfig and run graceful shrink
     */
    class InstanceGroupsPollStep implements PollStep {
        @Override
        public void doPoll() {
            pollInstanceGroups();
        }
    }

    /***
     * Update Instance JointStates
     */
    class JointStatePollStep implements PollStep {
        @Override
        public void doPoll() {
            updateJointStates();
        }
    }

    /***
     * EMR Metrics
     */
    class EmrMetricsPollStep implements PollStep {
        @Override
        public void doPoll() {
            pollEmrMetrics();
        }
    }

    /***
     * Checks the log pusher state
     */
    class LogPusherStatePollStep implements PollStep {
        @Override
        public void doPoll() {
            pollLogPusherState();
        }
    }

    /***
     * Registers the poll steps in execution order.
     */
    List<PollStep> registerPollSteps() {
        // Order matters: the instance-state poll runs before the application steps, which depend
        // on localInstanceLatest and on the host-to-instance mapping that it merges.
        List<PollStep> pollSteps = Lists.newArrayList();
        // Cover Monitoring metrics & reactions
        pollSteps.add(new MetricsPollStep());

        pollSteps.add(new InstanceStatePollStep());

        // One dispatcher holds all three application pollers, so they count as a single step in
        // serviceWork.
        ApplicationsStatusPollStep applicationsStatusPollStep = new ApplicationsStatusPollStep();
        applicationsStatusPollStep.registerApplicationStatusPoller(new HdfsStatusPollStep());
        applicationsStatusPollStep.registerApplicationStatusPoller(new YarnStatusPollStep());
        applicationsStatusPollStep.registerApplicationStatusPoller(new DummyApplicationStatusPollStep());
        pollSteps.add(applicationsStatusPollStep);

        // Shrink evaluation runs after the application statuses of this cycle have been applied to
        // instanceStatusMap.
        pollSteps.add(new InstanceGroupsPollStep());
        // Joint states are persisted after the statuses and any shrink action have been merged, so
        // the stored state reflects this cycle.
        pollSteps.add(new JointStatePollStep());
        pollSteps.add(new EmrMetricsPollStep());
        pollSteps.add(new LogPusherStatePollStep());

        return pollSteps;
    }

    @Override
    protected boolean serviceWork() throws Exception {
        Stopwatch stopWatch = Stopwatch.createStarted();
        cycle++;
        // Resetting here turns MAX_REBOOT_PER_CYCLE into a per-cycle limit, e.g. at most 2 reboots
        // per 30-second cycle.
        numRebootCurrentCycle = 0; // counter to detect too many reboot
        // Iterate on all registered steps and execute
        for (PollStep step : steps) {
            // A failing step is logged and the loop moves on to the next one. Because any success
            // clears the counter, only unbroken failures add up. With all 7 steps failing every
            // cycle, cycles 1 to 17 reach 119, and the first step of cycle 18 makes 120 and
            // throws, which skips the rest of that cycle.
            try {
                step.doPoll();
                consecutiveError = 0;
            } catch (Exception e) {
                consecutiveError++;
                log.info("Poller failed in {}ms ", stopWatch.elapsed(TimeUnit.MILLISECONDS), e);
                if (consecutiveError >= 120) {
                    // Starts the count again, so later cycles still run every step.
                    String message = "Poller failed " + consecutiveError + " times ";
                    consecutiveError = 0;
                    throw new RuntimeException(message, e);
                }
            }

        }
        // The JDK returns a negative value when the load average is not available on the platform.
        double systemLoadAverage = osBean.getSystemLoadAverage();
        log.info("Poller cycle {} completed in {}ms: systemLoadAvg: {}",
                new Object[]{cycle, stopWatch.elapsed(TimeUnit.MILLISECONDS), systemLoadAverage});
        // Returns true on every path that does not throw.
        return true;
    }

    /**
     * Replaces the running-application view under the lock; failures are logged with the message
     * only and never propagate.
     */
    private void pollYarnRunningApps() {
        try {
            List<AppsResponse.App> apps = applicationsClient.getRMWebServiceClient().getApps(AppsResponse.AppState.RUNNING);
            synchronized (this) {
                instanceStatusMap.applyYarnAppStatuses(apps);
            }
        } catch (Exception e) {
            log.info("pollYarnRunningApps error {}", e.getMessage());
        }
    }

    /**
     * Returns false only when the marker file exists; otherwise it returns true whether or not a
     * release label is set.
     */
    private boolean isGracefulShrinkEnabled() {
        if (FileUtils.fileExists(DISABLE_IC_GRACEFUL_SHRINK)) {
            return false;
        } else {
            if (Strings.isNullOrEmpty(getContext().getExtraInstanceData().releaseLabel)) {
                return true;
            } else {
                return true;
            }
        }
    }

    /**
     * Calling equals on the constant also yields false when the context returns null.
     */
    private boolean isHourlyBoundaryTerminationEnabled() {
        return ClusterConfiguration.ScaleDownBehavior.TERMINATE_AT_INSTANCE_HOUR
                .equals(getContext().getScaleDownBhehavior());
    }

    /***
     * Based on the EMR Instance Groups, generate the GracefulShrink plans and execute them.
     */
    private void pollInstanceGroups() {
        // Gates in order: local instance configured, this instance is the leader, CM polled within
        // the last hour, and at least one of hourly-boundary termination or graceful shrink
        // enabled. Only then is a plan evaluated. A non-empty plan is executed, remotely or
        // locally, and the statuses are refreshed at once. Every Throwable is caught, so failures
        // here never reach serviceWork's error count.
        try {
            if (!localInstanceConfigured()) {
                return;
            }
            igroups = instanceControllerDAO.getAllInstanceGroupConfigurations();
            // reduce logging frequency
            if (cycle % 2 == 1 || instanceStatusMap.getInstanceCount() <= 200) {
                instanceStatusMap.logPrettyPrint();
            }
            /**
             * check leader
             * CM poll watch
             * graceful shrink
             **/
            String leaderInstanceId = getContext().getStateStore().getLeader().getInstanceId();
            String localInstanceId = getContext().getEc2Metadata().getInstanceId();
            // Only the leader evaluates and executes shrink plans; the other instances return here
            // each cycle.
            if (!localInstanceId.equals(leaderInstanceId)) {
                log.info("Skipping graceful shrink poll since {} is leader", leaderInstanceId);
                return;
            }

            // a not started watcher means cm has not been hit once yet.
            if (cmPollWatch == null) {
                // cmPollWatch is created and reset only by getRemoteInstanceRecords, so shrink
                // waits until that has been called once; the branch below also stops it when no
                // call arrived for over 3600 seconds.
                log.info("Skip GracefulShrink waiting for CM poll");
                return;
            } else {
                // avoid executing graceful shrink out of CM sync
                if (cmPollWatch.elapsedSeconds() > 3600) {
                    log.info("Skip GracefulShrink as no CM poll for {} seconds", cmPollWatch.elapsedSeconds());
                    return;
                }
            }

            /**
             * Nothing to do when both hourly boundary termination and graceful shrink are disabled.
             */
            if (!(isHourlyBoundaryTerminationEnabled() || isGracefulShrinkEnabled())) {
                log.info("Skip Hourly Boundary Termination and GracefulShrink as they are disabled.");
                return;
            }

            // evaluate shrink unshrink plan
            GracefulShrink.ShrinkPlan plan = shrinker.evaluateShrinkUnshrink(instanceStatusMap, igroups,
                    isHourlyBoundaryTerminationEnabled());
            // An empty plan means no RPCs, no refresh commands and no extra status poll.
            if (!plan.isEmpty()) {
                // With more than one candidate, the plan is pushed over RPC to every host running
                // NameNode or ResourceManager; otherwise the local shrinker executes it directly.
                if (getContext().getExtraInstanceData().numCandidates > 1) {
                    updateShrinkPlanAndExecute(plan);
                } else {
                    log.info("graceful shrink: going to make local call");
                    shrinker.executeShrinkPlan(plan);
                }
                // Re-polls at once so the map reflects the change. The HDFS part still obeys its
                // 50-second gate, so it may skip if it already ran this cycle.
                pollApplicationsStatus();
                instanceStatusMap.logPrettyPrint();
            }
        } catch (Throwable e) {
            log.info("pollInstanceGroups error ", e);
        }
    }

    /**
     * Handles HDFS and YARN independently, each only when its shrink or unshrink list is
     * non-empty. A plan that changes only YARN hosts, for example, sends no NameNode RPCs and runs
     * no HDFS refresh. Each part pushes the plan to every host running the component and then runs
     * the matching refreshNodes command locally.
     */
    private void updateShrinkPlanAndExecute(GracefulShrink.ShrinkPlan plan) {
        log.info("forward graceful shrink http request hdfs: s {}, u {}; yarn: s {}, u {}",
                new Object[]{plan.hdfsHostsToShrink.size(), plan.hdfsHostsToUnShrink.size(),
                        plan.yarnHostsToShrink.size(), plan.yarnHostsToUnShrink.size()});

        if (!plan.hdfsHostsToShrink.isEmpty() || !plan.hdfsHostsToUnShrink.isEmpty()) {
            List<String> nameNodeHosts = getHostsForComponent(BigtopHadoopComponentType.NameNode.getComponentName());
            log.info("graceful shrink for hdfs: namenodes running on {}", Arrays.toString(nameNodeHosts.toArray()));
            // HDFS host lists become maps with null values, because the RPC takes a map of host to
            // Integer.
            Map<String, Integer> hostsToShrink = new HashMap<>();
            for (String host : plan.hdfsHostsToShrink) {
                hostsToShrink.put(host, null);
            }
            Map<String, Integer> hostsToUnShrink = new HashMap<>();
            for (String host : plan.hdfsHostsToUnShrink) {
                hostsToUnShrink.put(host, null);
            }
            updateShrinkPlanOnHosts(BigtopHadoopComponentType.NameNode.getComponentName(), nameNodeHosts, hostsToShrink,
                    hostsToUnShrink);
            // Runs after the plan has reached every NameNode host. If an RPC throws first, this
            // command is not run.
            ProcessRunner.execSimpleCmd("hdfs dfsadmin -refreshNodes", true, true);
        }

        if (!plan.yarnHostsToShrink.isEmpty() || !plan.yarnHostsToUnShrink.isEmpty()) {
            List<String> rmHosts = getHostsForComponent(BigtopHadoopComponentType.ResourceManager.getComponentName());
            log.info("graceful shrink for yarn: resourcemanagers running on {}", Arrays.toString(rmHosts.toArray()));
            Map<String, Integer> hostsToUnShrink = new HashMap<>();
            for (String host : plan.yarnHostsToUnShrink) {
                hostsToUnShrink.put(host, null);
            }
            // YARN shrink hosts are passed as the plan's own map with its Integer values; only the
            // unshrink hosts are rebuilt with null values.
            updateShrinkPlanOnHosts(BigtopHadoopComponentType.ResourceManager.getComponentName(), rmHosts,
                    plan.yarnHostsToShrink, hostsToUnShrink);
            ProcessRunner.execSimpleCmd("yarn rmadmin -refreshNodes -graceful", true, true);
        }
    }

    /**
     * Opens a new internal client per host and sends the same shrink and unshrink maps to each. An
     * exception from one host stops the loop, so later hosts are not updated. An empty host list
     * sends nothing.
     */
    private void updateShrinkPlanOnHosts(String appX, List<String> hostsRunningAppX,
            Map<String, Integer> hostsToShrink, Map<String, Integer> hostsToUnShrink) {
        log.debug("graceful shrink for {}: app:{}, shrink: {}, unshrink: {}",
                new Object[]{Arrays.toString(hostsRunningAppX.toArray()), appX,
                        Arrays.toString(hostsToShrink.keySet().toArray()),
                        Arrays.toString(hostsToUnShrink.keySet().toArray())});

        for (String privateDns : hostsRunningAppX) {
            DefaultMasterInternalClient internalClient = new DefaultMasterInternalClient(privateDns,
                    getContext().getApplicationProperties().getInternalRpcPort(), credentialsForMaster2Master);
            log.debug("graceful shrink for {}: app:{}, shrink: {}, unshrink: {}",
                    new Object[]{privateDns, appX, Arrays.toString(hostsToShrink.keySet().toArray()),
                            Arrays.toString(hostsToUnShrink.keySet().toArray())});

            internalClient.updateShrinkPlan(appX, hostsToShrink, hostsToUnShrink);
        }

    }

    /**
     * Walks every instance allocation and adds its private DNS name once for each matching
     * component instance, so an instance listed with the component twice appears twice.
     */
    private List<String> getHostsForComponent(String componentName) {
        List<String> hosts = new ArrayList<>();
        ApplicationsConfiguration appsConfig = instanceControllerDAO.getApplicationsConfiguration();
        ApplicationsAllocation applicationsAllocation = appsConfig.getApplicationsAllocation();
        List<InstanceAllocation> instanceAllocations = applicationsAllocation.getAllocations();
        for (InstanceAllocation ia : instanceAllocations) {
            List<ComponentInstance> componentInstances = ia.getComponentInstances();
            for (ComponentInstance ci : componentInstances) {
                if (ci.getComponentName().equals(componentName)) {
                    hosts.add(ia.getInstance().getPrivateDnsName());
                }
            }
        }
        return hosts;
    }

    /**
     * Master only: pushes this instance's profile metrics into the health monitor, then forwards
     * every reaction the monitor holds for this instance id to the reaction executor. On other
     * instances it does nothing.
     */
    public void pollMasterInstanceReactions() {

        if (isMaster) {
            healthMonitor.updateMetric(ec2Metadata.getInstanceId(),
                    getContext().getMetricsContext().getInstanceMetricProfile().getMetrics().values(), true);
            if (healthMonitor.getReactionMap().containsKey(ec2Metadata.getInstanceId())) {
                for (MonitorReaction reaction : healthMonitor.getReactionMap().get(ec2Metadata.getInstanceId())) {
                    log.info("Get reaction for Master from Monitor: {} {}", ec2Metadata.getInstanceId(),
                            gson.toJson(reaction));
                    getContext().getMetricsContext().getMonitorReactionExecutor().addReaction(reaction);
                }
            }
        }
    }

    public void pollEmrInstanceState() {

        // Only the master fetches its local state; elsewhere localInstanceLatest keeps its
        // previous value.
        if (isMaster) {
            LocalInstanceState localInstance = instanceControllerDAO.fetchLocalInstanceState();
            logLocalInstanceState(localInstance);
            synchronized (this) {
                this.localInstanceLatest = localInstance;
            }
        }

        // The notices are copied under the lock, so a concurrent updateTerminationNotices cannot
        // swap the list while it is committed; a null list stays null and is ignored.
        List<InstanceTerminationNotice> terminationNotices = null;
        synchronized (this) {
            if (terminationNoticesLatest != null) {
                terminationNotices = new ArrayList<InstanceTerminationNotice>(terminationNoticesLatest);
            }
        }
        // commit master and slave notices
        commitTerminationNotices(terminationNotices);

        // poll all instances
        Map<String, RemoteInstanceState> remoteInstances = fetchRemoteInstanceStatesDistinct();

        // The check-in adjustment is computed from the first batch of remote states, and then kept
        // for the life of the poller.
        if (durationAdjustDueToMasterICDown < 0) {
            durationAdjustDueToMasterICDown = getDurationAdjustMasterIcDown(remoteInstances.values());
            log.info("durationAdjustDueToMasterICDown {} ms", durationAdjustDueToMasterICDown);
        }
        // Counts instances whose adjusted last check-in is within 5 minutes. With an adjustment of
        // 120000 ms, a check-in 400000 ms old still counts, since 400000 < 120000 + 300000.
        long activeLastCheckInThresholdMs = 300_000;
        int numEmrActiveInstances = 0;
        long now = System.currentTimeMillis();
        for (RemoteInstanceState ri : remoteInstances.values()) {
            long last = ri.getLastInstanceControllerCheckInInstant().getMillis();
            if (last + durationAdjustDueToMasterICDown + activeLastCheckInThresholdMs > now) {
                numEmrActiveInstances++;
            }
        }

        // merge into one data structure, JointStatus
        synchronized (this) {
            // The deduplicated states are merged under the lock so readers of instanceStatusMap
            // see a whole batch.
            this.instanceStatusMap.mergeEmrInstanceStates(remoteInstances.values());
        }
    }

    /***
     * During first start, MasterIC is new and has no recent checkin history. This returns the gap
     * between the latest checkin before the poller started and the poller start time.
     */
    public long getDurationAdjustMasterIcDown(Collection<RemoteInstanceState> remoteInstances) {
        // Takes the newest check-in among all instances, clamps it to pollerStartTime and returns
        // the gap. With a start of 1000000 and a newest check-in of 940000 it returns 60000. A
        // newest check-in of 1010000 is clamped and gives 0, and an empty collection also gives 0,
        // so the result is never negative.
        long lastICheckInTimeBeforeStart = -1;
        for (RemoteInstanceState ri : remoteInstances) {
            long last = ri.getLastInstanceControllerCheckInInstant().getMillis();
            lastICheckInTimeBeforeStart = Math.max(lastICheckInTimeBeforeStart, last);
        }
        if (lastICheckInTimeBeforeStart < 0) {
            lastICheckInTimeBeforeStart = pollerStartTime;
        }
        lastICheckInTimeBeforeStart = Math.min(lastICheckInTimeBeforeStart, pollerStartTime);
        return pollerStartTime - lastICheckInTimeBeforeStart;
    }


    /**
     * Resolves several instance ids that report the same private DNS name: the record with the
     * later IC check-in stays and the others are dropped. Dropped ids are removed from the
     * returned map, which is the DAO's map edited in place, and their remote-instance and slave
     * records are deleted from the DAO.
     */
    protected Map<String, RemoteInstanceState> fetchRemoteInstanceStatesDistinct() {
        Map<String, RemoteInstanceState> remoteInstances = instanceControllerDAO.fetchAllRemoteInstanceState();
        // handle multiple IC running on same host during failure situation.
        HashMap<String, String> hostActiveInstanceIdMap = new HashMap<String, String>();
        List<String> legacyInstanceIds = new ArrayList<String>();
        for (RemoteInstanceState ris : remoteInstances.values()) {
            // The map holds the current winner per host, so a third record for the same host is
            // compared against the winner of the first two.
            String instanceIdOther = hostActiveInstanceIdMap.get(ris.getPrivateDnsName());
            RemoteInstanceState risActive = ris;
            if (instanceIdOther != null) {
                RemoteInstanceState risOther = remoteInstances.get(instanceIdOther);
                RemoteInstanceState risLegacy;
                // Ties go to the record already seen: when the check-ins are equal, the record
                // being iterated becomes the legacy one.
                if (ris.getLastInstanceControllerCheckInInstant().getMillis() <= risOther
                        .getLastInstanceControllerCheckInInstant().getMillis()) {
                    risLegacy = ris;
                    risActive = risOther;
                } else {
                    risLegacy = risOther;
                    risActive = ris;
                }
                log.info("Detected legacy:{} {}sec active:{} {}sec for {}", risLegacy.getInstanceId(),
                        risLegacy.getICCheckinAgeSec(), risActive.getInstanceId(), risActive.getICCheckinAgeSec(),
                        ris.getPrivateDnsName());
                legacyInstanceIds.add(risLegacy.getInstanceId());
            }
            hostActiveInstanceIdMap.put(ris.getPrivateDnsName(), risActive.getInstanceId());
        }
        if (legacyInstanceIds.size() > 0) {
            // Removal goes through the iterator, so the map can be changed while it is walked.
            Iterator<Map.Entry<String, RemoteInstanceState>> it = remoteInstances.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, RemoteInstanceState> e = it.next();
                if (legacyInstanceIds.contains(e.getKey())) {
                    it.remove();
                }
            }
            // remove slave and remote instance records of the legacy instances
            instanceControllerDAO.deleteRemoteInstanceStateRecords(legacyInstanceIds);
            instanceControllerDAO.deleteSlaveRecords(legacyInstanceIds);
        }
        return remoteInstances;
    }

    /**
     * True only on the master once its local startup state is COMPLETED, since localInstanceLatest
     * is set nowhere else.
     */
    private boolean localInstanceConfigured() {
        return (localInstanceLatest != null
                && localInstanceLatest.getCir().getLocalStartupState() == LocalStartupState.COMPLETED);
    }

    /***
     * Query HDFS DataNodes and Yarn Nodes & Apps
     */
    public void pollApplicationsStatus() {
        // Called after a shrink executes. It polls HDFS and YARN directly, whichever applications
        // are enabled, and logs its own exceptions instead of throwing them.
        try {
            if (!localInstanceConfigured()) {
                log.info("Skip polling Hadoop Status as instance not configured");
            } else {
                pollHdfsDataNodeStatuses();

                pollSlaveStatus();
                pollYarnRunningApps();
            }
        } catch (Exception e) {
            log.info("pollHadoopStatus error ", e);
        }
    }

    /**
     * The 50-second gate spans cycles: with the 30-second period, a refresh at t is skipped at
     * t+30 and runs again at t+60. Exactly 50 seconds later still skips because of >=. A failed
     * fetch leaves the timestamp unchanged, so it retries next cycle.
     */
    void pollHdfsDataNodeStatuses() {
        final long REFRESH_PERIOD = 50000;
        if (lastDataNodeRefreshTime + REFRESH_PERIOD >= System.currentTimeMillis()) {
            return;
        }
        try {
            TreeMap<String, DataNodeStatus> nodes = hadoopConnector.getDataNodeStatuses();
            processDataNodeStatus(nodes);
        } catch (Exception e) {
            log.info("Failed to getDataNodeStatuses ", e);
        }
    }

    /**
     * Applies the same 50-second gate as the real poll. A null or empty record set applies nothing
     * and leaves the timestamp unchanged. Hosts sharing a DNS name collapse into one TreeMap
     * entry.
     */
    void emulateHdfsDataNodeStatuses() {
        final long REFRESH_PERIOD = 50000;
        if (lastDataNodeRefreshTime + REFRESH_PERIOD >= System.currentTimeMillis()) {
            return;
        }
        try {
            Map<String, RemoteInstanceState> records = instanceControllerDAO.fetchAllRemoteInstanceState();
            if (records != null && !records.isEmpty()) {
                TreeMap<String, DataNodeStatus> nodes = Maps.newTreeMap();
                for (RemoteInstanceState remoteInstanceState : records.values()) {
                    nodes.put(remoteInstanceState.getPrivateDnsName(),
                            new DataNodeStatus(remoteInstanceState.getPrivateDnsName()));
                }
                processDataNodeStatus(nodes);
                log.debug("Processed {} DataNode Statuses", nodes.size());
            }
        } catch (Exception e) {
            log.info("Failed to emulate DataNodeStatuses ", e);
        }
    }

    private synchronized void processDataNodeStatus(TreeMap<String, DataNodeStatus> nodes) {
        // Stamped before applying, under this method's lock, which both HDFS paths share.
        lastDataNodeRefreshTime = System.currentTimeMillis();
        instanceStatusMap.applyDataNodeStatuses(nodes.values());
    }

    /**
     * Maps each ResourceManager node state to a slave state and reconciles it through
     * handleSlaveState, which persists changes and may reboot the node. The resulting map is
     * cached only if it passes the drop check below. DAO updates made during reconciliation happen
     * even when the cache update is skipped, and the map is returned in both cases.
     */
    private HashMap<String, SlaveRecord> processNodeResponse(List<Node> nodes) {
        // Create the slave record from slaves reported by resource manager
        HashMap<String, SlaveRecord> output = new HashMap<String, SlaveRecord>();
        // Stored records are read once per call and looked up per node by instance id.
        Map<String, SlaveRecord> records = instanceControllerDAO.fetchAllSlaveRecords();
        int activeSlaveCount = 0;
        for (Node n : nodes) {
            SlaveState slaveState;
            if (n.state == NodeState.UNHEALTHY) {
                // UNHEALTHY ==> BLACKLISTED
                slaveState = SlaveState.BLACKLISTED;
            } else if (n.state == NodeState.LOST) {
                // LOST ==> FAILED
                // Prune LOST nodes after a certain age.
                InstanceJointStatus s = instanceStatusMap.getFromHostname(n.hostName);
                // LOST nodes whose instance last checked in over a day ago (86400 s) get no slave
                // record in the output.
                if (s != null && s.getMinCheckinAgeSec() > 3600 * 24) {
                    continue;  // This is a prune operation, eliminating the lost slave record
                }
                slaveState = SlaveState.FAILED;
            } else if (n.state == NodeState.DECOMMISSIONED) {
                // Map DECOMMISSIONED node to IDLE
                slaveState = SlaveState.IDLE;
            } else {
                // Everything else should be RUNNING
                slaveState = SlaveState.RUNNING;
                // Only nodes mapped to RUNNING count as active; decommissioned nodes map to IDLE
                // and are not counted.
                activeSlaveCount++;
            }
            SlaveRecord slaveRecord = handleSlaveState(n.hostName, slaveState, records);
            output.put(n.hostName, slaveRecord);
        }
        log.info("Active hadoop slave number: {}", activeSlaveCount);

        // Do a sanity check here.
        // if node count drop significantly within in short time, it is probably error state of ResourceManager
        if (nodes.size() < 0.8 * slaveRecordsLatest.size() && slaveRecordsLatestWatch.elapsedSeconds() < 300) {
            // Triggered when the node count falls below 80% of the last accepted map within 300
            // seconds of accepting it. A previous map of 10 followed by 7 nodes is skipped, since
            // 7 < 8. Pruned LOST nodes are counted in nodes but not in the cached map. An empty
            // previous map never triggers.
            log.warn("Skip applying {} nodes returned from ResourceManager", nodes.size() == 0 ? "empty" : "partial");
        } else {
            // cache it so we have full list for monitoring
            synchronized (this) {
                // Watch reset, map swap and node-status merge happen together under the lock.
                slaveRecordsLatestWatch.reset();
                slaveRecordsLatest = output;
                instanceStatusMap.applyYarnNodeStatuses(nodes);
            }
            log.debug("Processed {} Yarn Node statuses", nodes.size());
        }

        return output;
    }

    public HashMap<String, SlaveRecord> pollSlaveStatus() {
        // A null node list becomes empty. It is then ignored if a non-empty map was accepted less
        // than 300 seconds ago.
        List<Node> nodes = applicationsClient.getRMWebServiceClient().getNodes();
        if (nodes == null) {
            nodes = new ArrayList<Node>();
        }
        return processNodeResponse(nodes);
    }

    /**
     * Reports every stored remote instance host as a RUNNING node; with no records the empty list
     * goes through the same drop check as a real poll.
     */
    public HashMap<String, SlaveRecord> emulateSlaveStatus() {
        List<Node> nodes = Lists.newArrayList();
        Map<String, RemoteInstanceState> records = instanceControllerDAO.fetchAllRemoteInstanceState();
        if (records != null && !records.isEmpty()) {
            for (RemoteInstanceState remoteInstanceState : records.values()) {
                Node node = new Node();
                node.hostName = remoteInstanceState.getPrivateDnsName();
                node.state = NodeState.RUNNING;
                nodes.add(node);
            }
        }
        if (nodes == null) {
            nodes = new ArrayList<Node>();
        }
        return processNodeResponse(nodes);
    }

    /**
     * A host with no known instance id gets a fresh record that is not persisted. A known instance
     * with no stored record gets one created through the DAO. A stored record that entered
     * REBOOTING under 5 minutes ago is left unchanged. An unchanged state with a matching instance
     * id may trigger a reboot if it is BLACKLISTED or FAILED. Any other case records the new state
     * with the current time. The callers here never pass REBOOTING, so a record REBOOTING for over
     * 5 minutes takes the state-change path.
     */
    public SlaveRecord handleSlaveState(String privateDNSName, SlaveState state,
                                        Map<String, SlaveRecord> records) {
        String instanceId = instanceStatusMap.getInstanceId(privateDNSName);
        SlaveRecord r;
        if (instanceId == null) {
            r = SlaveRecord.newBuilder()
                    .setPrivateDnsName(privateDNSName)
                    .setHasFailed(false).build();
        } else {
            r = records.get(instanceId);
            if (r == null) {
                r = instanceControllerDAO.createSlaveRecord(instanceId, privateDNSName, state);
            } else {
                if (r.getState() == SlaveState.REBOOTING &&
                        System.currentTimeMillis() - r.getLastStateChangeTime() < 5 * 60 * 1000) {
                    // ignore the case where slave in REBOOT state for less than 5 min
                } else if (state == r.getState() && r.hasInstanceId() && instanceId.equals(r.getInstanceId())) {
                    // Only failed or blacklisted nodes are reboot candidates; RUNNING or IDLE
                    // nodes whose state is unchanged need no action.
                    if (state == SlaveState.BLACKLISTED || state == SlaveState.FAILED) {
                        int timeToReboot = getTimeInSecToReboot(r);
                        if (timeToReboot == 0) {
                            // Once two reboots were issued this cycle, further due nodes wait;
                            // their time to reboot stays 0, so they are retried next cycle.
                            if (numRebootCurrentCycle >= MAX_REBOOT_PER_CYCLE) {
                                log.info(String.format("Instance %s in %s for %d seconds, future reboot",
                                        r.getInstanceId(), r.getState().toString(), getSecondInState(r)));
                            } else {
                                log.info(String.format("Instance %s in %s for %d seconds, rebooting ...",
                                        r.getInstanceId(), r.getState().toString(), getSecondInState(r)));
                                // On failure rebootInstance sets a throttle and returns false; the
                                // record stays unchanged and the throttle delays the next attempt.
                                boolean ok = rebootInstance(r.getInstanceId());
                                if (ok) {
                                    numRebootCurrentCycle++;
                                    // The new reboot time goes first, followed by up to 5 earlier
                                    // ones, so index 0 is always the latest reboot and the list
                                    // holds at most 6 times.
                                    final int REBOOT_TIME_TOKEEP = 5; // how many reboot time to keep
                                    long now = System.currentTimeMillis();
                                    List<Long> rebootTimes = new ArrayList<Long>();
                                    rebootTimes.add(now);
                                    List<Long> existing = r.getRebootTimesList();
                                    for (int i = 0; i < existing.size() && i < REBOOT_TIME_TOKEEP; i++) {
                                        rebootTimes.add(existing.get(i));
                                    }
                                    // Reboot has been issued and set it to REBOOT state
                                    SlaveRecord newRecord = SlaveRecord
                                            .newBuilder(r)
                                            .setLastStateChangeTime(now)
                                            .setRebootCount(r.getRebootCount() + 1)
                                            .setState(SlaveState.REBOOTING)
                                            .clearRebootTimes()
                                            .addAllRebootTimes(rebootTimes)
                                            .build();
                                    // The REBOOTING state is written to the DAO, but the method
                                    // still returns r, the record from before the reboot, so the
                                    // cached map shows the old state until the next poll.
                                    instanceControllerDAO.updateSlaveRecord(newRecord);
                                }
                            }
                        } else if (timeToReboot > 0 && Integer.bitCount(timeToReboot / 60) == 1) {
                            log.info(String.format("Instance %s in %s for %d seconds, will be rebooted in %d sec",
                                    r.getInstanceId(), r.getState().toString(), getSecondInState(r), timeToReboot));
                        }
                    }
                } else {
                    log.info("SlaveRecord {} changed state from {} to " + state, instanceId,
                            records.get(instanceId).getState());
                    // Also sets the instance id, so a record whose id was missing or different
                    // matches the unchanged-state branch next time.
                    r = SlaveRecord.newBuilder(r)
                            .setState(state)
                            .setInstanceId(instanceId)
                            .setLastStateChangeTime(System.currentTimeMillis())
                            .build();
                    instanceControllerDAO.updateSlaveRecord(r);
                }

            }
        }
        return r;
    }

    /**
     * Gets a list of all the SlaveRecord.
     *
     * @return A list of all of the SlaveRecord stored.
     */
    public List<SlaveRecord> getSlaveRecords() {
        // Copies the values of whichever map is current; because processNodeResponse replaces the
        // map rather than editing it, the copy comes from one snapshot.
        List<SlaveRecord> slaveRecords = new ArrayList<SlaveRecord>();
        for (SlaveRecord r : slaveRecordsLatest.values()) {
            slaveRecords.add(r);
        }
        return slaveRecords;
    }

    /**
     * Gets a list of all the RemoteInstanceRecord.
     *
     * @return A list of all of the RemoteInstanceRecord stored.
     */
    public List<RemoteInstanceRecord> getRemoteInstanceRecords() {
        // Each call marks a CM poll by resetting cmPollWatch, which pollInstanceGroups requires
        // before it will shrink. The method builds one record per instance that has remote state,
        // skipping LOST instances silent for over a day. It also logs the slaves whose log pusher
        // has not shut down while local shutdown is requested.
        if (cmPollWatch == null) {
            cmPollWatch = new EmrStopWatch();
        }
        cmPollWatch.reset();

        List<RemoteInstanceRecord> remoteInstanceRecords = new ArrayList<RemoteInstanceRecord>();
        long now = new DateTime().getMillis();
        boolean waitingForSlaves = false;
        StringBuilder reportBuilder = new StringBuilder();
        for (InstanceJointStatus s : instanceStatusMap.values()) {
            RemoteInstanceState remoteInstance = s.ris;
            if (s.ris == null || (s.getJointState() == InstanceJointState.LOST && s
                    .getMinCheckinAgeSec() > 3600 * 24)) {
                continue;
            }
            RemoteInstanceRecord.Builder rir = RemoteInstanceRecord.newBuilder();
            rir.setInstanceId(remoteInstance.getInstanceId());
            // Both durations are in ms; the last check-in duration is shifted for master IC
            // downtime, the initial check-in duration is not.
            rir.setDurationSinceInitialInstanceControllerCheckIn(now - remoteInstance.getInitialInstanceControllerCheckInInstant().getMillis());
            rir.setDurationSinceLastInstanceControllerCheckIn(getAdjustedLastCheckInDuration(remoteInstance, now));
            rir.setCommon(remoteInstance.getCir());
            remoteInstanceRecords.add(rir.build());

            final boolean logPusherHasShutdown = remoteInstance.getCir().getLogPusherHasShutDown();
            // A slave blocks shutdown while its log pusher has not reported shutting down and the
            // local state requests shutdown.
            if (!logPusherHasShutdown && localInstanceLatest.getDoShutDown()) {
                waitingForSlaves = true;
                reportBuilder.append(remoteInstance.getInstanceId()).append("\n");
            }
        }
        if (waitingForSlaves) {
            log.info("Still waiting for following slaves to complete logpusher pass:\n{}", reportBuilder.toString());
        }

        return remoteInstanceRecords;
    }

    public void updateTerminationNotices(List<InstanceControllerProtos.InstanceTerminationNotice> terminationNoticesList) {
        // Only stores the list; it is committed by the next pollEmrInstanceState.
        terminationNoticesLatest = terminationNoticesList;
    }

    private void commitTerminationNotices(List<InstanceTerminationNotice> terminationNoticesList) {
        // Writes each notice through the DAO unless the same termination time was already
        // committed for that instance id. The local instance uses the call without an id, other
        // instances the keyed call. A failure is logged and not remembered, so that notice is
        // retried next cycle.
        if (terminationNoticesList == null || terminationNoticesList.size() == 0) {
            return;
        }

        for (InstanceTerminationNotice n : terminationNoticesList) {
            String instanceId = n.getInstanceId();
            try {
                // avoid committing the same termination time twice
                if (terminationNoticesCommitted.containsKey(instanceId)
                        && terminationNoticesCommitted.get(instanceId) == n.getTerminationTime()) {
                    continue;
                }
                if (instanceId.equals(ec2Metadata.getInstanceId())) {
                    instanceControllerDAO.updateTerminationTime(n.getTerminationTime());
                } else {
                    instanceControllerDAO.updateTerminationTime(instanceId, n.getTerminationTime());
                }
                log.error("Set {} terminationTime {}", instanceId, n.getTerminationTime());
                terminationNoticesCommitted.put(instanceId, n.getTerminationTime());
            } catch (Exception e) {
                log.error("Fail to commit termination time for {} : {}", instanceId, e.getMessage());
            }
        }
    }

    private void updateJointStates() {
        // For each instance with remote state, compares the computed joint state with the stored
        // one. On any difference it writes the new state with the current time, reads the record
        // back from the DAO and merges it into the map.
        long now = new DateTime().getMillis();
        for (InstanceJointStatus s : instanceStatusMap.values()) {
            if (s.ris == null) {
                continue;
            }
            CommonInstanceRecord cir = s.ris.getCir();
            InstanceJointState newJointState = s.getJointState();
            // A stored change time later than now also forces a write, which replaces it with the
            // current time even when the state has not changed.
            if (newJointState == cir.getInstanceJointState() && cir.getLastJointStateChangeTime() <= now) {
                continue; // Nothing to do here.
            }
            log.info("Update {} InstanceState {} => {}",
                    new Object[]{s.instanceId, (cir.hasInstanceJointState() ?
                            cir.getInstanceJointState() : "NONE"), s.getJointState()});

            if (newJointState == InstanceJointState.DECOMMISSIONING) {
                log.info("Instance {} started DECOMMISSIONING at {}.", s.instanceId, new DateTime(now));
            } else if (newJointState == InstanceJointState.DECOMMISSIONED) {
                // The duration runs from the last stored change, e.g. DECOMMISSIONING stamped at
                // 1000000 ms and now 1300000 ms logs 300.0 seconds.
                log.info("Instance {} DECOMMISSIONED at {} and took {} seconds.", new Object[]{s.instanceId, new DateTime(now),
                        (1.0 * (now - cir.getLastJointStateChangeTime()) / 1000.0)});
            }
            instanceControllerDAO.updateInstanceJointState(s.instanceId, newJointState, now);
            // Reading the record back after the write keeps the map's change time equal to what
            // the DAO holds, which the next comparison relies on.
            RemoteInstanceState remoteInstanceNew = instanceControllerDAO.getRemoteInstanceState(
                    s.instanceId);
            synchronized (this) {
                this.instanceStatusMap.mergeEmrInstanceState(remoteInstanceNew);
            }
        }
    }

    public long getAdjustedLastCheckInDuration(RemoteInstanceState remoteInstance, long now) {
        // Example: start 1000000, adjustment 60000, last check-in 940000, now 1030000. The
        // check-in moves to 1000000, giving 30000 instead of 90000. Check-ins after the start are
        // not shifted.
        long last = remoteInstance.getLastInstanceControllerCheckInInstant().getMillis();
        // checkins from before the poller started are shifted by the master IC downtime
        if (last < pollerStartTime) {
            last += durationAdjustDueToMasterICDown;
        }
        return now - last;
    }

    /**
     * return seconds before next reboot. For a node that was rebooted before, the minimum reboot
     * gap is 2 hours. non-DN slave nodes are rebooted after 1 hour in failed state, DN slave
     * nodes are rebooted after 5 hours in failed state.
     *
     * @return 0 for immediate reboot, > 0 for suggested reboot time -1 for no reboot needed.
     */
    int getTimeInSecToReboot(SlaveRecord r) {
        // Returns -1 (no reboot) when the record is not failed or blacklisted, when the instance
        // is unknown, when it has not checked in for over a day, or when it has not checked in for
        // over 30 minutes and has a termination time before one hour from now. Otherwise the
        // result is at least 0, and 0 means reboot now.
        if (r.getState() != SlaveState.BLACKLISTED && r.getState() != SlaveState.FAILED) {
            return -1;
        }
        InstanceJointStatus s = instanceStatusMap.get(r.getInstanceId());
        if (s == null || s.getMinCheckinAgeSec() > 3600 * 24) {
            return -1;
        }
        long terminationTime = s.ris.getCir().getTerminationTime();
        // A termination time of 0 counts as unset here, so such instances can still be rebooted.
        if (s.getMinCheckinAgeSec() > 1800 && terminationTime > 0 && terminationTime < System.currentTimeMillis() + 3600 * 1000) {
            return -1;
        }

        // Use to throttle repeat reboot
        int minTimeInSecToReboot = 0;
        Long minTime = rebootInstanceThrottleMap.get(r.getInstanceId());
        if (minTime != null) {
            // A throttle time in the past yields 0, so an expired throttle has no effect.
            minTimeInSecToReboot = Math.max(0, (int) ((minTime - System.currentTimeMillis()) / 1000));
        }

        final int REBOOT_DELAY_SEC_TASK_NODE = 3600;
        final int REBOOT_DELAY_SEC_HDFS_NODE = 3600 * 5;

        boolean hdfs = instanceStatusMap.isHdfsInstance(r.getInstanceId());
        // Example: an HDFS node FAILED for 14400 s, never rebooted and not throttled, gets max(0,
        // 18000 - 14400) = 3600.
        int delay = hdfs ? REBOOT_DELAY_SEC_HDFS_NODE : REBOOT_DELAY_SEC_TASK_NODE;
        if (r.getRebootTimesCount() == 0) {
            return Math.max(minTimeInSecToReboot, delay - getSecondInState(r));
        } else {
            final int MIN_REBOOT_GAP_SEC = 2 * 3600;
            // A node already rebooted also waits 2 hours from its latest reboot. For a task node
            // failed 5400 s and rebooted 3600 s ago, this gives max(7200 - 3600, 3600 - 5400) =
            // 3600.
            minTimeInSecToReboot = Math.max(minTimeInSecToReboot, (MIN_REBOOT_GAP_SEC - getSecondSince(r.getRebootTimes(0))));
            return Math.max(minTimeInSecToReboot, delay - getSecondInState(r));
        }
    }

    int getSecondInState(SlaveRecord r) {
        // Whole seconds since the last state change, truncated by the integer division.
        return (int) ((System.currentTimeMillis() - r.getLastStateChangeTime()) / 1000);
    }

    int getSecondSinceLastReboot(SlaveRecord r) {
        // -1 when the record has no reboot times; otherwise seconds since the newest entry, index
        // 0.
        if (r.getRebootTimesCount() == 0) {
            return -1;
        }
        return (int) ((System.currentTimeMillis() - r.getRebootTimes(0)) / 1000);
    }

    int getSecondSince(long t) {
        return (int) ((System.currentTimeMillis() - t) / 1000);
    }

    /**
     * Reboot slave host in FAIL or BLACKLISTED state
     *
     * @return true if it triggers reboot without error
     */
    public boolean rebootInstance(String instanceId) {
        // The EC2 client is built once, with the default retry policy, the named signer and an
        // endpoint override when the instance data supplies one. A failed request throttles the
        // instance: 2 hours if the error message names a missing instance id, 30 minutes
        // otherwise. It then returns false.
        try {
            if (ec2 == null) {
                ClientConfiguration clientConfiguration =
                        new ClientConfiguration().withRetryPolicy(PredefinedRetryPolicies.getDefaultRetryPolicy())
                                .withSignerOverride("AWS4SignerType");
                AWSCredentialsProvider credentialsProvider = new EmrCredentialsProvider(getContext());
                ec2 = new AmazonEC2Client(credentialsProvider, clientConfiguration);

                String endpoint = getContext().getExtraInstanceData().getEc2Endpoint();
                log.info("set ec2 endpoint {}", endpoint);
                if (endpoint != null) {
                    ec2.setEndpoint(endpoint);
                }
            }

            // Sends a single instance id per request; success means the request was accepted, not
            // that the host came back.
            RebootInstancesRequest request = new RebootInstancesRequest().withInstanceIds(instanceId);
            ec2.rebootInstances(request);
            log.info("Success to rebootInstance {}", instanceId);
        } catch (Exception e) {
            if (e.getMessage().contains("InvalidInstanceID.NotFound")) {
                // longer throttle if instance missing
                rebootInstanceThrottleMap.put(instanceId, System.currentTimeMillis() + 3600 * 2 * 1000);
            } else {
                rebootInstanceThrottleMap.put(instanceId, System.currentTimeMillis() + 1800 * 1000);
            }
            log.info("Failed to rebootInstance {} {}", instanceId, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Gets the Hadoop node status from the Hadoop EMR connector.
     *
     * @return the hadoop node status.
     */
    public GetHadoopNodeStatusResponse getHadoopNodeStatus(Ec2Metadata ec2Metadata) {
        try {
            // Sends an empty request to the local connector and logs the response; any failure is
            // logged and rethrown wrapped in a RuntimeException.
            GetHadoopNodeStatusResponse response = hadoopEmrConnectorClient
                    .getHadoopNodeStatus(GetHadoopNodeStatusRequest.newBuilder().build());
            logHadoopNodeStatus(response);
            return response;
        } catch (Exception ex) {
            log.info("getHadoopNodeStatus ", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * In full mode, on cycle 0 or when cycle % 10 == 1, it writes one line per node. Otherwise it
     * writes only the count of RUNNING nodes that have containers. Memory goes from MB to GB, e.g.
     * 3072 MB prints as 3.0, and hb shows seconds since the node's last health update.
     */
    void logHadoopNodeStatus(List<Node> nodes) {
        StringBuilder sb = new StringBuilder();
        boolean full = (cycle == 0) || (cycle % 10 == 1);
        int numActive = 0;
        for (Node node : nodes) {
            double usedGB = node.usedMemoryMB;
            usedGB /= 1024;
            double availGB = node.availMemoryMB;
            availGB /= 1024;
            if (node.state == NodeState.RUNNING && node.numContainers > 0) {
                numActive++;
            }
            if (full) {
                sb.append(String.format("\n  %10s %36s C:%2d usedRAM:%4.1f avail:%4.1f hb:%5d sec %s",
                        instanceStatusMap.getInstanceId(node.hostName),
                        node.id, node.numContainers, usedGB, availGB, (System.currentTimeMillis() - node.lastHealthUpdate) / 1000, node.state));
            }
        }
        if (full) {
            log.info("{} HadoopNodeStatus:{}", nodes.size(), sb.toString());
        } else {
            log.info("{} HadoopNodeStatus with {} active nodes", nodes.size(), numActive);
        }
    }

    void logHadoopNodeStatus(GetHadoopNodeStatusResponse response) {
        StringBuilder sb = new StringBuilder();
        boolean full = (cycle == 0) || (cycle % 10 == 1);
        int numWithBlacklistTT = 0;
        // Nodes with blacklisted trackers are always listed and counted; the other nodes are
        // listed only in full mode.
        for (HadoopNodeStatus node : response.getNodeStatusesList()) {
            if (node.getNumBlacklistedTrackers() > 0) {
                numWithBlacklistTT++;
            } else if (!full) {
                continue;
            }
            sb.append(String.format("\n  %10s %15s Trackers:%d Blacklisted:%d Tasks:%d",
                    instanceStatusMap.getInstanceId(node.getHost()), node.getHost(),
                    node.getNumTaskTrackers(), node.getNumBlacklistedTrackers(), node.getNumTasks()));
        }
        if (full) {
            log.info("{} HadoopNodeStatus:{}", response.getNodeStatusesCount(), sb.toString());
        } else {
            log.info("{} HadoopNodeStatus with {} Blacklisted TTs:" + sb.toString(), response.getNodeStatusesCount(), numWithBlacklistTT);
        }
    }

    /**
     * RUNNING and IDLE records are counted as active and listed only in full mode. Every other
     * record is always listed, with its last reboot age and time to reboot when positive. An
     * exception while building stops the listing, but the lines built so far are still logged.
     */
    void logSlaveRecords(Collection<SlaveRecord> records) {
        StringBuilder sb = new StringBuilder();
        boolean full = (cycle == 0) || (cycle % 10 == 1);
        int numActive = 0;
        try {
            for (SlaveRecord r : records) {
                if (r.getState() == SlaveState.RUNNING || r.getState() == SlaveState.IDLE) {
                    numActive++;
                    if (!full) {
                        continue;
                    }
                }
                sb.append(String.format("\n  %10s %12s %6d sec %4s rc:%d %-15s",
                        (r.hasInstanceId() ? r.getInstanceId() : ""),
                        r.getState().toString(),
                        getSecondInState(r),
                        instanceStatusMap.isHdfsInstance(r.getInstanceId()) ? "HDFS" : "",
                        r.getRebootCount(),
                        r.getPrivateDnsName()));

                int lastReboot = getSecondSinceLastReboot(r);
                if (lastReboot > 0) {
                    sb.append(String.format(" rebooted %d sec ago", lastReboot));
                }
                int timeToReboot = getTimeInSecToReboot(r);
                if (timeToReboot > 0) {
                    sb.append(String.format(" reboot in %d sec", timeToReboot));
                }
            }
        } catch (Exception ex) {
            log.info("", ex);
        }
        if (full) {
            log.info("{} SlaveRecords {}", records.size(), sb.toString());
        } else {
            log.info(String.format("%d SlaveRecords active:%s others:%d%s", records.size(), numActive, records.size() - numActive, sb.toString()));
        }
    }

    private void logLocalInstanceState(LocalInstanceState s) {
        // Nothing is logged for a null state, e.g. when the DAO returned none.
        if (s == null) {
            return;
        }
        CommonInstanceRecord r = s.getCir();
        String m = String.format("LIS %d doShutdown:%s lss:%s duration:%d lba:%d provision: %s, provisionFailureReason: %s",
                s.getId(), s.getDoShutDown() ? "true" : "false", r.getLocalStartupState().toString(),
                r.getDurationSinceStartupCompleted(), r.getLastCompletedBootstrapAction(),
                r.getNodeProvisionCheckinRecord().getStatus().toString(),
                r.getNodeProvisionCheckinRecord().getFailureReason().toString());
        log.info(m);
    }

    /**
     * Outside full mode only the counts are logged. In full mode each instance is listed with its
     * adjusted check-in age in seconds, leaving out instances whose adjusted age exceeds one day.
     */
    private void logRemoteInstanceStates(Collection<RemoteInstanceState> ss, int numActive) {
        boolean full = (cycle == 0) || (cycle % 10 == 1);
        if (!full) {
            log.info("{} RemoteInstanceState active:{}", ss.size(), numActive);
            return;
        }
        StringBuilder sb = new StringBuilder();
        long now = System.currentTimeMillis();

        for (RemoteInstanceState s : ss) {
            // Skip LOST nodes excessively long time before
            int adjustedAgeSec = (int) (getAdjustedLastCheckInDuration(s, now) / 1000);
            if (adjustedAgeSec > 3600 * 24) {
                continue;
            }
            String m = String.format("\n  %10s %30s %15s ageSec:%3d",
                    s.getInstanceId(), s.getPrivateDnsName(), s.getPrivateIp(), getAdjustedLastCheckInDuration(s, now) / 1000);
            sb.append(m);
        }
        log.info("{} RemoteInstanceState active:{} : {}", new Object[]{ss.size(), numActive, sb.toString()});
    }

    private void pollEmrMetrics() {
        if (!localInstanceConfigured()) {
            return;
        }
        return;
    }


    /***
     * Terminates logpusher processes if logpusher hasn't "phoned home" in a while.
     */
    private void pollLogPusherState() {
        // Acts only when the local instance is configured and the heartbeat watcher reports the
        // log pusher as outdated. It then terminates every process found under the log pusher main
        // class name. If none is running it only logs, and this method starts no new process.
        // Errors are logged and never propagate.
        if (!localInstanceConfigured()) {
            return;
        }
        try {
            if (!logPusherWatcher.isOutdated()) {
                return;
            }

            List<ProcessDescriptor> foundProcesses = ProcessRunner.findProcess(Main.class.getName());
            if (!foundProcesses.isEmpty()) {
                log.warn("Restarting logpusher since it's state is stale");
                for (ProcessDescriptor d : foundProcesses) {
                    ProcessRunner.terminate(d.pid, d.cmd);
                }
            } else {
                log.info("Missing logpusher state and no logpusher process running");
            }
        } catch (Exception e) {
            log.info("pollLogPusherState error ", e);
        }
    }
}
