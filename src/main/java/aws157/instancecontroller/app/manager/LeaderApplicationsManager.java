/*
 * Runs the leader's side of the applications lifecycle. It turns manager events into allocations,
 * configure and reconfigure actions, state-checker runs and acknowledgement bookkeeping. handle()
 * takes a write lock and routes each event by type to a process method. Most of those methods end
 * by saving an ApplicationsAttempt snapshot through the retrying StateStoreCaller. The shared
 * mutable state is the current cluster configuration, the topology and the Future of the latest
 * checker, which runs on a single-thread executor. At service start, an initial state other than
 * NEW, taken from a recovered attempt, triggers failover recovery before any event is handled.
 */
package aws157.instancecontroller.app.manager;

import aws157.instancecontroller.InstanceControllerProtos.ClusterConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.InstanceGroupConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.Topology;
import aws157.instancecontroller.app.ApplicationsAllocatedEvent;
import aws157.instancecontroller.app.ApplicationsConfigUpdate;
import aws157.instancecontroller.app.ApplicationsConfigUpdater;
import aws157.instancecontroller.app.ApplicationsEvent;
import aws157.instancecontroller.app.ApplicationsFailedEvent;
import aws157.instancecontroller.app.ApplicationsImpl;
import aws157.instancecontroller.app.ApplicationsReadyEvent;
import aws157.instancecontroller.app.ApplicationsReallocatedEvent;
import aws157.instancecontroller.app.ApplicationsStateChecker;
import aws157.instancecontroller.app.ApplicationsStateWatcher;
import aws157.instancecontroller.app.ApplicationsSyncStateEvent;
import aws157.instancecontroller.app.ApplicationsTimeoutEvent;
import aws157.instancecontroller.app.ApplicationsTimeoutException;
import aws157.instancecontroller.app.SequenceIdGenerator;
import aws157.instancecontroller.app.allocator.ApplicationsAllocator;
import aws157.instancecontroller.app.allocator.ApplicationsAllocatorFactory;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.ActionType;
import aws157.instancecontroller.common.record.Applications;
import aws157.instancecontroller.common.record.ApplicationsAction;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.ApplicationsAttempt;
import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.ApplicationsState;
import aws157.instancecontroller.common.record.ComponentInstanceAttempt;
import aws157.instancecontroller.common.record.ComponentRole;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceRole;
import aws157.instancecontroller.common.record.InstanceState;
import aws157.instancecontroller.config.ClusterConfigurationUpdateHandler;
import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.distribution.DistributionManager;
import aws157.instancecontroller.event.Dispatcher;
import aws157.instancecontroller.service.AbstractService;
import aws157.instancecontroller.statestore.StateStore;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import org.apache.zookeeper.KeeperException;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes itself to ApplicationsFactory twice, once in each of two parameter slots, so the
 * applications instance calls back here to persist attempts and to draw sequence ids.
 */
public class LeaderApplicationsManager extends AbstractService implements ApplicationsManager,
    ApplicationsStateWatcher, SequenceIdGenerator {

  private static Logger log = LoggerFactory.getLogger(LeaderApplicationsManager.class);

  /**
   * Each state-store write waits 1000 ms between tries and stops after 5 attempts, so a failing
   * write sleeps about 4 seconds before giving up.
   */
  private static final long STATESTORE_CALLER_MAX_SLEEP_MS = 1000;
  private static final int STATESTORE_CALLER_MAX_ATTEMPTS = 5;

  private final Dispatcher dispatcher;
  private final ApplicationsImpl applications;
  private final ApplicationsAllocator allocator;
  private final ApplicationsConfigUpdater configUpdater;
  /**
   * Stays null in the public constructors until a PASS_APPS_CONFIG event gets past both skip
   * checks; allocateApps and reallocateApps read its instance group list.
   */
  private ClusterConfiguration currentClusterConfiguration;
  /**
   * Set together with the cluster configuration; when non-null it makes the allocator use the
   * topology instead of the applications record.
   */
  private Topology currentTopology;
  private final StateStoreCaller stateStoreCaller;
  private final StateStore stateStore;
  /**
   * Serialises handle() calls; only the write side of this lock is used in this class.
   */
  private final WriteLock writeLock;
  /**
   * Built once and handed to the allocator on every allocation and reallocation.
   */
  private final List<Instance> slaveTemplateInstances;
  private final InstanceControllerDAO dao;
  /**
   * NEW unless a recovered attempt supplies another state; serviceStart uses it to decide whether
   * to run failover recovery.
   */
  private ApplicationsState initState = ApplicationsState.NEW;
  /**
   * A single thread, so a checker submitted while another runs waits in the queue until the first
   * finishes or is cancelled.
   */
  protected final ExecutorService executor;
  /**
   * Holds only the most recently submitted checker; the running, timed-out, failed and
   * reconfigured handlers cancel it through this reference.
   */
  protected Future<Boolean> appsStateCheckResult;
  private final DistributionManager distributionManager;

  public LeaderApplicationsManager(Context context, DistributionManager distributionManager,
      Dispatcher dispatcher, InstanceControllerDAO dao) {
    // A null attempt leaves initState at NEW, so serviceStart skips failover recovery.
    this(context, distributionManager, dispatcher, dao, null);
  }

  public LeaderApplicationsManager(Context context, DistributionManager distributionManager,
      Dispatcher dispatcher, InstanceControllerDAO dao, ApplicationsAttempt applicationsAttempt) {
    super("LeaderApplicationsManager");
    setContext(context);
    this.dispatcher = dispatcher;
    this.dao = dao;
    this.configUpdater = distributionManager.getConfigUpdater(context);
    this.stateStoreCaller =
        new StateStoreCaller(STATESTORE_CALLER_MAX_SLEEP_MS, STATESTORE_CALLER_MAX_ATTEMPTS);
    this.stateStore = context.getStateStore();
    if (applicationsAttempt != null) {
      initState = applicationsAttempt.getState();
    }
    this.distributionManager = distributionManager;
    // Receives the recovered attempt so the applications instance can restore its own state from
    // it.
    this.applications =
        ApplicationsFactory.newApplications(context, distributionManager, this, this, dispatcher,
            applicationsAttempt);
    // Thread names follow apps-state-checker-N, which is the only place checker runners execute.
    this.executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat(
        "apps-state-checker-%d").build());
    this.appsStateCheckResult = null;
    this.slaveTemplateInstances = buildSlaveTemplateInstances();
    this.allocator = ApplicationsAllocatorFactory.createApplicationsAllocator(context);
    this.writeLock = new ReentrantReadWriteLock().writeLock();
  }

  /**
   * Takes its collaborators and a starting cluster configuration directly; the topology stays
   * null, so allocation goes through the applications-record path.
   */
  @VisibleForTesting
  LeaderApplicationsManager(Context context, Dispatcher dispatcher, InstanceControllerDAO dao,
      ApplicationsImpl applications, ApplicationsAllocator allocator,
      ApplicationsConfigUpdater configUpdater, DistributionManager distributionManager,
      ApplicationsAttempt applicationsAttempt, ClusterConfiguration currentClusterConfiguration) {
    super("LeaderApplicationsManager");
    setContext(context);
    this.dispatcher = dispatcher;
    this.dao = dao;
    this.applications = applications;
    this.allocator = allocator;
    this.configUpdater = configUpdater;
    this.stateStore = context.getStateStore();
    this.executor = Executors.newSingleThreadExecutor();
    this.appsStateCheckResult = null;
    this.distributionManager = distributionManager;
    this.stateStoreCaller =
        new StateStoreCaller(STATESTORE_CALLER_MAX_SLEEP_MS, STATESTORE_CALLER_MAX_ATTEMPTS);
    if (applicationsAttempt != null) {
      initState = applicationsAttempt.getState();
    }
    this.currentClusterConfiguration = currentClusterConfiguration;
    this.writeLock = new ReentrantReadWriteLock().writeLock();
    this.slaveTemplateInstances = buildSlaveTemplateInstances();
  }

  /**
   * Candidates come from the applications instance, not from a copy held here.
   */
  List<Instance> getInstances() {
    return applications.getCandidates();
  }

  ClusterConfiguration getCurrentClusterConfiguration() {
    return currentClusterConfiguration;
  }

  Topology getCurrentTopology() {
    return currentTopology;
  }

  @Override
  public void updateApplicationsAttempt() {
    try {
      persistApplicationsAttempt();
    } catch (Exception e) {
      log.error("Failed to persist ApplicationsAttempt", e);
    }
  }

  @Override
  public long generateId() {
    try {
      return stateStore.increaseAndGetSequenceId();
    } catch (Exception e) {
      log.error("Failed to generate sequence Id", e);
      throw new RuntimeException(e);
    }
  }

  @VisibleForTesting
  AppsStateCheckerRunner createAppsStateCheckerRunner() {
    return new AppsStateCheckerRunner(applications.getName(),
        distributionManager.getApplicationsStateChecker(getContext()), dispatcher, stateStore);
  }

  @Override
  public boolean isLeader() {
    return true;
  }

  @Override
  public String getApplicationsName() {
    return applications.getName();
  }

  @Override
  public Map<String, Map<String, ComponentInstanceAttempt>> getServerAttempts() {
    return applications.getServerAttempts();
  }

  /**
   * A AppsStateCheckerRunner is to check specific applications state using its concrete
   * implementation of {@link ApplicationsStateChecker} and identifiable applications name.
   */
  static class AppsStateCheckerRunner implements Callable<Boolean> {

    final String appsName;
    final ApplicationsStateChecker appsStateChecker;
    final Dispatcher dispatcher;
    final StateStore stateStore;

    public AppsStateCheckerRunner(String appsName, ApplicationsStateChecker appsStateChecker,
        Dispatcher dispatcher, StateStore stateStore) {
      this.appsName = appsName;
      this.appsStateChecker = appsStateChecker;
      this.dispatcher = dispatcher;
      this.stateStore = stateStore;
    }

    /**
     * Saves the event to the state store and wraps any failure in a RuntimeException so each
     * caller decides whether to swallow it.
     */
    private void pushApplicationsEvent(ApplicationsEvent event) {
      try {
        stateStore.saveApplicationsEvent(event);
      } catch (Exception e) {
        log.error("Exception caught while pushing event {} to followers via StateStore.", event);
        throw new RuntimeException(e);
      }
    }

    @Override
    public Boolean call() throws Exception {
      log.info("Start to check applications state");
      DateTime checkStart = DateTime.now();
      try {
        if (appsStateChecker.isRunning()) {
          ApplicationsEvent readyEvent = new ApplicationsReadyEvent(appsName);
          // A store failure for the ready event is only logged, so the local ready event is still
          // dispatched.
          try {
            pushApplicationsEvent(readyEvent);
          } catch (RuntimeException e) {
            log.error("Failed to save ready event to StateStore.", e);
          }
          dispatcher.getEventHandler().handle(readyEvent);
        } else {
          ApplicationsTimeoutEvent timeoutEvent =
              new ApplicationsTimeoutEvent(appsName, new Duration(checkStart, DateTime.now()));
          // A store failure here is not caught locally; it falls into the generic catch below and
          // becomes a failed event instead.
          pushApplicationsEvent(timeoutEvent);
          dispatcher.getEventHandler().handle(timeoutEvent);
        }
      } catch (ApplicationsTimeoutException e) {
        log.error("Applications timed out.", e);
        ApplicationsTimeoutEvent timeoutEvent =
            new ApplicationsTimeoutEvent(appsName, new Duration(checkStart, DateTime.now()));
        pushApplicationsEvent(timeoutEvent);
        dispatcher.getEventHandler().handle(timeoutEvent);
      } catch (InterruptedException e) {
        log.warn("AppsStateCheckerRunner is interrupted");
      } catch (Exception e) {
        log.error("Exception caught while checking applications state.", e);
        ApplicationsFailedEvent failedEvent =
            new ApplicationsFailedEvent(appsName, e.getMessage());
        pushApplicationsEvent(failedEvent);
        dispatcher.getEventHandler().handle(failedEvent);
      }
      return true;
    }
  }

  @VisibleForTesting
  private InstanceState getInstanceState() {
    return dao.fetchLocalInstanceState().getInstanceState();
  }

  /**
   * Keeps only attempts whose component has the SERVER role in the applications record. It returns
   * null when the DAO has none or none are servers, so no empty sync event is sent. For example,
   * attempts for a server component and a client component give an event holding just the server
   * one.
   */
  private ApplicationsSyncStateEvent createLocalSyncStateEvent() {
    List<ComponentInstanceAttempt> attempts = dao.fetchAllComponentInstanceAttempts();
    if (attempts == null || attempts.isEmpty()) {
      return null;
    }
    List<ComponentInstanceAttempt> serverAttempts = new ArrayList<ComponentInstanceAttempt>();
    for (ComponentInstanceAttempt attempt : attempts) {
      if (applications.getApplications().getComponentRole(
          attempt.getComponentInstanceAttemptId().getName()) == ComponentRole.SERVER) {
        serverAttempts.add(attempt);
      }
    }
    if (serverAttempts == null || serverAttempts.isEmpty()) {
      return null;
    }
    return new ApplicationsSyncStateEvent(applications.getName(), serverAttempts, null);
  }

  private void sendLocalSyncStateEvent(Dispatcher dispatcher) {
    ApplicationsSyncStateEvent syncStateEvent = createLocalSyncStateEvent();
    if (syncStateEvent != null) {
      dispatcher.getEventHandler().handle(syncStateEvent);
    }
  }

  /**
   * Each case re-establishes what a leader in that state would have running: a sync of server
   * attempts from local storage, plus a new checker for STARTING or a ready event for RUNNING.
   */
  private void handleFailover(ApplicationsState initState) throws Exception {
    InstanceState instanceState = getInstanceState();
    log.info("LeaderApplicationsManager failed over, InstanceState: {}, ApplicationsState: {}.",
        instanceState, initState);
    // recover component attempts
    switch (initState) {
      case RECONFIGURING:
      case CONFIGURING:
      case UNHEALTHY:
        log.info("Continue with state {} while recovering component attempts by processing SYNC_STATE event.",
            initState);
        // A sync of server attempts is enough here, because these states do not wait on a checker.
        sendLocalSyncStateEvent(dispatcher);
        break;
      case STARTING:
        log.info("Continue with state {} and run ApplicationsStateChecker.",
            initState);
        sendLocalSyncStateEvent(dispatcher);
        // The checker is submitted after the sync event is dispatched, so a readiness result
        // follows the restored attempts.
        AppsStateCheckerRunner appsStateCheckerRunner = createAppsStateCheckerRunner();
        appsStateCheckResult = executor.submit(appsStateCheckerRunner);
        break;
      case RUNNING:
        log.info("Continue with state {} and start metrics collectors.", initState);
        // The ready event is dispatched locally only and is not saved to the state store, unlike
        // the checker's ready event.
        dispatcher.getEventHandler().handle(new ApplicationsReadyEvent(applications.getName()));
        sendLocalSyncStateEvent(dispatcher);
        break;
      case FAILED:
        log.info("ApplicationsState is in FAILED, do nothing.");
        break;
      // Unreachable from serviceStart, which only calls this for states other than NEW.
      case NEW:
      default:
        break;
    }
  }

  @Override
  protected void serviceStart() throws Exception {
    super.serviceStart();
    if (initState != ApplicationsState.NEW) {
      handleFailover(initState);
    }
  }

  @Override
  protected void serviceStop() throws Exception {
    log.info("Stopping LeaderApplicationsManager...");
    persistApplicationsAttempt();
    if (!executor.isTerminated()) {
      try {
        executor.shutdownNow();
      } catch (Exception e) {
        log.error("Failed to shutdown executor", e);
      }
    }
    super.serviceStop();
  }

  /**
   * StateStoreCaller is a class that retries the processing on caught exceptions (potentially due
   * to transient issues with {@link StateStore}).
   */
  class StateStoreCaller {
    Retryer<Boolean> retryer;

    public StateStoreCaller(long fixedSleepMs, int maxAttempts) {
      retryer =
          RetryerBuilder
              .<Boolean>newBuilder()
              .retryIfExceptionOfType(KeeperException.class)
              .retryIfExceptionOfType(IOException.class)
              .retryIfExceptionOfType(TimeoutException.class)
              .retryIfRuntimeException()
              .withWaitStrategy(WaitStrategies.fixedWait(fixedSleepMs, TimeUnit.MILLISECONDS))
              .withStopStrategy(StopStrategies.stopAfterAttempt(maxAttempts)).build();
    }

    /**
     * Call StateStore with retry.
     * 
     * @param callable the state store access to run
     * @return true if success or false on exception
     */
    public boolean call(Callable<Boolean> callable) {
      try {
        return retryer.call(callable);
      } catch (ExecutionException | RetryException e) {
        log.error("Exception caught while accessing state store.", e);
      }
      return false;
    }
  }

  /**
   * Synchronized because it is reached both under the handle() lock and without it, from
   * updateApplicationsAttempt and serviceStop. The per-component maps of server attempts are
   * flattened into one list, skipping null maps: {X: {a1, a2}, Y: null} gives [a1, a2]. A failed
   * save is logged by StateStoreCaller and not thrown.
   */
  private synchronized void persistApplicationsAttempt() throws Exception {
    List<ComponentInstanceAttempt> serverAttempt = new ArrayList<ComponentInstanceAttempt>();
    for (Map<String, ComponentInstanceAttempt> componentInstanceAttempt : applications
        .getServerAttempts().values()) {
      if (componentInstanceAttempt != null) {
        serverAttempt.addAll(componentInstanceAttempt.values());
      }
    }
    final ApplicationsAttempt applicationAttempt =
        ApplicationsAttempt.newInstance(System.currentTimeMillis(), getContext().isHAEnabled(),
            applications.getApplications(), applications.getState(), applications.getCandidates(),
            applications.getApplicationsConfiguration(), serverAttempt, null);
    if (log.isDebugEnabled()) {
      log.debug(
          "Persisting ApplicationAttempt for version {}: \nCandidates: {},\nApplicationsState: {},\nServerAttempts: {}",
          applicationAttempt.getApplicationsConfiguration() == null ? 0L : applicationAttempt
              .getApplicationsConfiguration().getVersion(),
          applicationAttempt.getCandidates() == null || applicationAttempt.getCandidates().isEmpty() ? "empty"
              : Joiner.on(",").join(Instance.transform(applicationAttempt.getCandidates())),
          applicationAttempt.getState(),
          applicationAttempt.getServerComponentAttempts() == null
              || applicationAttempt.getServerComponentAttempts().isEmpty() ? "empty" : Joiner
              .on(",").join(
                  ComponentInstanceAttempt.transform(applicationAttempt
                      .getServerComponentAttempts())));
    }
    stateStoreCaller.call(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        stateStore.saveApplicationsAttempt(applicationAttempt);
        return true;
      }
    });
  }

  private void processPassAppsConfigEvent(final ApplicationsManagerPassAppsConfigEvent event)
      throws Exception {
    List<Instance> newInstances = event.getInstances();
    // A missing or empty instance list ends processing before any state changes.
    if (newInstances == null || newInstances.isEmpty()) {
      log.warn("New instances are empty, LeaderApplicationsManager skips {}", event.getType());
      return;
    }
    List<Instance> oldInstances = applications.getCandidates();
    if (log.isDebugEnabled()) {
      log.debug("Processing event {} with candidates: \nnew : {}, \nold: {}", event.getType(),
          Joiner.on(",").join(Instance.transform(event.getInstances())),
          oldInstances == null ? "" : Joiner.on(",").join(Instance.transform(oldInstances)));
    }
    boolean isConfigurationChanged = false;
    // A change counts only when both configurations exist and carry versions and the event's
    // version is strictly higher. Current 3 with event 4 is a change; event 3 or 2 is not.
    if (event.getClusterConfiguration() != null && currentClusterConfiguration != null
        && event.getClusterConfiguration().hasVersion()
        && currentClusterConfiguration.hasVersion()) {
      isConfigurationChanged =
          (currentClusterConfiguration.getVersion() < event.getClusterConfiguration().getVersion());
    }
    if (isConfigurationChanged) {
      log.info("Configuration has changed, new config version: {}", event.getClusterConfiguration()
          .getVersion());
      // Refreshes the applications record from the enabled applications before allocation, so new
      // components are part of the allocation.
      applications.updateApplicationsRecord(distributionManager
          .getEnabledApplications(getContext()));
    }
    // Skips the event when the configuration did not advance and the instance ID sets are equal; a
    // version bump alone still forces reallocation.
    if (!isConfigurationChanged && isSameInstanceList(oldInstances, event.getInstances())) {
      log.info("Instance list is the same, LeaderApplicationsManager skips {}", event.getType());
      return;
    }
    // Persists the snapshot before the configuration and topology fields are replaced.
    persistApplicationsAttempt();
    // Replaced even when the event's configuration is older or unversioned, as long as the
    // instance list changed.
    currentClusterConfiguration = event.getClusterConfiguration();
    currentTopology = event.getTopology();
    stateStoreCaller.call(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        stateStore.saveClusterConfiguration(event.getClusterConfiguration());
        return true;
      }
    });
    // An empty or missing candidate list means nothing has been allocated yet, so this is a fresh
    // allocation rather than a reallocation.
    if (oldInstances == null || oldInstances.isEmpty()) {
      log.info("Allocating applications...");
      allocateApps(newInstances);
    } else {
      log.info("Reallocating applications...");
      reallocateApps(newInstances);
    }
  }

  /**
   * Check if there is any instance in the old list that is different from the instances in the new
   * list.
   * 
   * @param source source instance list
   * @param target target instance list
   * @return true if they are the same
   */
  private boolean isSameInstanceList(List<Instance> source, List<Instance> target) {
    // Identity covers the case where both lists are null.
    if (source == target) {
      return true;
    }
    if (source == null || target == null) {
      return false;
    }
    // The size check runs before the ID sets are built, so lists of different lengths are never
    // compared as sets. Order is ignored, and duplicates can hide differences: [a, a, b] against
    // [a, b, b] counts as the same.
    if (source.size() != target.size()) {
      return false;
    }
    Set<String> sourceIds = Sets.newHashSet();
    for (Instance instance : source) {
      sourceIds.add(instance.getInstanceId());
    }
    Set<String> targetIds = Sets.newHashSet();
    for (Instance instance : target) {
      targetIds.add(instance.getInstanceId());
    }
    return Sets.symmetricDifference(sourceIds, targetIds).isEmpty();
  }

  /**
   * Two wildcard instances with ID "*" on the loopback address, one with the CORE role and one
   * with the TASK role, passed to the allocator with every allocation.
   */
  List<Instance> buildSlaveTemplateInstances() {
    List<Instance> slaves = Lists.newArrayList();
    slaves.add(Instance.newInstance("*", -1, null, "localhost", "127.0.0.1",
        InstanceRole.CORE.name()));
    slaves.add(Instance.newInstance("*", -1, null, "localhost", "127.0.0.1",
        InstanceRole.TASK.name()));
    return slaves;
  }

  /**
   * With a topology, the allocation comes from the topology. Otherwise it comes from the
   * applications record and any earlier allocation, or null if there is no configuration yet. The
   * updates are applied to the current instance group list. The new ClusterConfiguration holds
   * only those groups, and the allocated event carries it. Persisting comes last, after the event
   * is dispatched.
   */
  void allocateApps(List<Instance> instances) throws Exception {
    ApplicationsAllocation allocation = null;
    if (currentTopology != null) {
      log.info("Got Topology from Cluster Manager : {}", currentTopology.toString());
      allocation = allocator.allocate(currentTopology, instances, slaveTemplateInstances);
    } else {

      allocation =
          allocator.allocate(Applications.newInstance(applications.getName(), applications
              .getApplications().getId(), applications.getApplications().getServerComponents(),
              applications.getApplications().getClientComponents()),
              applications.getApplicationsConfiguration() == null ? null : applications
                  .getApplicationsConfiguration().getApplicationsAllocation(), instances,
              slaveTemplateInstances);
    }
    log.info("Application allocation: {}", allocation.toString());
    ApplicationsConfigUpdate configUpdate = configUpdater.createConfigUpdates(allocation);
    List<InstanceGroupConfiguration> configurationList =
        configUpdater.update(configUpdate, currentClusterConfiguration.getInstanceGroupConfigList());
    ClusterConfiguration newClusterConfiguration =
        ClusterConfiguration.newBuilder().addAllInstanceGroupConfig(configurationList).build();
    log.info("Updated cluster configuration: {}", newClusterConfiguration.toString());
    dispatcher.getEventHandler().handle(
        new ApplicationsAllocatedEvent(applications.getName(), instances, allocation,
            newClusterConfiguration, currentTopology));
    persistApplicationsAttempt();
  }

  /**
   * Mirrors allocateApps but needs an existing applications configuration for the current
   * allocation and emits a reallocated event instead.
   */
  void reallocateApps(List<Instance> newInstances) throws Exception {
    ApplicationsAllocation currentAllocation =
        applications.getApplicationsConfiguration().getApplicationsAllocation();
    log.info("New instance list, reallocating application...");
    ApplicationsAllocation allocation = null;
    if (currentTopology != null) {
      allocation = allocator.allocate(currentTopology, newInstances, slaveTemplateInstances);
    } else {
      allocation =
          allocator.allocate(Applications.newInstance(applications.getName(), applications
              .getApplications().getId(), applications.getApplications().getServerComponents(),
              applications.getApplications().getClientComponents()), currentAllocation,
              newInstances, slaveTemplateInstances);
    }

    log.info("Application reallocation: {}", allocation.toString());
    ApplicationsConfigUpdate configUpdate = configUpdater.createConfigUpdates(allocation);
    List<InstanceGroupConfiguration> configurationList =
        configUpdater.update(configUpdate, currentClusterConfiguration.getInstanceGroupConfigList());
    ClusterConfiguration newClusterConfiguration =
        ClusterConfiguration.newBuilder().addAllInstanceGroupConfig(configurationList).build();
    log.info("Updated cluster configuration: {}", newClusterConfiguration.toString());
    dispatcher.getEventHandler().handle(
        new ApplicationsReallocatedEvent(applications.getName(), newInstances, allocation,
            newClusterConfiguration, currentTopology));
    persistApplicationsAttempt();
  }

  /**
   * The cluster configuration goes into the context first. Then a CONFIGURE action naming the
   * candidate IDs, with both timestamps set to now, is written for the master and passed to the
   * slaves. Both writes share one retried callable, so a failed slave write retries the master
   * write too.
   */
  private void processConfigureAppsEvent(final ApplicationsManagerConfigureAppsEvent event)
      throws Exception {
    final ApplicationsConfiguration applicationsConfiguration = event.getApplicationsConfiguration();
    ClusterConfigurationUpdateHandler.saveClusterConfigurationToContext(getContext(),
        applicationsConfiguration.getClusterConfiguration());
    List<String> candidateInstanceIds = Lists.newArrayList();
    for (Instance instance : event.getInstances()) {
      candidateInstanceIds.add(instance.getInstanceId());
    }
    final ApplicationsAction applicationsAction =
        ApplicationsAction.newInstance(ActionType.CONFIGURE, applicationsConfiguration,
            candidateInstanceIds, null, System.currentTimeMillis(), System.currentTimeMillis());
    stateStoreCaller.call(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        stateStore.saveApplicationsActionForMaster(applicationsAction);
        passActionToSlaves(applicationsConfiguration, applicationsAction);
        return true;
      }
    });
    persistApplicationsAttempt();
  }

  /**
   * The slave action is overwritten only when there is none, it has no configuration, or its
   * version is lower. Slave v5 with a new v5 stays as is; a new v6 replaces it.
   */
  private void passActionToSlaves(ApplicationsConfiguration applicationsConfiguration,
      ApplicationsAction applicationsAction) throws Exception {
    ApplicationsAction slaveAction = stateStore.getApplicationsActionForSlave();
    if (slaveAction == null || slaveAction.getApplicationsConfiguration() == null
        || slaveAction.getApplicationsConfiguration().getVersion() < applicationsConfiguration
            .getVersion()) {
      log.info("Passing action {} to slaves", applicationsConfiguration.getVersion());
      stateStore.saveApplicationsActionForSlave(applicationsAction);
    }
  }

  /**
   * A checker is started here to wait for the configured applications to report running; its
   * Future replaces the stored one without cancelling an earlier checker.
   */
  private void processAppsConfiguredEvent(ApplicationsManagerAppsConfiguredEvent event)
      throws Exception {
    // start running apps state checker runner
    AppsStateCheckerRunner appsStateCheckerRunner = createAppsStateCheckerRunner();
    appsStateCheckResult = executor.submit(appsStateCheckerRunner);
    persistApplicationsAttempt();
  }

  /**
   * Once the applications are running, a checker still waiting is no longer needed, so it is
   * cancelled with interruption.
   */
  private void processAppsRunningEvent(ApplicationsManagerAppsRunningEvent event) throws Exception {
    // cancel the apps state checker from running if it is still in running.
    if (appsStateCheckResult != null && !appsStateCheckResult.isDone()) {
      // cancel current checker
      appsStateCheckResult.cancel(true);
    }
    persistApplicationsAttempt();
  }

  /**
   * A timeout decided elsewhere makes a still-running checker redundant.
   */
  private void processAppsTimedoutEvent(ApplicationsManagerAppsTimedoutEvent event)
      throws Exception {
    // cancel the apps state checker from running if it is still in running.
    if (appsStateCheckResult != null && !appsStateCheckResult.isDone()) {
      // cancel current checker
      appsStateCheckResult.cancel(true);
    }
    persistApplicationsAttempt();
  }

  /**
   * Same cancellation as for running and timeout, so no checker is left running after a failure.
   */
  private void processAppsFailedEvent(ApplicationsManagerAppsFailedEvent event) throws Exception {
    // cancel the apps state checker from running if it is still in running.
    if (appsStateCheckResult != null && !appsStateCheckResult.isDone()) {
      // cancel current checker
      appsStateCheckResult.cancel(true);
    }
    persistApplicationsAttempt();
  }

  /**
   * Same flow as processConfigureAppsEvent, but the action type is RECONFIGURE.
   */
  private void processReconfigureAppEvent(final ApplicationsManagerReconfigureAppsEvent event)
      throws Exception {
    final ApplicationsConfiguration applicationsConfiguration = event.getApplicationsConfiguration();
    ClusterConfigurationUpdateHandler.saveClusterConfigurationToContext(getContext(),
        applicationsConfiguration.getClusterConfiguration());
    List<String> candidateInstanceIds = Lists.newArrayList();
    for (Instance instance : event.getInstances()) {
      candidateInstanceIds.add(instance.getInstanceId());
    }
    final ApplicationsAction applicationsAction =
        ApplicationsAction.newInstance(ActionType.RECONFIGURE, applicationsConfiguration,
            candidateInstanceIds, null, System.currentTimeMillis(), System.currentTimeMillis());
    stateStoreCaller.call(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        stateStore.saveApplicationsActionForMaster(applicationsAction);
        passActionToSlaves(applicationsConfiguration, applicationsAction);
        return true;
      }
    });
    persistApplicationsAttempt();
  }

  /**
   * The old checker is cancelled before a new one is submitted, so the stored Future always refers
   * to the checker for the latest reconfiguration.
   */
  private void processAppsReconfiguredEvent(ApplicationsManagerAppsReconfiguredEvent event)
      throws Exception {
    // cancel apps state checker from running
    if (appsStateCheckResult != null && !appsStateCheckResult.isDone()) {
      appsStateCheckResult.cancel(true);
    }
    // start a new apps state checker to wait for apps to reach desired state.
    AppsStateCheckerRunner appsStateCheckerRunner = createAppsStateCheckerRunner();
    appsStateCheckResult = executor.submit(appsStateCheckerRunner);
    // persist current state.
    persistApplicationsAttempt();
  }

  /**
   * Records that an instance finished the master action with a matching version. If the action is
   * v7 with acks [i-1], an event for v7 from i-2 saves [i-1, i-2], possibly reordered because the
   * list is rebuilt from a HashSet. A repeat from i-1 writes nothing, and a v6 event only logs a
   * warning. These state-store calls are not retried; errors reach handle().
   */
  void processActionFinishedEvent(ApplicationsManagerActionFinishedEvent event) throws Exception {
    ApplicationsAction applicationsAction = stateStore.getApplicationsActionForMaster();
    if (applicationsAction == null) {
      log.warn("ApplicationsAction is null");
      return;
    }
    List<String> acknowledgements = applicationsAction.getAcknowledgements();
    ApplicationsConfiguration applicationsConfiguration =
        applicationsAction.getApplicationsConfiguration();
    if (applicationsConfiguration == null) {
      log.warn("ApplicationsConfiguration is null");
    } else if (applicationsConfiguration.getVersion() == event.getVersion()) {
      if (acknowledgements == null || acknowledgements.isEmpty()) {
        applicationsAction.setAcknowledgements(Lists.newArrayList(event.getInstanceId()));
        stateStore.saveApplicationsActionForMaster(applicationsAction);
      } else {
        Set<String> ackedInstanceSet = Sets.newHashSet();
        for (String instanceId : acknowledgements) {
          ackedInstanceSet.add(instanceId);
        }
        if (!ackedInstanceSet.contains(event.getInstanceId())) {
          ackedInstanceSet.add(event.getInstanceId());
          applicationsAction.setAcknowledgements(Lists.newArrayList(ackedInstanceSet));
          stateStore.saveApplicationsActionForMaster(applicationsAction);
        } else {
          log.debug("Instance {} has already acknowledged the action {}", event.getInstanceId(),
              event.getVersion());
        }
      }
    } else {
      log.warn("Version mismatch for the ApplicationsActionFinishedEvent, expected: {}, actual: {}",
          applicationsAction.getApplicationsConfiguration().getVersion(), event.getVersion());
    }
  }

  @Override
  public void handle(ApplicationsManagerEvent event) {
    ApplicationsManagerEventType type = event.getType();
    log.info("Processing {}", event);
    writeLock.lock();
    try {
      switch (type) {
        case PASS_APPS_CONFIG:
          processPassAppsConfigEvent((ApplicationsManagerPassAppsConfigEvent) event);
          break;
        case CONFIGURE_APPS:
          processConfigureAppsEvent((ApplicationsManagerConfigureAppsEvent) event);
          break;
        case APPS_CONFIGURED:
          processAppsConfiguredEvent((ApplicationsManagerAppsConfiguredEvent) event);
          break;
        case APPS_RUNNING:
          processAppsRunningEvent((ApplicationsManagerAppsRunningEvent) event);
          break;
        case APPS_TIMEDOUT:
          processAppsTimedoutEvent((ApplicationsManagerAppsTimedoutEvent) event);
          break;
        case APPS_FAILED:
          processAppsFailedEvent((ApplicationsManagerAppsFailedEvent) event);
          break;
        case RECONFIGURE_APPS:
          processReconfigureAppEvent((ApplicationsManagerReconfigureAppsEvent) event);
          break;
        case APPS_RECONFIGURED:
          processAppsReconfiguredEvent((ApplicationsManagerAppsReconfiguredEvent) event);
          break;
        case ACTION_FINISHED:
          processActionFinishedEvent((ApplicationsManagerActionFinishedEvent) event);
          break;
        default:
          log.error("Unable to handle event type: {}", event.getType());
          break;
      }
    } catch (Exception e) {
      log.error("Exception caught while LeaderApplicationsManager handles: {}", event, e);
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public void forward(ApplicationsEvent event) {
    if (applications != null) {
      applications.handle(event);
    } else {
      log.warn("Not ready to handle applications event {}", event.getType());
    }
  }
}
