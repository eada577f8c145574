/*
 * Shared base for instance managers: a composite service that holds the instance model,
 * distribution manager, bootstrap runner, DAO and event dispatcher. The constructor registers
 * instanceImpl for InstanceEventType events, builds a single-thread executor and a write lock for
 * subclasses, and adds a disk management service as a child service. As the state watcher, it
 * persists each non-transient state and refreshes the coordinator on every transition. The failure
 * handlers first record the local startup failure in the DAO and then dispatch a metrics event.
 * runBootstrapActions turns runner failures into bootstrap-action-failed events and then rethrows
 * them.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.model.InstanceConfiguratorException;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceState;
import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.distribution.DistributionManager;
import aws157.instancecontroller.distribution.DistributionUtils;
import aws157.instancecontroller.event.Dispatcher;
import aws157.instancecontroller.instance.InstanceBoostrapActionFailedEvent;
import aws157.instancecontroller.instance.InstanceEventType;
import aws157.instancecontroller.instance.InstanceImpl;
import aws157.instancecontroller.instance.InstanceStateWatcher;
import aws157.instancecontroller.metrics.MetricsBootstrapActionFailedEvent;
import aws157.instancecontroller.metrics.MetricsProvisionComponentsFailedEvent;
import aws157.instancecontroller.service.CompositeService;
import aws157.instancecontroller.util.InstanceStatusMessageFactory;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseInstanceManager extends CompositeService implements InstanceManager,
    InstanceStateWatcher {

  private static final Logger log = LoggerFactory.getLogger(BaseInstanceManager.class);

  protected final InstanceImpl instanceImpl;
  protected final DistributionManager distributionManager;
  protected final BootstrapActionBatchRunner bootstrapActionBatchRunner;
  protected final InstanceControllerDAO dao;
  protected final Dispatcher dispatcher;
  /**
   * Runs submitted tasks one at a time in submission order on a thread named instance-executor-N.
   */
  protected final ExecutorService executor;
  /**
   * Only the write half of a fresh lock is kept, so no read lock is reachable through this class.
   */
  protected final ReentrantReadWriteLock.WriteLock writeLock;
  /**
   * Null at construction; nothing in this class sets it.
   */
  protected Future<Boolean> provisioningResult;
  // applications config from controller
  protected volatile ApplicationsConfiguration applicationsConfiguration;
  /**
   * False at construction; nothing in this class sets it to true.
   */
  protected volatile boolean instanceConfigured;
  private final DiskManagementService diskManagementService;
  
  // For any applications config, use this interface to pickup local one
  protected final ApplicationsConfigurationLocalizer applicationsConfigurationLocalizer;  

  public BaseInstanceManager(String name, Context context, InstanceImpl instanceImpl,
      DistributionManager distributionManager,
      BootstrapActionBatchRunner bootstrapActionBatchRunner, InstanceControllerDAO dao,
      Dispatcher dispatcher) {
    super(name);
    setContext(context);
    this.instanceImpl = instanceImpl;
    this.distributionManager = distributionManager;
    this.bootstrapActionBatchRunner = bootstrapActionBatchRunner;
    this.dao = dao;
    this.dispatcher = dispatcher;
    // Registered in the constructor, before the service is started.
    this.dispatcher.register(InstanceEventType.class, instanceImpl);
    executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
        .setNameFormat("instance-executor-%d").build());
    ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    writeLock = lock.writeLock();
    provisioningResult = null;
    applicationsConfiguration = null;
    instanceConfigured = false;
    this.diskManagementService = new DiskManagementService();
    // The localizer shares this manager's instance model and distribution manager.
    applicationsConfigurationLocalizer = new DefaultApplicationsConfigurationLocalizer(instanceImpl, distributionManager);
    // disk management service is one of the basic service of instance manager
    addService(diskManagementService);
  }

  /**
   * Builds a new configurator on each call, with base applications and coordination protocol taken
   * from the given context and the distribution manager.
   */
  InstanceConfigurator createInstanceConfigurator(Context context) {
    return new DefaultInstanceConfigurator(context, instanceImpl.getInstance(),
        DistributionUtils.createBaseApplications(context, distributionManager),
        distributionManager.getCoordinationProtocol(context), dispatcher);
  }

  @Override
  public boolean isInstanceConfigured() {
    return instanceConfigured;
  }

  @Override
  public boolean isApplicationsRunning() {
    // True only for COMPLETED; a failed or unfinished startup returns false.
    return dao.fetchLocalInstanceState().getCir().getLocalStartupState() == InstanceControllerProtos.LocalStartupState.COMPLETED;
  }

  @Override
  public InstanceState getState() {
    return this.instanceImpl.getState();
  }

  @Override
  public Instance getInstance() {
    return this.instanceImpl.getInstance();
  }

  @Override
  // On every state change, persist non-transient states to the statestore
  public void onStateTransition(InstanceState oldState, InstanceState newState) throws Exception {
    // Transient states are never stored, so the DAO keeps the last non-transient state; the
    // coordinator refresh below still runs on every transition.
    if (!newState.isTransient())
      dao.setInstanceState(newState);

    //refresh coordinator
    getContext().getCoordinator().refreshMyState();
  }

  public LocalInstanceState getLocalInstanceState() {
    return dao.fetchLocalInstanceState();
  }



  protected void processBootstrapActionFailedEvent(
      InstanceManagerBootstrapActionFailedEvent event) throws Exception {
    // The failure is stored before the metrics event is dispatched.
    dao.setLocalStartupStateFailed(event.getLocalStartupFailReason(),
        event.getInstanceStatusMessage());
    dispatcher.getEventHandler().handle(new MetricsBootstrapActionFailedEvent());
  }

  protected void processProvisionComponentsFailedEvent(
      InstanceManagerProvisionComponentsFailedEvent event) throws Exception {
    dao.setLocalStartupStateFailed(event.getLocalStartupFailReason(),
        event.getInstanceStatusMessage());
    InstanceControllerProtos.NodeProvisionCheckinRecord nodeProvisionCheckinRecord =
        event.getNodeProvisionCheckinRecord();
    // The check-in record is optional; when it is null, only the startup failure is stored.
    if (nodeProvisionCheckinRecord != null) {
      dao.setNodeProvisionCheckinRecord(nodeProvisionCheckinRecord.getStatus(),
          nodeProvisionCheckinRecord.getMessage(), nodeProvisionCheckinRecord.getFailureReason());
    }
    dispatcher.getEventHandler().handle(new MetricsProvisionComponentsFailedEvent());
  }

  /**
   * Interruption is logged, the interrupted flag restored and the exception rethrown. Any other
   * failure dispatches a bootstrap-action failure event and is rethrown.
   */
  protected void runBootstrapActions() throws Exception {
    log.info("Start to run bootstrap actions...");
    try {
      bootstrapActionBatchRunner.runBootstrapActions();
      log.info("Finished running bootstrap actions.");
    } catch (InterruptedException e) {
      // The interrupted flag is restored and the exception rethrown, so callers can tell this case
      // from success.
      log.error("Interrupted while configuring instance, maybe due to requested restart");
      // Restores the interrupted flag that catching the exception cleared, so code up the stack
      // can still see it.
      Thread.currentThread().interrupt();
      throw e;
    } catch (InstanceConfiguratorException e) {
      log.error("Run bootstrap action failed", e);
      // The exception's own fail reason and status message are passed on unchanged.
      dispatcher.getEventHandler().handle(
          new InstanceBoostrapActionFailedEvent(e.getLocalStartupFailReason(), e
              .getInstanceStatusMessage()));
      throw e;
    } catch (Exception e) {
      log.error("Run bootstrap action failed", e);
      // wrap it into an internal error
      InstanceStatusMessageFactory.InstanceStatusMessageInfo messageInfo =
          InstanceStatusMessageFactory
              .buildMessageStrings(InstanceControllerProtos.InstanceStatusMessage.InstanceErrorCode.UNKNOWN_ERROR_CODE);
      // Any other exception is reported as an INTERNAL failure from source BOOTSTRAP_ACTION with
      // UNKNOWN_ERROR_CODE, and the exception is attached to the status message.
      dispatcher.getEventHandler().handle(
          new InstanceBoostrapActionFailedEvent(InstanceControllerProtos.LocalStartupFailReason.INTERNAL,
              InstanceStatusMessageFactory.createInstanceStatusMessage(
                InstanceControllerProtos.InstanceStatusMessage.InstanceStatusMessageSource.BOOTSTRAP_ACTION,
                InstanceControllerProtos.InstanceStatusMessage.InstanceErrorCode.UNKNOWN_ERROR_CODE,
                messageInfo,
                e)));
      // Rethrown after the event is dispatched, so the caller still sees the failure.
      throw e;
    }
  }
}
