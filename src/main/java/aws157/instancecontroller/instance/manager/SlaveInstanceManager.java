/*
 * Runs the worker-node side of the instance lifecycle: it takes candidate lists and versioned
 * applications configurations pushed from the master through the SlaveRpcHandler methods, and it
 * drives registration, bootstrap, provisioning, reprovisioning and recovery through
 * InstanceManagerEvents. Each event enters through handle, which holds the write lock and picks a
 * process method; most of these fire the next lifecycle event through the dispatcher. Long work
 * runs on the executor. Bootstrap and recovery tasks poll until the shared
 * applicationsConfiguration field is set, and provisioning runs are tracked through the
 * provisioningResult future. Persistent state goes through the DAO, and heartbeats to the master
 * go through the state updater.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.InstanceControllerProtos.ClusterConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.InstanceGroupConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.LocalStartupState;
import aws157.instancecontroller.InstanceControllerProtos.NodeProvisionCheckinRecord;
import aws157.instancecontroller.InstanceControllerProtos.Topology;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.HeartbeatWatcher;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceState;
import aws157.instancecontroller.config.ClusterConfigurationUpdateHandler;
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
import aws157.instancecontroller.instance.InstanceProvisionEvent;
import aws157.instancecontroller.instance.InstanceRebootedEvent;
import aws157.instancecontroller.instance.InstanceRecoveredEvent;
import aws157.instancecontroller.instance.InstanceReprovisionEvent;
import aws157.instancecontroller.instance.SlaveInternalClientProxy;
import aws157.instancecontroller.server.InstanceControllerClusterShutdownEvent;
import aws157.instancecontroller.util.SslConfigurer;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SlaveInstanceManager receives the distribution info from the master
 *      e.g. when and what to configure/run, and it will track the
 *           lifecycle of the state
 *      and update the master with its own state
 */
public class SlaveInstanceManager extends BaseInstanceManager
        implements SlaveRpcHandler {

  private static Logger log =
          LoggerFactory.getLogger(SlaveInstanceManager.class);

  /**
   * Sleep period of the recovery task while it waits for the master to deliver an applications
   * configuration.
   */
  private static final long RECOVER_INSTANCE_CHECK_INTERVAL_MS = 500;
  /**
   * Sleep period of the bootstrap task while it waits for an applications configuration before it
   * dispatches provisioning.
   */
  private static final long CONF_CHECK_INTERVAL_MS = 500;

  /**
   * Not final because the package-private setter can replace it. serviceStart starts whichever
   * updater is in this field at that moment, and serviceStop stops whichever one is there then.
   */
  private SlaveInstanceStateUpdater instanceStateUpdater;
  /**
   * Client side of the calls to the master. It starts with the master host from the instance data
   * and is repointed at candidate hosts when the candidate set changes.
   */
  private final SlaveInternalClientProxy internalClientProxy;

  // latest candidates
  private List<Instance> candidates;

  /**
   * The proxy is built before the updater because the updater is constructed with it.
   */
  public SlaveInstanceManager(Context context, InstanceImpl instanceImpl,
                              DistributionManager distributionManager,
                              BootstrapActionBatchRunner bootstrapActionBatchRunner,
                              InstanceControllerDAO dao,
                              Dispatcher dispatcher,
                              HeartbeatWatcher watcher,
                              SslConfigurer sslConfigurer) {
    super("SlaveInstanceManager",
            context, instanceImpl, distributionManager,
            bootstrapActionBatchRunner, dao, dispatcher);
    internalClientProxy = createSlaveInternalClientProxy(context, sslConfigurer);
    instanceStateUpdater = new SlaveInstanceStateUpdater(
            context, this, internalClientProxy, watcher);
    // Null means no candidates have arrived yet, so haveCandidatesChanged reports the first
    // non-empty list as a change.
    candidates = null;
  }

  void setSlaveInstanceStateUpdater(SlaveInstanceStateUpdater slaveInstanceStateUpdater) {
    instanceStateUpdater = slaveInstanceStateUpdater;
  }

  /**
   * The starting proxy targets a one-element set holding the master host from the extra instance
   * data, on port 8444; updateCandidates later swaps in the candidates' private DNS names.
   */
  SlaveInternalClientProxy createSlaveInternalClientProxy(
          Context context, SslConfigurer sslConfigurer) {

    Set<String> masterHosts = Sets.newHashSet(
            context.getExtraInstanceData().masterHost);
    return new SlaveInternalClientProxy(sslConfigurer, masterHosts,
            8444);
  }

  /**
   * The updater is started before the base service, so heartbeats are already running when the
   * first lifecycle event is dispatched.
   */
  @Override
  protected void serviceStart() throws Exception {
    //start handling heartbeat
    instanceStateUpdater.start();
    super.serviceStart();

    // create an event whose semantic is related
    // to different states
    if (getState() == InstanceState.INIT) {
      // A fresh instance in INIT begins the full lifecycle. Any other persisted state is treated
      // as a reboot and carries the booting state so the handlers can resume from it.
      dispatcher.getEventHandler().handle(new InstanceInitializeEvent());
    } else {
      dispatcher.getEventHandler().handle(new InstanceRebootedEvent(instanceImpl.getBootingState()));
    }
    log.info("InstanceManager started");
  }

  /**
   * shutdownNow interrupts running executor tasks, so a bootstrap or recovery task sleeping in its
   * polling loop ends with an InterruptedException and dispatches nothing further.
   */
  @Override
  protected void serviceStop() throws Exception {
    instanceStateUpdater.stop(false);
    if (!executor.isShutdown() && !executor.isTerminated()) {
      executor.shutdownNow();
    }
    super.serviceStop();
    log.info("InstanceManager stopped");
  }

  /**
   * Signed policies are only passed to and from the DAO; nothing is kept in memory.
   */
  @Override
  public void setSignedPolicies(List<InstanceControllerProtos.SignedPolicy> signedPolicies) {
    dao.saveSignedPolicies(signedPolicies);
  }

  @Override
  public List<InstanceControllerProtos.SignedPolicy> getSignedPolicies() {
    return dao.getAllSignedPolicies();
  }

  /**
   * A null or empty list is ignored and the previous candidates stay in place. Otherwise the list
   * is always stored, but the proxy is rebuilt only when the set of instance IDs differs. A change
   * in host names alone, with the same IDs, therefore leaves the proxy unchanged.
   */
  @Override
  public synchronized void updateCandidates(final List<Instance> newCandidates) {
    if (newCandidates != null && !newCandidates.isEmpty()) {
      if (haveCandidatesChanged(candidates, newCandidates)) {
        // update the candidates proxy
        internalClientProxy.updateProxies(getHostNames(newCandidates));
        log.info("Update InternalClientProxy with the new candidates {}",
                Joiner.on(",").join(newCandidates));
      }
      // update candidates list
      candidates = newCandidates;
    }
  }

  /**
   * Nothing happens unless the configuration, its cluster configuration and its allocation are all
   * non-null. The context cluster configuration and the distribution manager are updated, and the
   * state store is written, before the version check, so a configuration whose version is then
   * skipped still applies these three steps.
   */
  @Override
  public synchronized void updateApplicationsConfiguration(
          final ApplicationsConfiguration appsConfiguration) {
    if (appsConfiguration != null &&
            appsConfiguration.getClusterConfiguration() != null &&
            appsConfiguration.getApplicationsAllocation() != null) {

      // cluster definition override
      ClusterConfigurationUpdateHandler.saveClusterConfigurationToContext(
              getContext(), appsConfiguration.getClusterConfiguration());

      // get the topology and run the distribution code
      // to get the list of application components to run on this node
      Topology topology = appsConfiguration.getTopology();
      log.info("Updating the distribution manager with topology received from Master : {}", topology);
      distributionManager.inferApplicationComponentsFromTopology(topology);

      // write it to state store
      try {
        // A failed store write is only logged; the in-memory handling below still goes ahead.
        dao.updateApplicationsConfiguration(appsConfiguration);
      } catch (Exception e) {
        log.error("Failed to save ApplicationsConfiguration in StateStore : " + e);
      }

      // With no current configuration, this is the first delivery: InstanceJoinedEvent advances
      // the lifecycle, and the field is set for the polling bootstrap task. For example, with
      // current version 5, incoming 4 or 5 is skipped, while 6 replaces the field and triggers
      // reprovisioning.
      if (applicationsConfiguration == null) {
        // Running provisioning process for the first time
        dispatcher.getEventHandler().handle(new InstanceJoinedEvent());
        // set the new version of the ApplicationsConfiguration
        applicationsConfiguration = appsConfiguration;
      } else if (appsConfiguration.getVersion() <= applicationsConfiguration.getVersion()) {
        log.warn("The ApplicationsConfiguration version {} is not higher " +
                "than my current version {}, skip it",
                appsConfiguration.getVersion(),
                applicationsConfiguration.getVersion());
      } else {
        // the instance is already running
        // and receive a higher version of ApplicationsConfiguration
        // set the new version of the ApplicationsConfiguration
        applicationsConfiguration = appsConfiguration;
        dispatcher.getEventHandler().handle(new InstanceReprovisionEvent(appsConfiguration));
      }
    }
  }

  /**
   * A null original or a size mismatch counts as a change straight away. Otherwise the ID sets are
   * compared, so order is ignored. For example, [a,b] against [b,a] gives false and [a,b] against
   * [a,c] gives true. Because duplicates collapse, [a,a,b] against [a,b,b] gives false.
   */
  boolean haveCandidatesChanged(List<Instance> originalCandidates,
                                       List<Instance> newCandidates){

    Preconditions.checkNotNull(newCandidates, "new candidates cannot be null");
    if (originalCandidates == null ||
            originalCandidates.size() != newCandidates.size()) {
      return true;
    } else {
      Set<String> originalOne = getInstanceIds(originalCandidates);
      Set<String> newOne = getInstanceIds(newCandidates);
      return !Sets.symmetricDifference(originalOne, newOne)
              .isEmpty();
    }
  }

  /**
   * Collects instance IDs into a set, so duplicates merge; a null list gives an empty set.
   */
  private Set<String> getInstanceIds(List<Instance> instances) {
    Set<String> set = Sets.newHashSet();
    if (instances != null) {
      for (Instance instance : instances) {
        set.add(instance.getInstanceId());
      }
    }
    return set;
  }

  /**
   * Collects private DNS names in the same way; these are the hosts handed to the proxy.
   */
  private Set<String> getHostNames(List<Instance> instances) {
    Set<String> set = Sets.newHashSet();
    if (instances != null) {
      for (Instance instance : instances) {
        set.add(instance.getPrivateDnsName());
      }
    }
    return set;
  }

  @Override
  public List<Instance> getCandidates() {
    return candidates;
  }

  @Override
  public ApplicationsConfiguration getApplicationsConfiguration() {
    return applicationsConfiguration;
  }

  /**
   * Returns null until a configuration has been accepted.
   */
  @Override
  public ClusterConfiguration getClusterConfiguration() {
    return applicationsConfiguration == null
            ? null
            : applicationsConfiguration.getClusterConfiguration();
  }

  @Override
  public ApplicationsAllocation getApplicationsAllocation() {
    return applicationsConfiguration == null
            ? null
            : applicationsConfiguration.getApplicationsAllocation();
  }

  /**
   * Returns -1 before any configuration, which is below every version the master sends as long as
   * its versions are non-negative.
   */
  @Override
  public long getCurrentVersion() {
    return applicationsConfiguration == null
            ? -1
            : applicationsConfiguration.getVersion();
  }

  /**
   * The shutdown flag is persisted before the shutdown event is dispatched, so shouldDoShutDown
   * already reports true while the event is being handled.
   */
  @Override
  public void shutdown() {
    dao.setDoShutDown();
    dispatcher.getEventHandler().handle(new InstanceControllerClusterShutdownEvent());
  }

  /**
   * With no stored local state, the answer is false.
   */
  @Override
  public boolean shouldDoShutDown() {
    LocalInstanceState localInstanceState = dao.fetchLocalInstanceState();
    return localInstanceState == null ? false : localInstanceState.getDoShutDown();
  }

  /**
   * Returns false without local state; otherwise it reads the log pusher flag from the stored
   * check-in record.
   */
  @Override
  public boolean getLogPusherDone() {
    LocalInstanceState localInstanceState = dao.fetchLocalInstanceState();
    return localInstanceState == null ? false : localInstanceState.getCir().getLogPusherHasShutDown();
  }

  @Override
  public LocalInstanceState fetchLocalInstanceState() {
    return dao.fetchLocalInstanceState();
  }

  @Override
  public LocalInstanceState fetchLocalInstanceStateWithVersionChange() {
    return dao.fetchLocalInstanceStateWithVersionChange();
  }

  @Override
  public void updateTerminationTime(long terminationTime) {
    dao.updateTerminationTime(terminationTime);
  }

  /**
   * The start of registration only turns into a join event for the instance state machine.
   */
  void processPrepareRegisterInstanceEvent(InstanceManagerPrepareRegisterInstanceEvent event) {

    dispatcher.getEventHandler().handle(new InstanceJoinEvent());
  }

  /**
   * Registration is done by sending a heartbeat right away rather than waiting for the updater's
   * next cycle.
   */
  void processRegisterInstanceEvent(InstanceManagerRegisterInstanceEvent event) {

    // send a heartbeat to register this instance
    instanceStateUpdater.doUpdate();
  }

  /**
   * Once registered, the instance moves straight to bootstrap.
   */
  void processRegisteredInstanceEvent(InstanceManagerRegisteredInstanceEvent event) {
    dispatcher.getEventHandler().handle(new InstanceBootstrapEvent());
  }

  /**
   * The work runs on the executor so that handle returns and releases the write lock. Other
   * events, including the provisioning this task triggers, can then be processed while bootstrap
   * actions run. If runBootstrapActions throws, the exception stays in the discarded future and no
   * bootstrapped or provision event is sent.
   */
  void processBootstrapInstanceEvent(InstanceManagerBootstrapInstanceEvent event) {

    executor.submit(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {

        // run bootstrap actions
        runBootstrapActions();
        log.info("Instance has been bootstrapped successfully.");

        // when complete, dispatch success
        dispatcher.getEventHandler()
                .handle(new InstanceBootstrappedEvent());

        // entering next stage
        while (applicationsConfiguration == null) {
          TimeUnit.MILLISECONDS.sleep(CONF_CHECK_INTERVAL_MS);
        }
        dispatcher.getEventHandler().handle(
                new InstanceProvisionEvent(applicationsConfiguration));

        return true;
      }
    }
    );
  }

  /**
   * The configuration is stored before the group lookup because
   * createInstanceConfiguratorTaskRunner reads the version and allocation from the field. The
   * instance group table is updated even when this instance's group is then missing and the event
   * is skipped.
   */
  void processProvisionInstanceEvent(InstanceManagerProvisionInstanceEvent event)
          throws ExecutionException, InterruptedException {
    if (event.getApplicationsConfiguration() != null) {
      applicationsConfiguration = event.getApplicationsConfiguration();
      dao.updateInstanceGroupConfigTable(applicationsConfiguration
              .getClusterConfiguration().getInstanceGroupConfigList());

      InstanceGroupConfiguration igConfiguration =
              DistributionUtils.getInstanceGroupConfig(
                      applicationsConfiguration.getClusterConfiguration()
                              .getInstanceGroupConfigList(),
                      getContext().getExtraInstanceData().instanceGroupId);
      if (igConfiguration == null) {
        log.info("InstanceGroupConfiguration is null, skip event {}", event.getType());
        return;
      }
      firstTimeProvision(igConfiguration);
    } else {
      log.warn("ClusterConfiguration and ApplicationsAllocation should not be empty");
    }
  }

  /**
   * Handles three states of provisioningResult. If it is null, the first run is submitted. If it
   * is still running, nothing happens. If it has finished, get() returns at once: false resubmits
   * a PROVISION run, and true marks the instance configured. An exception thrown inside the task
   * comes back from get() as ExecutionException, passes up to handle and is logged there.
   */
  void firstTimeProvision(InstanceGroupConfiguration igConfiguration)
          throws ExecutionException, InterruptedException {
    if (provisioningResult == null) {
      log.info("First time to configure instance");
      // Running provisioning process for the first time
      InstanceConfiguratorTaskRunner runner = createInstanceConfiguratorTaskRunner(
              igConfiguration, InstanceConfiguratorTaskRunner.Action.PROVISION);
      provisioningResult = executor.submit(runner);
    } else if (!provisioningResult.isDone()) {
      log.info("Instance provision is in progress, do nothing");
    } else {
      // Check if the last configuration is successful
      Boolean alreadyConfigured = provisioningResult.get();
      if (!alreadyConfigured) {
        log.info("Last configuration is not successful, retrying...");
        InstanceConfiguratorTaskRunner runner = createInstanceConfiguratorTaskRunner(
                igConfiguration, InstanceConfiguratorTaskRunner.Action.PROVISION);
        provisioningResult = executor.submit(runner);
      } else {
        // instance has already been provisioned
        instanceConfigured = true;
        log.info("Instance has already been configured successfully");
      }
    }
  }

  /**
   * A new configurator is created for each run. The group and allocation are localized to this
   * instance's context, and the runner is stamped with the current configuration version, so the
   * field must already hold the configuration being applied.
   */
  private InstanceConfiguratorTaskRunner createInstanceConfiguratorTaskRunner(
          InstanceGroupConfiguration igConfiguration,
          InstanceConfiguratorTaskRunner.Action action) {


    InstanceConfigurator instanceConfigurator =
            createInstanceConfigurator(getContext());
    log.info("Using InstanceConfigurator: {}",
            instanceConfigurator.getClass().getName());

    InstanceGroupConfiguration localizedInstanceGroupConfiguration =
            applicationsConfigurationLocalizer.localizeInstanceGroupConfiguration(
                    getContext(), igConfiguration);
    ApplicationsAllocation localizedAllocation =
            applicationsConfigurationLocalizer.localizeApplicationsAllocation(getContext(),
                    applicationsConfiguration.getApplicationsAllocation());

    return new InstanceConfiguratorTaskRunner(instanceConfigurator,
            action,
            applicationsConfiguration.getVersion(),
            localizedAllocation, localizedInstanceGroupConfiguration);
  }

  /**
   * Marks startup COMPLETED only when it is not already set, then records a successful check-in
   * with an empty message and no failure reason. These persisted records are separate from the
   * in-memory configured flag.
   */
  void processProvisionedInstanceEvent(InstanceManagerProvisionedInstanceEvent event) {

    LocalStartupState startupState = dao.fetchLocalInstanceState()
            .getCir().getLocalStartupState();
    if (startupState == null ||
            startupState != LocalStartupState.COMPLETED) {
      log.info("Updating LocalStartupState to COMPLETED");
      dao.setLocalStartupStateCompleted();
    }

    dao.setNodeProvisionCheckinRecord(
            NodeProvisionCheckinRecord.Status.SUCCESSFUL,
            "",
            NodeProvisionCheckinRecord.FailureReason.NONE);

    //update configured flag
    instanceConfigured = true;
  }

  /**
   * Stores the new configuration, then chooses a path. If the instance was never configured and no
   * applications are running, it uses the ordinary first-time provision logic, which may leave a
   * run in progress alone. Otherwise any unfinished run is cancelled with interruption, and a
   * REPROVISION run is submitted in its place.
   */
  void processReprovisionInstanceEvent(InstanceManagerReprovisionInstanceEvent event)
          throws ExecutionException, InterruptedException {
    if (event.getApplicationsConfiguration() != null) {
      applicationsConfiguration = event.getApplicationsConfiguration();
      dao.updateInstanceGroupConfigTable(applicationsConfiguration
              .getClusterConfiguration().getInstanceGroupConfigList());
      InstanceGroupConfiguration igConfiguration =
              DistributionUtils.getInstanceGroupConfig(
                      applicationsConfiguration.getClusterConfiguration()
                              .getInstanceGroupConfigList(),
                      getContext().getExtraInstanceData().instanceGroupId);
      if (igConfiguration == null) {
        log.info("InstanceGroupConfiguration is null, skip event {}", event.getType());
        return;
      }
      if (!instanceConfigured && !isApplicationsRunning()) {
        firstTimeProvision(igConfiguration);
      } else {
        //Running reprovisioning process
        if (!provisioningResult.isDone()) {
          // Cancel previous provisioning task
          log.info("Cancelling previous provisioning...");
          provisioningResult.cancel(true);
        }
        log.info("Instance has been provisioned, reprovisioning...");
        InstanceConfiguratorTaskRunner runner = createInstanceConfiguratorTaskRunner(
                igConfiguration, InstanceConfiguratorTaskRunner.Action.REPROVISION);
        provisioningResult = executor.submit(runner);
      }
    } else {
      log.warn("ClusterConfiguration and ApplicationsAllocation should not be empty");
    }
  }

  /**
   * Does the same bookkeeping as processProvisionedInstanceEvent for the end of a reprovisioning
   * run.
   */
  void processReprovisionedInstanceEvent(InstanceManagerReprovisionedInstanceEvent event) {

    LocalStartupState startupState = dao.fetchLocalInstanceState()
            .getCir().getLocalStartupState();
    if (startupState == null ||
            startupState != LocalStartupState.COMPLETED) {
      log.info("Updating LocalStartupState to COMPLETED");
      dao.setLocalStartupStateCompleted();
    }

    dao.setNodeProvisionCheckinRecord(
            NodeProvisionCheckinRecord.Status.SUCCESSFUL,
            "",
            NodeProvisionCheckinRecord.FailureReason.NONE);

    //update configured flag
    instanceConfigured = true;
  }

  /**
   * The immediate heartbeat re-announces the instance to the master. The waiting happens on the
   * executor because the configuration arrives through updateApplicationsConfiguration, and handle
   * must not hold the write lock while waiting. The recovered event carries both the rebooted
   * state and the configuration that was found.
   */
  void processRecoverInstanceEvent(final InstanceManagerRecoverInstanceEvent event) {

    // send a heartbeat to register this instance
    instanceStateUpdater.doUpdate();

    executor.submit(new Callable<Boolean>() {
                      @Override
                      public Boolean call() throws Exception {
                        log.info("Recovering slave instance, trying to connect to master.");

                        // entering next stage
                        while (applicationsConfiguration == null) {
                          TimeUnit.MILLISECONDS.sleep(RECOVER_INSTANCE_CHECK_INTERVAL_MS);
                        }

                        dispatcher.getEventHandler().handle(new InstanceRecoveredEvent(
                                event.getRebootedState(), applicationsConfiguration));

                        return true;
                      }
                    }
    );

  }


  /**
   * Events are processed one at a time under the write lock. Every exception is caught and logged,
   * so a failing handler neither breaks the dispatcher nor leaves the lock held. Applications
   * ready and timeout events are only logged on this node, and unknown types are ignored.
   */
  @Override
  public void handle(InstanceManagerEvent event) {
    InstanceManagerEventType type = event.getType();
    log.info("Processing {}", event);
    writeLock.lock();
    try {
      switch (type) {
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
          log.warn("SlaveInstanceManager does not process APPLICATIONS_READY");
          break;
        case APPLICATIONS_TIMEOUT:
          log.warn("SlaveInstanceManager does not process APPLICATIONS_TIMEOUT");
          break;
        case BOOTSTRAPACTION_FAILED:
          processBootstrapActionFailedEvent((InstanceManagerBootstrapActionFailedEvent) event);
          break;
        case RECOVER_INSTANCE:
          processRecoverInstanceEvent((InstanceManagerRecoverInstanceEvent) event);
          break;
        case PROVISION_COMPONENTS_FAILED:
          processProvisionComponentsFailedEvent(
                  (InstanceManagerProvisionComponentsFailedEvent) event);
          break;
        default:
          break;
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    } finally {
      writeLock.unlock();
    }
  }


}
