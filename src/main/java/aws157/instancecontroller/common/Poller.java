/*
 * Runs a background thread that, with a 30-second sleep between cycles, rebuilds a merged view of
 * cluster instances from local database rows, YARN ResourceManager nodes and apps, HDFS data-node
 * statuses and the health monitor, then writes derived state (slave records, joint states,
 * termination times) back through the Hibernate connector. Each cycle runs its poll steps in a
 * fixed order, so later steps such as instance-group shrinking and joint-state writes see what
 * earlier steps merged. instanceStatusMap, localInstanceLatest, slaveRecordsLatest,
 * terminationNoticesLatest and cmPollWatch are shared with the thread that calls the synchronized
 * getStatus, and this thread updates them inside synchronized blocks on the same monitor. Failed
 * or blacklisted nodes may be rebooted through EC2, with limits per cycle and per instance. Each
 * cycle can also kill a stuck metrics server or a stale log pusher, and on some cycles it syncs a
 * metrics config file with S3.
 */
package aws157.instancecontroller.common;

import amazon.emr.MetricProtos;
import amazon.emr.metrics.MetricsReader;
import amazon.emr.metrics.MetricsSaver;

import aws157.instancecontroller.InstanceControllerProtos.ClusterConfiguration.ScaleDownBehavior;
import aws157.instancecontroller.InstanceControllerProtos.CommonInstanceRecord;
import aws157.instancecontroller.InstanceControllerProtos.CommonInstanceRecord.InstanceJointState;
import aws157.instancecontroller.InstanceControllerProtos.GetStatusRequest;
import aws157.instancecontroller.InstanceControllerProtos.GetStatusResponse;
import aws157.instancecontroller.InstanceControllerProtos.InstanceGroupConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.InstanceTerminationNotice;
import aws157.instancecontroller.InstanceControllerProtos.LocalStartupState;
import aws157.instancecontroller.InstanceControllerProtos.MasterInstanceRecord;
import aws157.instancecontroller.InstanceControllerProtos.MonitorReaction;
import aws157.instancecontroller.InstanceControllerProtos.MonitorReaction.ReactionType;
import aws157.instancecontroller.InstanceControllerProtos.RemoteInstanceRecord;
import aws157.instancecontroller.InstanceControllerProtos.SlaveRecord;
import aws157.instancecontroller.InstanceControllerProtos.SlaveRecord.SlaveState;
import aws157.instancecontroller.common.HadoopConnector.DataNodeStatus;
import aws157.instancecontroller.common.InstanceJointStatusMap.InstanceJointStatus;
import aws157.instancecontroller.common.model.InstanceGroupConfigurationEntity;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.common.model.LocalInstanceState.Updater;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.ResourceManagerWebService;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.AppsResponse;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.NodeState;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.NodesResponse;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.NodesResponse.Node;
import aws157.instancecontroller.master.model.RemoteInstanceState;
import aws157.instancecontroller.master.model.SlaveRecordDbRow;
import aws157.instancecontroller.monitor.HealthMonitor;
import aws157.instancecontroller.monitor.MonitorUtils;
import aws157.instancecontroller.util.Ec2Metadata;
import aws157.instancecontroller.util.EmrCredentialsProvider;
import aws157.instancecontroller.util.EmrStopWatch;
import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.HibernateConnector;
import aws157.instancecontroller.util.ProcessRunner;
import aws157.instancecontroller.util.S3Wrapper;
import aws157.instancecontroller.util.Stoppable;
import aws157.instancecontroller.util.userdata.UserDataProvider;
import aws157.logpusher.Main;
import aws157.rpc.HadoopEmrConnectorClient;
import aws157.rpc.HadoopEmrConnectorProto.GetHadoopNodeStatusRequest;
import aws157.rpc.HadoopEmrConnectorProto.GetHadoopNodeStatusResponse;
import aws157.rpc.HadoopEmrConnectorProto.HadoopNodeStatus;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.retry.PredefinedRetryPolicies;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.RebootInstancesRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Construction alone starts polling, because the constructor ends by calling start(); stop() ends
 * the loop.
 */
public class Poller implements Stoppable {
  private static Logger log = LoggerFactory.getLogger(Poller.class);
  /**
   * Parsed once in the constructor into the client used by getHadoopNodeStatus.
   */
  static final String HADOOP_EMR_CONNECTOR_URL = "http://localhost:9100/hadoopEmrConnector/";
  /**
   * Marker file: if it exists, isGracefulShrinkEnabled returns false; its contents are never read.
   */
  static final String DISABLE_IC_GRACEFUL_SHRINK = "/home/hadoop/disable_ic_graceful_shrink";
  /**
   * This is a pause between cycles, not a fixed period: the time each cycle takes adds to it, and
   * the first cycle does not sleep.
   */
  static final int POLL_DELAY_SEC = 30;
  /**
   * Written by stop() on the caller's thread and read by runLoop on the poller thread; volatile
   * makes the write visible without locking.
   */
  private volatile boolean shutdown = false;
  final HibernateConnector hibernateConnector;
  private final ResourceManagerWebService resourceManagerWebService;
  final Ec2Metadata ec2Metadata;
  private final Context context;
  final boolean isMaster;

  private HadoopEmrConnectorClient hadoopEmrConnectorClient = null;
  private HadoopConnector hadoopConnector = null;
  /**
   * Incremented at the start of each loop pass, so it is 0 only during the constructor's initial
   * poll; the log helpers use cycle 0 or cycle % 10 == 1 to choose full reports.
   */
  int cycle = 0;
  /**
   * Assigned under the Poller monitor by pollEmrInstanceState, and only on the master; elsewhere
   * it stays null, so localInstanceConfigured stays false and the configured-only polls return
   * early.
   */
  LocalInstanceState localInstanceLatest;
  /**
   * The last slave-record map accepted by pollSlaveStatus; getStatus copies its values into each
   * response.
   */
  HashMap<String, SlaveRecord> slaveRecordsLatest = new HashMap<String, SlaveRecord>();
  /**
   * Measures time since slaveRecordsLatest was last replaced; pollSlaveStatus ignores a short node
   * list while this is under five minutes.
   */
  EmrStopWatch slaveRecordsLatestWatch = new EmrStopWatch();
  AmazonEC2Client ec2 = null;
  /**
   * Static and set when the class is initialized, so every Poller in the JVM shares it; check-ins
   * older than this are the ones the master-down adjustment applies to.
   */
  static long pollerStartTime = System.currentTimeMillis();
  HeartbeatWatcher logPusherWatcher;
  /**
   * -1 means not yet computed. pollEmrInstanceState sets it once, and because
   * getDurationAdjustMasterIcDown never returns a negative value, it is never recomputed.
   */
  long durationAdjustDueToMasterICDown = -1;
  /**
   * Caps successful reboots per cycle; runLoop resets the counter at the top of each pass, and
   * handleSlaveState increments it only after rebootInstance returns true.
   */
  static final int MAX_REBOOT_PER_CYCLE = 2;
  int numRebootCurrentCycle = 0;
  /**
   * Epoch millis of the last successful data-node fetch; the starting value of 0 lets the first
   * call fetch immediately.
   */
  long lastDataNodeRefreshTime = 0;

  boolean isMapRCluster = false;
  private OperatingSystemMXBean osBean;

  S3Wrapper s3wrapper;
  /**
   * The S3 and local modification times recorded at the last transfer in either direction; 0 means
   * no sync has happened yet, which also suppresses the changed-since-last-sync log lines.
   */
  long s3EmrMetricsConfigLastSync = 0;
  long localEmrMetricsConfigLastSync = 0;

  /**
   * Maps an instance id to the earliest epoch millis at which a reboot may be tried again;
   * rebootInstance writes it after a failure and getTimeInSecToReboot reads it.
   */
  HashMap<String, Long> rebootInstanceThrottleMap = new HashMap<String, Long>();

  /**
   * Reloaded on each configured pollInstanceGroups pass and passed to the shrink planner.
   */
  List<InstanceGroupConfiguration> igroups = new ArrayList<InstanceGroupConfiguration>();
  /**
   * Merged per-instance view joining remote instance rows with YARN node, YARN app and data-node
   * statuses; every merge or apply call in this class holds the Poller monitor, so getStatus,
   * which is synchronized, never runs during one.
   */
  InstanceJointStatusMap instanceStatusMap = new InstanceJointStatusMap();

  GracefulShrink shrinker;
  /**
   * Instance id to the termination time already persisted, so a notice repeated in every status
   * request is written once for each distinct time.
   */
  Map<String, Long> terminationNoticesCommitted = new HashMap<String, Long>();
  /**
   * Replaced whole by getStatus on the RPC thread; pollEmrInstanceState copies it under the
   * monitor before committing.
   */
  List<InstanceTerminationNotice> terminationNoticesLatest;
  HealthMonitor healthMonitor;

  /**
   * Order matters: the fields read by the poll methods are assigned first, then one
   * pollEmrInstanceState runs on the caller's thread, and only then does start() launch the loop.
   * If that initial poll throws, the exception leaves the constructor and the thread is never
   * started.
   */
  public Poller(Context context, HibernateConnector hibernateConnector,
                ResourceManagerWebService resourceManagerWebService) {
    log.info("Construct Poller");
    this.hibernateConnector = hibernateConnector;
    this.resourceManagerWebService = resourceManagerWebService;
    this.ec2Metadata = context.getEc2Metadata();
    this.context = context;
    cycle = 0;
    isMaster = UserDataProvider.getUserData().isMaster;
    osBean = ManagementFactory.getOperatingSystemMXBean();

    // The watcher over the heartbeat directory that pollLogPusherState checks for staleness.
    logPusherWatcher =
        new HeartbeatFileCreator(context.getApplicationProperties().getHeartbeatDir())
            .createLogFileWatcher();

    shrinker = new GracefulShrink(context.getExtraInstanceData());

    log.info("Create HadoopEmrConnectorClient {}", HADOOP_EMR_CONNECTOR_URL);
    try {
      // The URL constant is fixed, so the MalformedURLException branch can only come from URL
      // parsing itself; it is rethrown unchecked to fail construction.
      hadoopEmrConnectorClient = new HadoopEmrConnectorClient(new URL(HADOOP_EMR_CONNECTOR_URL));
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
    hadoopConnector = new HadoopConnector();
    healthMonitor = context.getMetricsContext().getHealthMonitor();

    // do an initial pollEmrInstanceState right away
    pollEmrInstanceState();

    start();
  }

  /**
   * Any exception aborts the rest of that pass, and no later step runs until the next cycle. After
   * 120 consecutive failed passes the RuntimeException ends the thread, which takes at least an
   * hour at the 30-second delay. A successful pass resets the count.
   */
  private void runLoop() {
    int consecutiveError = 0;
    Stopwatch stopWatch = Stopwatch.createStarted();
    while (!shutdown) {
      try {
        // The first pass starts at once; every later pass waits the full delay first.
        if (cycle > 0) {
          Thread.sleep(POLL_DELAY_SEC * 1000);
        }
        // Reset here so the logged time covers only this pass and not the sleep.
        stopWatch.reset().start();
        cycle++;
        // The reboot cap is per cycle, so it is cleared before pollHadoopStatus can trigger
        // reboots.
        numRebootCurrentCycle = 0;
        // The order matters: instance rows are merged before the Hadoop statuses that look
        // instances up by hostname, and both come before shrinking and joint-state writes, which
        // read the merged map.
        pollMasterInstanceReactions();
        pollEmrInstanceState();
        pollHadoopStatus();
        pollInstanceGroups();
        updateJointStates();
        pollEmrMetrics();
        pollLogPusherState();
        healthMonitor.checkReactions();
        consecutiveError = 0;

        // OperatingSystemMXBean returns a negative value when the load average is unavailable.
        // Otherwise it is scaled by 100 and truncated to an int, so 1.234 is recorded as 123.
        double systemLoadAverage = osBean.getSystemLoadAverage();
        if (systemLoadAverage >= 0) {
          MetricsSaver.addValue("SystemLoadAverage", (int) (100 * systemLoadAverage));
        }

        log.info("Poller cycle {} completed in {}ms", cycle,
            stopWatch.elapsed(TimeUnit.MILLISECONDS));
      } catch (Exception e) {
        // An interrupt from stop() during the sleep also lands here and is counted. The while
        // check then sees shutdown and exits.
        consecutiveError++;
        log.info("Poller failed in {}ms ", stopWatch.elapsed(TimeUnit.MILLISECONDS), e);
        if (consecutiveError >= 120) {
          throw new RuntimeException("Poller failed " + consecutiveError + " times ", e);
        }
      }
    }
  }

  /**
   * Failures are logged by message only and swallowed, so nothing is applied to the map for that
   * cycle and the rest of the cycle continues.
   */
  private void pollYarnRunningApps() {
    try {
      List<AppsResponse.App> apps = resourceManagerWebService.getApps(AppsResponse.AppState.RUNNING);
      synchronized (this) {
        instanceStatusMap.applyYarnAppStatuses(apps);
      }
    } catch (Exception e) {
      log.info("pollYarnRunningApps error {}", e.getMessage());
    }
  }

  /**
   * Returns false only when the marker file exists; when it does not, both remaining paths return
   * true.
   */
  private boolean isGracefulShrinkEnabled() {
    if (FileUtils.fileExists(DISABLE_IC_GRACEFUL_SHRINK)) {
      return false;
    }

    if (Strings.isNullOrEmpty(context.getExtraInstanceData().releaseLabel)) {
      // omit the null case
      return true;
    }

    return true;
  }

  /**
   * Calls equals on the enum constant, so a null configured behaviour yields false rather than
   * throwing.
   */
  private boolean isHourlyBoundaryTerminationEnabled() {
    return ScaleDownBehavior.TERMINATE_AT_INSTANCE_HOUR.equals(context.getScaleDownBhehavior());
  }

  /**
   * Gates, in order: the local instance has finished startup; getStatus has been called at least
   * once (cmPollWatch is non-null) and within the last 3600 seconds; and at least one of
   * hour-boundary termination or graceful shrink is enabled. Only then is a shrink plan computed,
   * and a non-empty plan is executed. Errors are logged and swallowed.
   */
  private void pollInstanceGroups() {
    try {
      if (!localInstanceConfigured()) {
        return;
      }
      igroups = InstanceGroupConfigurationEntity.fetchAll(hibernateConnector);
      // A map of 200 or fewer instances is printed every cycle; larger maps print only on odd
      // cycles. For 500 instances, that means cycles 1, 3, 5 and so on.
      if (cycle % 2 == 1 || instanceStatusMap.instances.size() <= 200) {
        instanceStatusMap.logPrettyPrint();
      }
      // cmPollWatch is created by the first getStatus call, so until then no shrink is attempted.
      if (cmPollWatch == null) {
        log.info("Skip GracefulShrink waiting for CM poll");
        return;
      }
      if (cmPollWatch.elapsedSeconds() > 60 * 60) {
        log.info("Skip GracefulShrink as no CM poll for {} seconds", cmPollWatch.elapsedSeconds());
        return;
      }

      if (!isHourlyBoundaryTerminationEnabled() && !isGracefulShrinkEnabled()) {
        log.info("Skip Hourly Boundary Termination and GracefulShrink as they are disabled.");
        return;
      }

      // The hour-boundary flag is passed separately, so the planner can act when only that mode is
      // enabled.
      GracefulShrink.ShrinkPlan plan =
          shrinker.evaluateShrinkUnshrink(instanceStatusMap, igroups,
              isHourlyBoundaryTerminationEnabled());
      if (!plan.isEmpty()) {
        shrinker.executeShrinkPlan(plan);
        // update hadoop statuses after the shrink
        pollHadoopStatus();
        instanceStatusMap.logPrettyPrint();
      }
    } catch (Exception e) {
      log.info("pollInstanceGroups error ", e);
    }
  }

  /**
   * The Thread object is built by a field initializer before the constructor body runs, but it
   * starts only in start(); a Java Thread can start once, so a second start() call throws
   * IllegalThreadStateException.
   */
  Thread thread = new Thread("Poller") {
    @Override
    public void run() {
      runLoop();
    }
  };

  public void start() {
    thread.start();
  }

  @Override
  public void stop(boolean join) throws InterruptedException {
    // The flag is set before the interrupt, so a loop woken from its sleep sees shutdown on its
    // next check. With join, the caller blocks until runLoop returns.
    shutdown = true;
    thread.interrupt();
    if (join) {
      thread.join();
    }
  }

  public void pollMasterInstanceReactions() {
    // Master only. It pushes this instance's current metric values to the health monitor, then
    // forwards any KILL or CLEAR reaction queued under this instance id. Each reaction is
    // acknowledged before it is handed to the executor; other reaction types are left alone.
    if (isMaster) {
      healthMonitor.updateMetric(ec2Metadata.getInstanceId(), context.getMetricsContext()
          .getInstanceMetricProfile().getMetrics().values(), true);

      // The reaction map is read under the monitor's read lock, and the finally block releases it
      // even if forwarding throws.
      healthMonitor.getReactionMapLock().readLock().lock();
      try {
        if (healthMonitor.getReactionMap().containsKey(ec2Metadata.getInstanceId())) {
          for (MonitorReaction reaction : healthMonitor.getReactionMap().get(
              ec2Metadata.getInstanceId())) {
            if (reaction.getReactionType().equals(ReactionType.KILL)
                || reaction.getReactionType().equals(ReactionType.CLEAR)) {
              log.info("Get reaction for Master from Monitor: {} {}", ec2Metadata.getInstanceId(),
                  gson.toJson(reaction));
              context.getMetricsContext().getHealthMonitor().setReactionAck(reaction);
              context.getMetricsContext().getMonitorReactionExecutor().addReaction(reaction);
            }
          }
        }
      } finally {
        healthMonitor.getReactionMapLock().readLock().unlock();
      }
    }
  }

  public void pollEmrInstanceState() {
    // On the master this refreshes localInstanceLatest. On every node it commits pending
    // termination notices, fetches deduplicated remote instance rows, sets the one-time check-in
    // adjustment, publishes the ActiveEmrInstance metric and merges the rows into the status map.
    if (isMaster) {
      // update the LocalInstanceState we shared with the rpc handler thread
      LocalInstanceState localInstance = LocalInstanceState.fetch(hibernateConnector);
      logLocalInstanceState(localInstance);
      // The database fetch happens before this lock, so getStatus only waits for the reference
      // swap.
      synchronized (this) {
        localInstanceLatest = localInstance;
      }
    }

    // merge in latest termination notices received from ClusterManager
    List<InstanceTerminationNotice> terminationNotices = null;
    synchronized (this) {
      if (terminationNoticesLatest != null) {
        // copy so the list is not shared with the rpc handler thread
        terminationNotices = new ArrayList<InstanceTerminationNotice>(terminationNoticesLatest);
      }
    }
    // Runs outside the lock and returns at once for a null or empty list.
    commitTerminationNotices(terminationNotices);

    // compute adjustment to EMR instance check-in age one-time on startup
    HashMap<String, RemoteInstanceState> remoteInstances = fetchRemoteInstanceStatesDistinct();
    // Computed on the first call only, which is the constructor's initial poll, so it captures how
    // stale check-ins were when this process started.
    if (durationAdjustDueToMasterICDown < 0) {
      durationAdjustDueToMasterICDown = getDurationAdjustMasterIcDown(remoteInstances.values());
      log.info("durationAdjustDueToMasterICDown {} ms", durationAdjustDueToMasterICDown);
    }

    // count EMR active instances for metrics
    long activeLastCheckInThresholdMs = 300000L;
    // An instance counts as active while now minus its last check-in is below the adjustment plus
    // 300000 ms. With a 600000 ms adjustment, a check-in 720000 ms old still counts, because
    // 720000 < 900000.
    int numEmrActiveInsatnces = 0;
    long now = System.currentTimeMillis();
    for (RemoteInstanceState ri : remoteInstances.values()) {
      long last = ri.getLastInstanceControllerCheckInInstant().getMillis();
      if (last + durationAdjustDueToMasterICDown + activeLastCheckInThresholdMs > now) {
        numEmrActiveInsatnces++;
      }
    }
    MetricsSaver.addValue("ActiveEmrInstance", numEmrActiveInsatnces);

    synchronized (this) {
      // Merged from a fetch done outside the lock; only the map update itself is synchronized.
      instanceStatusMap.mergeEmrInstanceStates(remoteInstances.values());
    }
  }

  /**
   * Returns how long before pollerStartTime the newest remote check-in happened. A check-in later
   * than the start is clamped to the start, which gives 0, and with no rows the start time itself
   * is used, which also gives 0. Example: start at 1000000 and newest check-in at 400000 gives
   * 600000 ms.
   */
  public static long getDurationAdjustMasterIcDown(Collection<RemoteInstanceState> remoteInstances) {
    // -1 works as the "none seen" sentinel because real epoch millis are positive.
    long lastICheckInTimeBeforeStart = -1;
    for (RemoteInstanceState ri : remoteInstances) {
      long last = ri.getLastInstanceControllerCheckInInstant().getMillis();
      lastICheckInTimeBeforeStart = Math.max(lastICheckInTimeBeforeStart, last);
    }
    if (lastICheckInTimeBeforeStart < 0) {
      // there are no remote instances
      lastICheckInTimeBeforeStart = pollerStartTime;
    }
    // guard against case where IC checked in after master start
    lastICheckInTimeBeforeStart = Math.min(lastICheckInTimeBeforeStart, pollerStartTime);
    // Never negative, because the line above caps the check-in at pollerStartTime.
    return pollerStartTime - lastICheckInTimeBeforeStart;
  }

  /**
   * fetch RemoteInstanceStates de-duping returns by most recent checkin for a common hostname.
   */
  protected HashMap<String, RemoteInstanceState> fetchRemoteInstanceStatesDistinct() {
    // When several rows share a private DNS name, the one with the latest check-in stays and the
    // others are marked legacy. On a tie, the row already recorded for that host stays. Example:
    // host h has row A checked in 10 s ago and row B 500 s ago, so B is legacy. With three rows,
    // each new one is compared against the current winner.
    HashMap<String, RemoteInstanceState> remoteInstances =
        RemoteInstanceState.fetchAll(hibernateConnector);

    HashMap<String, String> hostActiveInstanceIdMap = new HashMap<String, String>();
    List<String> legacyInstanceIds = new ArrayList<String>();
    for (RemoteInstanceState ris : remoteInstances.values()) {
      // The map holds the winner so far for each host, so each row is compared against one
      // survivor and not against all earlier rows.
      String instanceIdOther = hostActiveInstanceIdMap.get(ris.getPrivateDnsName());
      RemoteInstanceState risActive = ris;
      if (instanceIdOther != null) {
        RemoteInstanceState risOther = remoteInstances.get(instanceIdOther);
        RemoteInstanceState risLegacy;

        if (ris.getLastInstanceControllerCheckInInstant().getMillis() <= risOther
            .getLastInstanceControllerCheckInInstant().getMillis()) {
          risLegacy = ris;
          risActive = risOther;
        } else {
          risLegacy = risOther;
          risActive = ris;
        }
        log.info("Detected legacy:{} {}sec active:{} {}sec for {}",
            risLegacy.getInstanceId(), risLegacy.getICCheckinAgeSec(),
            risActive.getInstanceId(), risActive.getICCheckinAgeSec(),
            ris.getPrivateDnsName());
        legacyInstanceIds.add(risLegacy.getInstanceId());
      }
      // Records the winner, which may be the row already stored, so later rows for the same host
      // compare against it.
      hostActiveInstanceIdMap.put(ris.getPrivateDnsName(), risActive.getInstanceId());
    }

    if (legacyInstanceIds.size() > 0) {
      // Removal goes through the iterator, because removing from the HashMap directly while
      // iterating would throw ConcurrentModificationException.
      Iterator<Entry<String, RemoteInstanceState>> it = remoteInstances.entrySet().iterator();
      while (it.hasNext()) {
        Entry<String, RemoteInstanceState> e = it.next();
        if (legacyInstanceIds.contains(e.getKey())) {
          it.remove();
        }
      }
      // Legacy ids are deleted from both the remote-instance and slave-record tables, so later
      // fetches no longer see them.
      RemoteInstanceState.deleteRows(hibernateConnector, legacyInstanceIds);
      SlaveRecordDbRow.deleteRows(hibernateConnector, legacyInstanceIds);
    }

    return remoteInstances;
  }

  private boolean localInstanceConfigured() {
    // True only once the master's local startup state is COMPLETED; the instance-group, Hadoop,
    // metrics and log-pusher polls all return early until then.
    return localInstanceLatest != null
        && localInstanceLatest.getCir().getLocalStartupState() == LocalStartupState.COMPLETED;
  }

  public void pollHadoopStatus() {
    // Data nodes come first, then YARN nodes, then YARN apps. An exception from pollSlaveStatus
    // skips the app poll for this call, but pollHdfsDataNodeStatuses and pollYarnRunningApps catch
    // their own errors.
    try {
      if (!localInstanceConfigured()) {
        // avoid null exception with missing InstanceState fields
        log.info("Skip polling Hadoop Status as instance not configured");
        return;
      }
      pollHdfsDataNodeStatuses();
      pollSlaveStatus();
      pollYarnRunningApps();
    } catch (Exception e) {
      log.info("pollHadoopStatus error ", e);
    }
  }

  void pollHdfsDataNodeStatuses() {
    // Refreshes at most once every 50 s. With a last refresh at t, a call at t+30 s returns early
    // and a call at t+60 s fetches, so the 30-second cycle usually refreshes every other pass.
    final long REFRESH_PERIOD = 50 * 1000;
    if (lastDataNodeRefreshTime + REFRESH_PERIOD >= System.currentTimeMillis()) {
      return;
    }
    try {
      TreeMap<String, DataNodeStatus> nodes = hadoopConnector.getDataNodeStatuses();
      synchronized (this) {
        // The timestamp is set only after a successful fetch, so a failed fetch is retried on the
        // very next call.
        lastDataNodeRefreshTime = System.currentTimeMillis();
        instanceStatusMap.applyDataNodeStatuses(nodes.values());
      }
    } catch (Exception e) {
      log.info("Failed to getDataNodeStatuses ", e);
    }
  }

  public HashMap<String, SlaveRecord> pollSlaveStatus() {
    // Converts each YARN node into a slave state: UNHEALTHY becomes BLACKLISTED, LOST becomes
    // FAILED, DECOMMISSIONED becomes IDLE and anything else becomes RUNNING, which is counted as
    // active. A null node list is treated as empty.
    HashMap<String, SlaveRecord> output = new HashMap<String, SlaveRecord>();
    List<NodesResponse.Node> nodes = resourceManagerWebService.getNodes();
    if (nodes == null) {
      nodes = new ArrayList<>();
    }
    HashMap<String, SlaveRecord> records = SlaveRecordDbRow.fetchAll(hibernateConnector);
    int activeSlaveCount = 0;
    for (Node n : nodes) {
      SlaveRecord.SlaveState slaveState;
      if (n.state == NodeState.UNHEALTHY) {
        slaveState = SlaveRecord.SlaveState.BLACKLISTED;
      } else if (n.state == NodeState.LOST) {
        // A LOST node whose instance has not checked in for more than 86400 s is dropped from the
        // output entirely. A LOST host unknown to the map is still reported as FAILED.
        InstanceJointStatus s = instanceStatusMap.getFromHostname(n.hostName);
        if (s == null || s.getMinCheckinAgeSec() <= 86400)
          slaveState = SlaveRecord.SlaveState.FAILED;
        else
          continue;
      } else if (n.state == NodeState.DECOMMISSIONED) {
        slaveState = SlaveRecord.SlaveState.IDLE;
      } else {
        slaveState = SlaveRecord.SlaveState.RUNNING;
        activeSlaveCount++;
      }

      // May write to the database and may trigger a reboot, even when the list is later skipped as
      // partial.
      SlaveRecord slaveRecord = handleSlaveState(n.hostName, slaveState, records);
      output.put(n.hostName, slaveRecord);
    }

    log.info("Active hadoop slave number: {}", activeSlaveCount);
    MetricsSaver.addValue("ActiveHadoopSlave", activeSlaveCount);

    // don't apply an empty or partial node list from ResourceManager unless it persists
    if (nodes.size() < 0.80 * slaveRecordsLatest.size()
        && slaveRecordsLatestWatch.elapsedSeconds() < 5 * 60) {
      // Reached when fewer nodes came back than 80% of the records last accepted, within 300 s of
      // the last accept. Example: 20 records and 15 nodes gives 15 < 16, so the list is skipped;
      // once five minutes pass, the short list is accepted. An empty previous map never triggers
      // the skip.
      log.warn("Skip applying {} nodes returned from ResourceManager",
          (nodes.size() == 0) ? "empty" : "partial");
    } else {
      synchronized (this) {
        // Resetting on accept makes the five-minute grace period count from the last good list.
        slaveRecordsLatestWatch.reset();
        slaveRecordsLatest = output;
        instanceStatusMap.applyYarnNodeStatuses(nodes);
      }
    }
    // Returned even when not published, so callers see this pass's records either way.
    return output;
  }

  /**
   * Used to render monitor reactions in log lines.
   */
  private static final Gson gson = MonitorUtils.getMonitorGsonForLog();

  /**
   * Decides the record published for one host and persists changes. A host with no known instance
   * id gets a transient record that is never stored. A missing row is created. A REBOOTING record
   * less than 5 minutes old is returned unchanged. The same state for the same instance may lead
   * to a reboot. Any other difference is written as a state change with a fresh timestamp.
   */
  public SlaveRecord handleSlaveState(String privateDNSName, SlaveRecord.SlaveState state,
      HashMap<String, SlaveRecord> records) {

    // The id is resolved through the merged status map, so a host is only tracked once its
    // instance row has been merged.
    String instanceId = instanceStatusMap.getInstanceId(privateDNSName);
    SlaveRecord r;
    if (instanceId == null) {
      r = SlaveRecord.newBuilder().setPrivateDnsName(privateDNSName).setHasFailed(false).build();
    } else {
      r = records.get(instanceId);
      if (r == null) {
        // create new row in DB with current record state
        r = SlaveRecordDbRow.create(hibernateConnector, instanceId, privateDNSName, state);
      } else if (r.getState() == SlaveState.REBOOTING
          && System.currentTimeMillis() - r.getLastStateChangeTime() < 5 * 60 * 1000L) {
        // continue in REBOOT state for at least 5 minutes
      } else {
        // Unchanged state for the same instance is the only path that can reboot; a change of
        // state or instance id instead restarts the timer below.
        if (state == r.getState() && r.hasInstanceId() && instanceId.equals(r.getInstanceId())) {
          if (state == SlaveState.BLACKLISTED || state == SlaveState.FAILED) {
            if (UserDataProvider.getUserData().isPrivateSubnetCluster) {
              // don't reboot node in private subnet, can't reboot
            } else {
              // getTimeInSecToReboot returns 0 when a reboot is due now, a positive number of
              // seconds still to wait, or -1 for never.
              int timeToReboot = getTimeInSecToReboot(r);
              if (timeToReboot == 0) {
                // When the per-cycle cap is reached, the node stays due and is retried next cycle,
                // because the stored record is unchanged.
                if (numRebootCurrentCycle >= MAX_REBOOT_PER_CYCLE) {
                  log.info(String.format(
                      "Instance %s in %s for %d seconds, future reboot",
                      r.getInstanceId(), r.getState().toString(), getSecondInState(r)));
                } else {
                  log.info(String.format(
                      "Instance %s in %s for %d seconds, rebooting ...", r.getInstanceId(), r
                          .getState().toString(), getSecondInState(r)));
                  // On failure, rebootInstance sets the throttle entry and the record is left as
                  // is, so the wait is then governed by that throttle.
                  boolean ok = rebootInstance(r.getInstanceId());
                  if (ok) {
                    numRebootCurrentCycle++;
                    // Reboot times are kept newest first, with the new time plus up to 5 earlier
                    // ones, so at most 6 entries. With [t5..t1] stored, the list becomes [now,
                    // t5..t1], and on the next reboot t1 is dropped.
                    final int REBOOT_TIME_TOKEEP = 5;
                    long now = System.currentTimeMillis();
                    List<Long> rebootTimes = new ArrayList<Long>();
                    rebootTimes.add(now);
                    List<Long> existing = r.getRebootTimesList();
                    for (int i = 0; i < existing.size() && i < REBOOT_TIME_TOKEEP; i++) {
                      rebootTimes.add(existing.get(i));
                    }
                    SlaveRecord newRecord =
                        SlaveRecord.newBuilder(r).setLastStateChangeTime(now)
                            .setRebootCount(r.getRebootCount() + 1).setState(SlaveState.REBOOTING)
                            .clearRebootTimes().addAllRebootTimes(rebootTimes).build();
                    // The record moves to REBOOTING with lastStateChangeTime set to now, which
                    // starts the 5-minute hold checked above.
                    SlaveRecordDbRow.update(hibernateConnector, newRecord);
                  }
                }
              } else if (timeToReboot > 0 && Integer.bitCount(timeToReboot / 60) == 1) {
                log.info(String.format(
                    "Instance %s in %s for %d seconds, will be rebooted in %d sec",
                    r.getInstanceId(), r.getState().toString(), getSecondInState(r), timeToReboot));
              }
            }
          }
        } else {
          log.info("SlaveRecord {} changed state from {} to " + state,
              instanceId, records.get(instanceId).getState());
          // state has changed
          r =
              SlaveRecord.newBuilder(r).setState(state).setInstanceId(instanceId)
                  .setLastStateChangeTime(System.currentTimeMillis()).build();
          SlaveRecordDbRow.update(hibernateConnector, r);
        }
      }
    }
    return r;
  }

  /**
   * Null until the first getStatus call, and reset by every call, so elapsedSeconds measures the
   * time since the last status request.
   */
  EmrStopWatch cmPollWatch;

  /**
   * Synchronized on the Poller, so it never runs during this class's synchronized merges. It
   * records the incoming termination notices for the poll thread to commit, then builds the reply:
   * the apps-ready flag, the master record, one record per remote instance, and the slave records
   * last accepted.
   */
  public synchronized void getStatus(GetStatusRequest request, GetStatusResponse.Builder response) {
    if (cmPollWatch == null) {
      cmPollWatch = new EmrStopWatch();
    }
    cmPollWatch.reset();

    // Only the reference is stored here; pollEmrInstanceState copies the list under the monitor
    // before using it.
    terminationNoticesLatest = request.getTerminationNoticesList();

    // report AppsReadyToShutDown state to ClusterManager
    boolean isAppsReadyToShutDown = localInstanceLatest.isAppsReadyToShutDown();
    response.setAppsReadyToShutDown(isAppsReadyToShutDown);
    if (isAppsReadyToShutDown) {
      log.info("Reported isAppsReadyToShutDown true to ClusterManager.");
    }

    MasterInstanceRecord.Builder masterRecord = MasterInstanceRecord.newBuilder();
    masterRecord.setCommon(localInstanceLatest.getCir());
    response.setMasterInstanceStatus(masterRecord.build());
    logLocalInstanceState(localInstanceLatest);

    // add in remote records and track slaves whose logpusher has not shut down yet
    long now = new DateTime().getMillis();
    boolean waitingForSlaves = false;
    StringBuilder reportBuilder = new StringBuilder();
    for (InstanceJointStatus s : instanceStatusMap.values()) {
      RemoteInstanceState remoteInstance = s.ris;
      // && binds tighter than ||, so an entry is skipped when it has no row, or when it is LOST
      // and its newest check-in is over 24 hours old.
      if (s.ris == null || s.jointState == InstanceJointState.LOST
          && s.getMinCheckinAgeSec() > 24 * 3600) {
        // Don't report to CM if the instance has a lost state for too long and no one do anything
        // about it.
        continue;
      }

      RemoteInstanceRecord.Builder rir = RemoteInstanceRecord.newBuilder();
      rir.setInstanceId(remoteInstance.getInstanceId());

      // The time since the initial check-in is unadjusted, while the time since the last check-in
      // has the master-down adjustment applied.
      rir.setDurationSinceInitialInstanceControllerCheckIn(now
          - remoteInstance.getInitialInstanceControllerCheckInInstant().getMillis());
      rir.setDurationSinceLastInstanceControllerCheckIn(getAdjustedLastCheckInDuration(
          remoteInstance, now));
      rir.setCommon(remoteInstance.getCir());
      response.addRemoteInstanceStatus(rir.build());

      boolean logPusherHasShutdown = remoteInstance.getCir().getLogPusherHasShutDown();
      // Slaves count as pending only while the local instance is shutting down and their log
      // pusher has not reported shutdown.
      if (!logPusherHasShutdown && localInstanceLatest.getDoShutDown()) {
        waitingForSlaves = true;
        reportBuilder.append(remoteInstance.getInstanceId());
        reportBuilder.append("\n");
      }
    }

    // send latest SlaveState
    for (SlaveRecord r : slaveRecordsLatest.values()) {
      // These come from the last accepted list, which may be older than the current cycle when
      // recent node lists were skipped as partial.
      response.addSlaveStatus(r);
    }

    if (waitingForSlaves) {
      log.info("Still waiting for following slaves to complete logpusher pass:\n{}",
          reportBuilder.toString());
    }
  }

  private void commitTerminationNotices(List<InstanceTerminationNotice> notices) {
    // A notice already committed with the same time is skipped, while a new time for the same
    // instance is written again. A failed write is logged and not recorded, so the next cycle
    // retries it.
    if (notices == null || notices.size() == 0) {
      return;
    }

    for (InstanceTerminationNotice n : notices) {
      String instanceId = n.getInstanceId();
      try {
        if (terminationNoticesCommitted.containsKey(instanceId)
            && terminationNoticesCommitted.get(instanceId).longValue() == n.getTerminationTime()) {
          // already committed prior, skip
          continue;
        }
        // A notice for this instance goes to the local-instance Updater; any other instance id
        // updates its remote-instance row.
        if (instanceId.equals(ec2Metadata.getInstanceId())) {
          Updater updater = new Updater(hibernateConnector);
          updater.setTerminationTime(n.getTerminationTime());
        } else {
          RemoteInstanceState.updateTerminationTime(hibernateConnector, instanceId,
              n.getTerminationTime());
        }
        log.error("Set {} terminationTime {}", instanceId, n.getTerminationTime());
        // Recorded only after the write call returns without throwing.
        terminationNoticesCommitted.put(instanceId, n.getTerminationTime());
      } catch (Exception e) {
        log.error("Fail to commit termination time for {} : {}", instanceId, e.getMessage());
      }
    }
  }

  private void updateJointStates() {
    // For each instance that has a row, writes the computed joint state when it differs from the
    // stored one, or when the stored change time lies in the future. The row is then re-read and
    // merged, so the next tick compares against what was just written.
    long now = new DateTime().getMillis();
    for (InstanceJointStatus s : instanceStatusMap.values()) {
      if (s.ris == null) {
        continue;
      }
      CommonInstanceRecord cir = s.ris.getCir();
      // if InstanceState does not have a joint state update from computed value
      InstanceJointState newJointState = s.jointState;
      // A stored change time later than now also forces a rewrite, which stamps it with the
      // current time.
      if (newJointState == cir.getInstanceJointState()
          && cir.getLastJointStateChangeTime() <= now) {
        // skip updating when joint state has not changed and it is not a future state
        // change
        continue;
      }
      log.info("Update {} InstanceState {} => {}", s.instanceId,
          cir.hasInstanceJointState() ? cir.getInstanceJointState() : "NONE", s.jointState);
      if (newJointState == InstanceJointState.DECOMMISSIONING) {
        log.info("Instance {} started DECOMMISSIONING at {}.", s.instanceId, new DateTime(now));
      } else if (newJointState == InstanceJointState.DECOMMISSIONED) {
        // The time is measured from the previous joint-state change, so 90500 ms is logged as 90.5
        // seconds.
        log.info("Instance {} DECOMMISSIONED at {} and took {} seconds.", s.instanceId,
            new DateTime(now),
            (now - cir.getLastJointStateChangeTime()) * 1.0 / 1000);
      }
      RemoteInstanceState
          .updateInstanceJointState(hibernateConnector, s.instanceId, newJointState, now);

      // reflect joint state update in s.ris so it can be used in next clock tick
      RemoteInstanceState remoteInstanceNew =
          RemoteInstanceState.fetchOneRead(hibernateConnector, s.instanceId);
      synchronized (this) {
        instanceStatusMap.mergeEmrInstanceState(remoteInstanceNew);
      }
    }
  }

  /**
   * Adjust age of last IC check-in making up for period where Master InstanceController was down
   */
  public long getAdjustedLastCheckInDuration(RemoteInstanceState remoteInstance, long now) {
    // Only check-ins before this poller started get the adjustment. Example: with a 600000 ms
    // adjustment, a pre-start check-in 700000 ms before now is reported as 100000 ms; a check-in
    // after the start is reported as its raw age.
    long last = remoteInstance.getLastInstanceControllerCheckInInstant().getMillis();
    if (last < pollerStartTime) {
      last += durationAdjustDueToMasterICDown;
    }
    return now - last;
  }

  /**
   * decides if a failed instance should be rebooted or not
   *
   * @param r the slave to evaluate for reboot
   * @return -1 if should not be rebooted. Else return the second before it can be rebooted
   */
  int getTimeInSecToReboot(SlaveRecord r) {
    // Returns -1 unless the record is BLACKLISTED or FAILED and its instance has checked in within
    // 24 hours. Otherwise the result is the largest of three waits: the remaining failure
    // throttle, the remaining 2-hour gap since the last reboot, and the remaining state delay.
    // None can push it below 0. Example: a task node FAILED for 3000 s with no history gets max(0,
    // 3600 - 3000) = 600.
    if (r.getState() != SlaveState.BLACKLISTED && r.getState() != SlaveState.FAILED) {
      return -1;
    }
    InstanceJointStatus s = instanceStatusMap.get(r.getInstanceId());
    if (s == null || s.getMinCheckinAgeSec() > 24 * 3600) {
      // wait for instance check in first
      return -1;
    }
    long terminationTime = s.ris.getCir().getTerminationTime();
    // A node that has been silent for over 30 minutes and is due to terminate within the next hour
    // is left alone.
    if (s.getMinCheckinAgeSec() > 30 * 60 && terminationTime > 0
        && terminationTime < System.currentTimeMillis() + 3600 * 1000) {
      // node is already scheduled to be terminated, no reboot.
      return -1;
    }

    // honor the throttle set by an earlier failed reboot attempt
    int minTimeInSecToReboot = 0;
    Long minTime = rebootInstanceThrottleMap.get(r.getInstanceId());
    if (minTime != null) {
      // A throttle time in the past gives 0, not a negative wait.
      minTimeInSecToReboot =
          Math.max(0, (int) ((minTime.longValue() - System.currentTimeMillis()) / 1000));
    }

    final int REBOOT_DELAY_SEC_TASK_NODE = 60 * 60;
    final int REBOOT_DELAY_SEC_HDFS_NODE = 5 * 60 * 60;

    // HDFS nodes wait 5 hours in a failed state before a reboot, and task nodes wait 1 hour.
    boolean hdfs = instanceStatusMap.isHdfsInstance(r.getInstanceId());
    int delay = hdfs ? REBOOT_DELAY_SEC_HDFS_NODE : REBOOT_DELAY_SEC_TASK_NODE;

    if (r.getRebootTimesCount() == 0) {
      return Math.max(minTimeInSecToReboot, delay - getSecondInState(r));
    } else {
      final int MIN_REBOOT_GAP_SEC = 120 * 60;
      // getRebootTimes(0) is the newest reboot, because handleSlaveState stores them newest first.
      // Example: an HDFS node rebooted 3600 s ago and in its state for 21600 s gives max(7200 -
      // 3600, 18000 - 21600) = 3600.
      minTimeInSecToReboot =
          Math.max(minTimeInSecToReboot, MIN_REBOOT_GAP_SEC - getSecondSince(r.getRebootTimes(0)));
      return Math.max(minTimeInSecToReboot, delay - getSecondInState(r));
    }
  }

  int getSecondInState(SlaveRecord r) {
    // Whole seconds since the last state change, truncated toward zero.
    return (int) ((System.currentTimeMillis() - r.getLastStateChangeTime()) / 1000);
  }

  int getSecondSinceLastReboot(SlaveRecord r) {
    // -1 when the record has no reboot history; logSlaveRecords prints only positive values.
    if (r.getRebootTimesCount() == 0) {
      return -1;
    }
    return (int) ((System.currentTimeMillis() - r.getRebootTimes(0)) / 1000);
  }

  int getSecondSince(long t) {
    return (int) ((System.currentTimeMillis() - t) / 1000);
  }

  public boolean rebootInstance(String instanceId) {
    // The EC2 client is built lazily on the first call and then reused, with the SDK default retry
    // policy, the SigV4 signer and an optional endpoint override. Any failure returns false and
    // sets a throttle: 120 minutes when the message reports the instance ID as not found, 30
    // minutes otherwise.
    try {
      if (ec2 == null) {
        ClientConfiguration clientConfiguration =
            new ClientConfiguration().withRetryPolicy(PredefinedRetryPolicies
                .getDefaultRetryPolicy()).withSignerOverride("AWS4SignerType");

        AWSCredentialsProvider credentialsProvider = new EmrCredentialsProvider(context);
        ec2 = new AmazonEC2Client(credentialsProvider, clientConfiguration);
        String endpoint = context.getExtraInstanceData().getEc2Endpoint();
        log.info("set ec2 endpoint {}", endpoint);
        if (endpoint != null) {
          // Without an override, the client keeps the SDK's default endpoint.
          ec2.setEndpoint(endpoint);
        }
      }

      RebootInstancesRequest request = new RebootInstancesRequest().withInstanceIds(instanceId);
      ec2.rebootInstances(request);
      log.info("Success to rebootInstance {}", instanceId);
      return true;
    } catch (Exception e) {
      if (e.getMessage().contains("InvalidInstanceID.NotFound")) {
        rebootInstanceThrottleMap.put(instanceId, System.currentTimeMillis() + 120 * 60 * 1000);
      } else {
        // reboot, if any, is delayed to after 30 min
        rebootInstanceThrottleMap.put(instanceId, System.currentTimeMillis() + 30 * 60 * 1000);
      }
      log.info("Failed to rebootInstance {} {}", instanceId, e.getMessage());
      return false;
    }
  }

  public GetHadoopNodeStatusResponse getHadoopNodeStatus(Ec2Metadata ec2Metadata) {
    try {
      // Sends an empty request, logs the reply, and turns any failure into a RuntimeException
      // after logging it.
      GetHadoopNodeStatusResponse response =
          hadoopEmrConnectorClient.getHadoopNodeStatus(GetHadoopNodeStatusRequest.newBuilder()
              .build());
      logHadoopNodeStatus(response);
      return response;
    } catch (Exception ex) {
      log.info("getHadoopNodeStatus ", ex);
      throw new RuntimeException(ex);
    }
  }

  void logHadoopNodeStatus(List<NodesResponse.Node> nodes) {
    StringBuilder sb = new StringBuilder();
    // Full reports happen on cycles 0, 1, 11, 21 and so on; other cycles log only a count of
    // RUNNING nodes that have containers. Memory is converted from MB, so 3072 MB prints as 3.0,
    // and heartbeat age is printed in seconds.
    boolean full = cycle == 0 || cycle % 10 == 1; // full report per 10 cycle for large clusters
    int numActive = 0;
    for (NodesResponse.Node node : nodes) {
      double usedGB = node.usedMemoryMB;
      usedGB /= 1024.0;
      double availGB = node.availMemoryMB;
      availGB /= 1024.0;
      if (node.state == NodeState.RUNNING && node.numContainers > 0) {
        numActive++;
      }
      // NOTE: using fixed width columns to remove all variance from log for easier visual
      // dev/debug
      if (full) {
        sb.append(String.format("\n  %10s %36s C:%2d usedRAM:%4.1f avail:%4.1f hb:%5d sec %s",
            instanceStatusMap.getInstanceId(node.hostName),
            node.id, node.numContainers, usedGB, availGB,
            (System.currentTimeMillis() - node.lastHealthUpdate) / 1000,
            node.state));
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
    boolean full = cycle == 0 || cycle % 10 == 1; // full report per 10 cycle for large clusters
    int numWithBlacklistTT = 0;
    for (HadoopNodeStatus node : response.getNodeStatusesList()) {
      // Nodes with blacklisted trackers are always listed; the others appear only in full reports.
      if (node.getNumBlacklistedTrackers() > 0) {
        numWithBlacklistTT++;
      } else if (!full) {
        continue;
      }

      sb.append(String.format("\n  %10s %15s Trackers:%d Blacklisted:%d Tasks:%d",
          instanceStatusMap.getInstanceId(node.getHost()),
          node.getHost(),
          node.getNumTaskTrackers(), node.getNumBlacklistedTrackers(), node.getNumTasks()));
    }
    if (full) {
      log.info("{} HadoopNodeStatus:{}", response.getNodeStatusesCount(), sb.toString());
    } else {
      log.info("{} HadoopNodeStatus with {} Blacklisted TTs:" + sb.toString(),
          response.getNodeStatusesCount(), numWithBlacklistTT);
    }

  }

  void logSlaveRecords(Collection<SlaveRecord> records) {
    StringBuilder sb = new StringBuilder();
    boolean full = cycle == 0 || cycle % 10 == 1; // full report per 10 cycle for large clusters
    int numActive = 0;
    try {
      for (SlaveRecord r : records) {
        // RUNNING and IDLE records are counted as active and listed only in full reports; records
        // in any other state are listed on every call.
        if (r.getState() == SlaveState.RUNNING || r.getState() == SlaveState.IDLE) {
          numActive++;
          // active nodes are only listed in the full report
          if (!full) {
            continue;
          }
        }

        // NOTE: using fixed width columns to remove all variance from log for easier visual
        // dev/debug
        sb.append(String.format("\n  %10s %12s %6d sec %4s rc:%d %-15s",
            (r.hasInstanceId()) ? r.getInstanceId() : "",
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
      log.info(String.format("%d SlaveRecords active:%s others:%d%s",
          records.size(), numActive, records.size() - numActive, sb.toString()));
    }
  }

  private void logLocalInstanceState(LocalInstanceState s) {
    // A null state is ignored, so calls made before a fetch succeeds are harmless.
    if (s == null) {
      return;
    }
    CommonInstanceRecord r = s.getCir();

    String m =
        String.format("LIS %d doShutdown:%s lss:%s duration:%d lba:%d provision: %s, "
            + "provisionFailureReason: %s", s.getId(),
            s.getDoShutDown() ? "true" : "false",
            r.getLocalStartupState().toString(),
            r.getDurationSinceStartupCompleted(),
            r.getLastCompletedBootstrapAction(),
            r.getNodeProvisionCheckinRecord().getStatus().toString(),
            r.getNodeProvisionCheckinRecord().getFailureReason().toString());
    log.info(m);
  }

  private void logRemoteInstanceStates(Collection<RemoteInstanceState> ss, int numActive) {
    // Outside full-report cycles only the counts are logged. In full reports, rows whose adjusted
    // age exceeds 24 hours are left out of the listing but still counted in the size.
    boolean full = cycle == 0 || cycle % 10 == 1; // full report per 10 cycle for large clusters
    if (!full) {
      log.info("{} RemoteInstanceState active:{}", ss.size(), numActive);
      return;
    }

    StringBuilder sb = new StringBuilder();
    long now = System.currentTimeMillis();
    for (RemoteInstanceState s : ss) {
      int adjustedAgeSec = (int) (getAdjustedLastCheckInDuration(s, now) / 1000);
      if (adjustedAgeSec > 24 * 3600) {
        continue;
      }
      String m =
          String.format("\n  %10s %30s %15s ageSec:%3d",
              s.getInstanceId(), s.getPrivateDnsName(), s.getPrivateIp(),
              getAdjustedLastCheckInDuration(s, now) / 1000);
      sb.append(m);
    }
    log.info("{} RemoteInstanceState active:{} : {}", ss.size(), numActive, sb.toString());
  }

  private void pollEmrMetrics() {
    // The stuck check runs every configured cycle, while the config sync runs on cycles 10, 20 and
    // so on, that is at least 5 minutes apart.
    if (!localInstanceConfigured()) {
      return;
    }
    rebootEmrMetricsServerIfStuck();
    if (cycle % 10 == 0) {
      syncEmrMetricsConfigFile();
    }
  }

  /**
   * restart Server program if it has become stuck
   */
  private void rebootEmrMetricsServerIfStuck() {
    // Does nothing when the config file is missing or metrics are disabled. Otherwise a missing
    // heartbeat file, or one unmodified for 60 minutes, terminates every process whose ps line
    // contains the server class with --server, which leaves out the grep line itself. Nothing here
    // starts a new server.
    final long MAX_IDLETIME_TO_KILL = 60 * 60 * 1000; // kill after 60 mins of no heartbeat
    try {
      MetricProtos.EmrMetricsConfigRecord r =
          MetricsReader.readMetricsConfigFile("/mnt/var/em/emr-metrics-config.bin");
      if (r == null /* config file absent */|| r.getDisabledInCluster()) {
        return; // running with metrics disabled
      }
      File file = new File("/mnt/var/em/server-heartbeat");
      if (!file.exists() || System.currentTimeMillis() - file.lastModified() > MAX_IDLETIME_TO_KILL) {
        String[] cmdargs =
            {"/bin/sh", "-c",
                "ps -ef | grep amazon.emr.metrics.MetricsServer"
            };
        String output = ProcessRunner.execSimpleCmdArgs(cmdargs);
        String lines[] = output.split("\\n");
        for (String line : lines) {
          if (line.contains("amazon.emr.metrics.MetricsServer --server")) {
            ProcessRunner.ProcessDescriptor d = new ProcessRunner.ProcessDescriptor(line);
            ProcessRunner.terminate(d.pid, d.cmd);
          }
        }
      }
    } catch (Exception ex) {
      log.info("ensureEmrMetricsServer {}", ex.getMessage());
    }
  }

  /**
   * Keep the S3 and local EMR metrics config file in sync.
   */
  private void syncEmrMetricsConfigFile() {
    // With only the local file present it uploads, and with only the S3 object present it
    // downloads. When both exist, the newer side wins, but only if it changed since the recorded
    // sync; equal times take the local branch. Both times are recorded after every transfer, so
    // the copy just made is not seen as a new change next time.
    try {
      if (s3wrapper == null) {
        s3wrapper = S3Wrapper.createInstance(context, false);
      }
      String key = "em/emr-metrics-config.bin";
      File file = new File("/mnt/var/em/emr-metrics-config.bin");
      ObjectMetadata om = s3wrapper.getSysObjectMetadata(key);
      boolean s3FileExist = (om != null);

      if (file.exists() && !s3FileExist) {
        s3wrapper.putSysS3File(key, file);

        om = s3wrapper.getSysObjectMetadata(key);
        s3EmrMetricsConfigLastSync = om.getLastModified().getTime();
        localEmrMetricsConfigLastSync = file.lastModified();

      } else if (s3FileExist && !file.exists()) {
        s3wrapper.getSysS3File(key, file);
        s3EmrMetricsConfigLastSync = om.getLastModified().getTime();
        localEmrMetricsConfigLastSync = file.lastModified();

      } else if (s3FileExist && file.exists()) {
        // Example: S3 time 2000, local time 1500 and recorded S3 sync 1800 leads to a download;
        // with a recorded sync of 2000 nothing happens.
        if (om.getLastModified().getTime() > file.lastModified()) {
          // S3 changes
          if (om.getLastModified().getTime() > s3EmrMetricsConfigLastSync) {
            // changed since last sync
            if (s3EmrMetricsConfigLastSync != 0) {
              log.info("S3 {} changed since last sync", key);
            }
            s3wrapper.getSysS3File(key, file);
            s3EmrMetricsConfigLastSync = om.getLastModified().getTime();
            localEmrMetricsConfigLastSync = file.lastModified();
          }
        } else {
          // local changes
          if (file.lastModified() > localEmrMetricsConfigLastSync) {
            if (localEmrMetricsConfigLastSync > 0) {
              log.info("{} changed since last sync", "/mnt/var/em/emr-metrics-config.bin");
            }
            s3wrapper.putSysS3File(key, file);
            localEmrMetricsConfigLastSync = file.lastModified();
            om = s3wrapper.getSysObjectMetadata(key);
            s3EmrMetricsConfigLastSync = om.getLastModified().getTime();
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace(System.out);
      log.info("syncEmrMetricsConfigFile {}", ex.getMessage());
    }
  }

  /**
   * Restart logpusher when its heartbeat is outdated
   */
  private void pollLogPusherState() {
    // When the heartbeat is stale, every matching log-pusher process is terminated; this method
    // never starts one. If none are running, it only logs.
    if (!localInstanceConfigured()) {
      return;
    }
    try {
      if (!logPusherWatcher.isOutdated()) {
        return;
      }
      List<ProcessRunner.ProcessDescriptor> foundProcesses =
          ProcessRunner.findProcess(Main.class.getName());
      if (!foundProcesses.isEmpty()) {
        log.warn("Restarting logpusher since it's state is stale");
        for (ProcessRunner.ProcessDescriptor d : foundProcesses) {
          ProcessRunner.terminate(d.pid, d.cmd);
        }
      } else {
        log.info("Missing logpusher state and no logpusher process running");
      }
    } catch (Exception e) {
      log.info("pollLogPusherState error {}", e.getMessage());
    }
  }
}
