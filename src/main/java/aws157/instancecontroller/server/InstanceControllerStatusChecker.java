/*
 * Periodically logs a health snapshot of the instance controller. It passes its interval in
 * milliseconds to SingleThreadedService, and serviceWork runs six checks in a fixed order:
 * applications, instance, coordinator, state store, quorum and dispatcher. Each check fills a
 * status object from the injected components and logs it as pretty-printed JSON. Heavier detail,
 * such as remote instance states and master records, is gathered only at debug level. Every check
 * catches its own exceptions, so one failing component does not stop the rest of the snapshot.
 */
package aws157.instancecontroller.server;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.common.record.Applications;
import aws157.instancecontroller.common.record.ApplicationsAttempt;
import aws157.instancecontroller.common.record.Component;
import aws157.instancecontroller.common.record.ComponentInstanceAttempt;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.coordinator.Coordinator;
import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.distribution.DistributionManager;
import aws157.instancecontroller.event.Dispatcher;
import aws157.instancecontroller.instance.manager.InstanceManager;
import aws157.instancecontroller.master.model.RemoteInstanceState;
import aws157.instancecontroller.quorum.QuorumProvider;
import aws157.instancecontroller.server.status.ApplicationsStatus;
import aws157.instancecontroller.server.status.CoordinatorStatus;
import aws157.instancecontroller.server.status.DispatcherStatus;
import aws157.instancecontroller.server.status.InstanceStatus;
import aws157.instancecontroller.server.status.QuorumStatus;
import aws157.instancecontroller.server.status.StateStoreStatus;
import aws157.instancecontroller.service.SingleThreadedService;
import aws157.instancecontroller.statestore.StateStore;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceControllerStatusChecker extends SingleThreadedService {

  private static final Logger logger = LoggerFactory.getLogger(InstanceControllerStatusChecker.class);
  
  /**
   * Default of 120 seconds, used by the shorter constructor; the base service then receives 120 *
   * 1000 = 120000 milliseconds.
   */
  private static long DEFAULT_HEALTH_CHECK_INTERVAL_SECONDS = 120;
  
  private final long healthCheckIntervalInSeconds;
  /**
   * Pretty-printing Gson shared by every check to render status objects as multi-line JSON.
   */
  private final Gson gson;
  
  private final DistributionManager distributionManager;
  private final Coordinator coordinator;
  private final StateStore stateStore;
  private final InstanceManager instanceManager;
  /**
   * May be null, in which case checkQuorumStatus logs nothing at all.
   */
  private final QuorumProvider quourmProvider;
  private final Dispatcher dispatcher;
  
  private final InstanceControllerDAO dao;
  
  /**
   * Delegates to the full constructor with the default interval.
   */
  public InstanceControllerStatusChecker(Context context, DistributionManager distributionManager,
      Coordinator coordinator, StateStore stateStore, InstanceManager instanceManager,
      QuorumProvider quourmProvider, Dispatcher dispatcher, InstanceControllerDAO instanceControllerDAO) {
    this(context, DEFAULT_HEALTH_CHECK_INTERVAL_SECONDS, distributionManager, coordinator, stateStore,
        instanceManager, quourmProvider, dispatcher, instanceControllerDAO);
  }
  
  public InstanceControllerStatusChecker(Context context, long healthCheckIntervalInSeconds,
      DistributionManager distributionManager, Coordinator coordinator, StateStore stateStore, InstanceManager instanceManager,
      QuorumProvider quourmProvider, Dispatcher dispatcher, InstanceControllerDAO instanceControllerDAO) {
    // Seconds are converted to milliseconds for the base service; for example, 30 becomes 30000.
    super("InstanceControllerStatusChecker", healthCheckIntervalInSeconds * 1000);
    setContext(context);
    this.distributionManager = distributionManager;
    this.coordinator = coordinator;
    this.stateStore = stateStore;
    this.instanceManager = instanceManager;
    this.quourmProvider = quourmProvider;
    this.dispatcher = dispatcher;
    this.healthCheckIntervalInSeconds = healthCheckIntervalInSeconds;
    this.dao = instanceControllerDAO;
    this.gson = new GsonBuilder().setPrettyPrinting().create();
  }

  /**
   * Runs one full round of checks; each check catches its own exceptions, so a failing component
   * is only logged.
   */
  @Override
  protected boolean serviceWork() throws Exception {
    checkICStatuses();
    return true;
  }

  /**
   * Each check runs in turn, and since none rethrows, a failure in one is logged and the next
   * still runs.
   */
  void checkICStatuses() {
    // Applications state
    checkApplicationsStatus();
    // Instance state
    checkInstanceStatus();
    // Coordinator state
    checkCoordinatorStatus();
    // StateStore state
    checkStateStoreStatus();
    // quorumProvider
    checkQuorumStatus();
    // Dispatcher
    checkDispatcherStatus();
  }
  
  /**
   * Logs the distribution type and enabled component names, then the latest attempt's state and
   * candidate ids, but the attempt is read only once the state store reports ready.
   */
  void checkApplicationsStatus() {
    ApplicationsStatus status = new ApplicationsStatus();
    try {
      // DistributionType
      status.setDistributionType(distributionManager.getDistributionType(getContext()));
      // Enabled components
      Applications applications = distributionManager.getEnabledApplications(getContext());
      if (applications != null) {
        // Server component names come first, then client names. A null list on either side is
        // skipped, and a null Applications leaves the field unset.
        List<String> enabledComponents = Lists.newArrayList();
        if (applications.getServerComponents() != null) {
          for(Component component : applications.getServerComponents()) {
            enabledComponents.add(component.getName());
          }
        }
        if (applications.getClientComponents() != null) {
          for(Component component : applications.getClientComponents()) {
            enabledComponents.add(component.getName());
          }
        }
        status.setEnabledComponents(enabledComponents);
      }
      // Until the store is ready, snapshots show no applications state or candidates.
      if (stateStore.isReady()) {
        // Get the ApplicationsState from latest attempt
        ApplicationsAttempt applicationsAttempt = stateStore.getApplicationsAttempt();
        if (applicationsAttempt != null) {
          logger.debug("ApplicationsState: {}, version: {}, candidates: {}",
              applicationsAttempt.getState(),
              applicationsAttempt.getApplicationsConfiguration().getVersion(),
              Joiner.on(",").join(Instance.transformToInstanceIds(applicationsAttempt.getCandidates())));
          List<ComponentInstanceAttempt> serverComponentAttempts = applicationsAttempt.getServerComponentAttempts();
          // A null list and an empty list of server attempts both produce the same info line.
          if (serverComponentAttempts != null && !serverComponentAttempts.isEmpty()) {
            logger.info("Server component attempt: \n{}",
                Joiner.on(",").join(ComponentInstanceAttempt.transform(serverComponentAttempts)));
          } else {
            logger.info("Server component attempts are empty");
          }
          status.setApplicationsState(applicationsAttempt.getState());
          // candidate instances (in String)
          List<Instance> candidateInstances = applicationsAttempt.getCandidates();
          if (candidateInstances != null) {
            List<String> candidates = Lists.newArrayList();
            for(Instance instance : candidateInstances) {
              candidates.add(instance.getInstanceId());
            }
            status.setCandidates(candidates);
          }
        }
      }
      logger.info("Applications status: {}", gson.toJson(status));
    } catch (Exception e) {
      logger.error("Failed to get application status", e);
    }
  }
  
  
  
  /**
   * Logs this instance's id, DNS name, configured flag and state, then the local instance state
   * from the DAO. Remote states are fetched only when debug logging is on, since each one is
   * logged only at debug.
   */
  void checkInstanceStatus() {
    InstanceStatus status = new InstanceStatus();
    try {
      // Instance details
      status.setInstanceId(instanceManager.getInstance().getInstanceId());
      status.setPrivateDnsName(instanceManager.getInstance().getPrivateDnsName());
      status.setConfigured(instanceManager.isInstanceConfigured());
      // Instance state
      status.setInstanceState(instanceManager.getState());
      // The instance summary is logged before the DAO reads, so it still appears if fetching the
      // local state fails.
      logger.info("Instance status: {}", gson.toJson(status));
      // local/remote instance states
      LocalInstanceState localInstanceState = dao.fetchLocalInstanceState();
      if (localInstanceState != null) {
        logger.info("LocalInstanceState: \n{}", strLocalInstanceState(localInstanceState));
      } else {
        logger.info("LocalInstanceState is null");
      }
      if (logger.isDebugEnabled()) {
        // Only if debug is enabled
        Map<String, RemoteInstanceState> remoteInstanceStateMap = dao.fetchAllRemoteInstanceState();
        if (remoteInstanceStateMap != null && !remoteInstanceStateMap.isEmpty()) {
          for (RemoteInstanceState state : remoteInstanceStateMap.values()) {
            if (state != null) {
              logger.debug("RemoteInstanceState: {}",
                  strRemoteInstanceState(state)
                  );
            } else {
              logger.debug("RemoteInstanceState is null");
            }
          }
        }
      }
    } catch (Exception e) {
      logger.error("Failed to get instance status", e);
    }
  }
  
  /**
   * Renders a remote state as one brace-delimited line with id, DNS name, IP, first and last
   * check-in instants and the common record, using each value's toString.
   */
  String strRemoteInstanceState(RemoteInstanceState state) {
    StringBuilder sb = new StringBuilder();
    sb.append("{ instanceId: ").append(state.getInstanceId())
      .append(", privateDnsName: ").append(state.getPrivateDnsName())
      .append(", privateIp: ").append(state.getPrivateIp())
      .append(", initialInstanceControllerCheckInInstant: ")
        .append(state.getInitialInstanceControllerCheckInInstant())
      .append(", lastInstanceControllerCheckInInstant: ")
        .append(state.getLastInstanceControllerCheckInInstant())
      .append(", commonInstanceRecord: ").append(state.getCir())
      .append("}");
    return sb.toString();
  }
  
  /**
   * Same style for the local state: id, shutdown flag and common record.
   */
  String strLocalInstanceState(LocalInstanceState state) {
    StringBuilder sb = new StringBuilder();
    sb.append("{ id: ").append(state.getId())
      .append(", doShutDown: ").append(state.getDoShutDown())
      .append(", CommonInstanceRecord: ").append(state.getCir())
      .append("}");
    return sb.toString();
  }
  
  /**
   * Readiness is always recorded. HA state, active master ids and, at debug level, master records
   * are read only from a ready coordinator.
   */
  void checkCoordinatorStatus() {
    CoordinatorStatus status = new CoordinatorStatus();
    try {
      status.setReady(coordinator.isReady());
      if(coordinator.isReady()) {
        // Coordinator HA state
        status.setHaState(coordinator.getHAState());
        // Active masters
        List<Instance> activeMasters = coordinator.getActiveInstances();
        if (activeMasters != null) {
          // The debug line prints whole instance objects, while the status keeps only their ids.
          logger.debug("Active masters:\n {}", Joiner.on(", ").join(activeMasters));
          List<String> masters = Lists.newArrayList();
          for(Instance instance : activeMasters) {
            masters.add(instance.getInstanceId());
          }
          status.setActiveInstances(masters);
        }
        // All masters (master instance records)
        if (logger.isDebugEnabled()) {
          // Only if debug is on
          Collection<InstanceControllerProtos.MasterInstanceRecord> masterInstanceStates = coordinator.getMasterInstanceRecords();
          if (masterInstanceStates != null) {
            logger.debug("MasterInstanceRecords:\n{}", Joiner.on("\n").join(masterInstanceStates));
          }
        }
      }
      logger.info("Coordinator status: {}", gson.toJson(status));
    } catch (Exception e) {
      logger.error("Failed to get coordinator status", e);
    }
  }
  
  /**
   * Records only whether the state store is ready.
   */
  void checkStateStoreStatus() {
    StateStoreStatus status = new StateStoreStatus();
    try {
      status.setReady(stateStore.isReady());
      logger.info("StateStore status: {}", gson.toJson(status));
    } catch (Exception e) {
      logger.error("Failed to get state store status", e);
    }
  }
  
  /**
   * Skipped entirely without a quorum provider; bind information is requested only when the
   * provider reports ready.
   */
  void checkQuorumStatus() {
    if (quourmProvider != null) {
      QuorumStatus status = new QuorumStatus();
      try {
        status.setReady(quourmProvider.isReady());
        if (quourmProvider.isReady()) {
          status.setBindInformation(quourmProvider.getBindInformation());
        }
        logger.info("Quorum status: {}", gson.toJson(status));
      } catch (Exception e) {
        logger.error("Failed to get quorum status", e);
      }
    }
  }
  
  /**
   * Reports the dispatcher's event queue size.
   */
  void checkDispatcherStatus() {
    DispatcherStatus status = new DispatcherStatus();
    try {
      status.setQueueSize(dispatcher.getEventQueueSize());
      logger.info("Dispatcher status: {}", gson.toJson(status));
    } catch (Exception e) {
      logger.error("Failed to get dispatcher status", e);
    }
  }
}
