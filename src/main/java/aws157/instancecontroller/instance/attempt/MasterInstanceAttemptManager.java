/*
 * Keeps this instance's InstanceAttempt (action version, action-finished flag, server component
 * attempts) in memory, rebuilds it from the DAO at construction, updates it in handle() under a
 * write lock and writes it to the state store. transitionToApplicationManager records the current
 * applications manager and leadership. As leader it registers for candidate-set updates and starts
 * a background sync runner. Each serviceWork tick and each onUpdate callback raises a request
 * counter, and the runner drains it by reading every candidate attempt from the state store. From
 * those attempts it dispatches acknowledgement events for instances that finished the master's
 * action, plus one sync-state event for server component attempts that are new or have changed.
 */
package aws157.instancecontroller.instance.attempt;

import aws157.instancecontroller.app.ApplicationsActionFinishedEvent;
import aws157.instancecontroller.app.ApplicationsActionStartedEvent;
import aws157.instancecontroller.app.ApplicationsComponentEvent;
import aws157.instancecontroller.app.ApplicationsEvent;
import aws157.instancecontroller.app.ApplicationsSyncStateEvent;
import aws157.instancecontroller.app.manager.ApplicationsManager;
import aws157.instancecontroller.app.manager.ApplicationsManagerActionFinishedEvent;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.common.record.ApplicationsAction;
import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.ApplicationsEventType;
import aws157.instancecontroller.common.record.ComponentInstanceAttempt;
import aws157.instancecontroller.common.record.InstanceAttempt;
import aws157.instancecontroller.common.record.InstanceState;
import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.event.Dispatcher;
import aws157.instancecontroller.quorum.CandidateSetCallback;
import aws157.instancecontroller.service.SingleThreadedService;
import aws157.instancecontroller.statestore.StateStore;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MasterInstanceAttemptManager extends SingleThreadedService
                                         implements InstanceAttemptManager, CandidateSetCallback {
  private static Logger log = LoggerFactory.getLogger(MasterInstanceAttemptManager.class);

  /**
   * 30 * 1000 ms = 30 s, passed with the service name to the SingleThreadedService constructor.
   */
  private static final long MANAGER_SLEEP_MS = 30 * 1000l;
  /**
   * The runner sleeps 1 s when no sync is requested and 100 ms after each sync pass.
   */
  private static final long CHECKER_NO_WORK_SLEEP_MS = 1000l;
  private static final long CHECKER_AFTER_WORK_SLEEP_MS = 100l;

  private final InstanceControllerDAO dao;
  private final StateStore stateStore;
  private final Dispatcher dispatcher;

  private final String myInstanceId;

  /**
   * Only the write half of a fresh ReentrantReadWriteLock is kept, so it acts as an exclusive,
   * reentrant lock that serializes handle and transitionToApplicationManager.
   */
  private final ReentrantReadWriteLock.WriteLock writeLock;
  /**
   * Volatile because processActionStartedEvent replaces the whole object while serviceWork reads
   * it without taking the lock.
   */
  private volatile InstanceAttempt instanceAttempt;
  private volatile boolean amLeader;
  private volatile ApplicationsManager applicationsManager;
  /**
   * Pending sync requests, raised by serviceWork and onUpdate and lowered by the runner by the
   * amount it saw before its pass, so requests that arrive during a pass keep it positive and
   * cause another pass.
   */
  private AtomicLong attemptCheckRequestCount;

  private final ExecutorService executor;
  /**
   * The running sync task; it is cancelled with interruption before a replacement is submitted or
   * when this instance becomes a follower.
   */
  private volatile Future<Boolean> attemptSyncResult;

  public MasterInstanceAttemptManager(Context context,
                                      InstanceControllerDAO dao,
                                      StateStore stateStore,
                                      Dispatcher dispatcher) {
    super("MasterInstanceAttemptManager", MANAGER_SLEEP_MS);
    setContext(context);
    this.dao = dao;
    this.stateStore = stateStore;
    this.dispatcher = dispatcher;

    myInstanceId = context.getEc2Metadata().getInstanceId();
    // Recovery uses only the DAO, so it can run before the lock and executor are created.
    instanceAttempt = recoverInstanceAttemptFromDAO(myInstanceId, dao);
    writeLock = new ReentrantReadWriteLock().writeLock();
    attemptCheckRequestCount = new AtomicLong(0);
    executor = Executors.newSingleThreadExecutor(
        new ThreadFactoryBuilder().setNameFormat("instance-attempt-checker-%d").build()
    );
  }

  /*
  Gathers information in database and construct the in memory instance attempt
   */
  InstanceAttempt recoverInstanceAttemptFromDAO(String instanceId, InstanceControllerDAO dao) {
    ApplicationsConfiguration applicationsConfiguration = dao.getApplicationsConfiguration();
    LocalInstanceState localInstanceState = dao.fetchLocalInstanceState();
    // The action counts as finished only when the stored local state is RUNNING; a missing row or
    // a null state means unfinished.
    boolean isActionFinished = false;
    if (localInstanceState != null && localInstanceState.getInstanceState() != null) {
      isActionFinished = localInstanceState.getInstanceState() == InstanceState.RUNNING;
    }

    // With no configuration the version is -1, so any ACTION_STARTED for version 0 or higher
    // counts as newer and resets the attempt.
    return InstanceAttempt.newInstance(
        instanceId,
        applicationsConfiguration == null ? -1L : applicationsConfiguration.getVersion(),
        isActionFinished,
        dao.fetchAllComponentInstanceAttempts(),
        null,
        System.currentTimeMillis());
  }

  public boolean isLeader() {
    return amLeader;
  }

  class InstanceAttemptSyncRunner implements Callable<Boolean> {

    @Override
    public Boolean call() throws Exception {
      try {
        // The loop exits only through an exception: cancel(true) interrupts the thread,
        // Thread.sleep throws InterruptedException, and the catch logs it and returns false.
        while (true) {
          // When there is work, keep checking until nothing to do
          if (attemptCheckRequestCount.get() > 0) {
            // Example: the counter is 3 when a pass starts and 2 requests arrive during it;
            // subtracting 3 leaves 2, so another pass follows after 100 ms.
            long original = attemptCheckRequestCount.get();

            checkAndSyncInstanceAttempts();

            attemptCheckRequestCount.addAndGet(-1L * original);
            Thread.sleep(CHECKER_AFTER_WORK_SLEEP_MS);
          } else {
            Thread.sleep(CHECKER_NO_WORK_SLEEP_MS);
          }
        }
      } catch (Exception e) {
        log.error("InstanceAttempt checker is interrupted", e);
      }
      return false;
    }

    /**
     * Exceptions are logged here so a failed sync does not end the loop; leadership and readiness
     * are checked on every pass because the runner can still be running after a transition.
     */
    void checkAndSyncInstanceAttempts() {
      try {
        if (amLeader && stateStore.isReady()) {
          syncInstanceAttempts(stateStore.getCandidateInstanceAttempts());
        }
      } catch (Exception e) {
        log.error("Failed to sync instance attempts", e);
      }
    }
  }

  /**
   * The master's action and the manager's server attempts are compared against the candidate
   * attempts read from the state store.
   */
  void syncInstanceAttempts(List<InstanceAttempt> instanceAttempts) throws Exception {
    if (shouldProcessInstanceAttempt(instanceAttempts)) {
      log.debug("Syncing instance attempts: \n{}", Joiner.on("\n").join(instanceAttempts));

      ApplicationsAction applicationsAction = stateStore.getApplicationsActionForMaster();
      if (applicationsAction != null) {
        checkActionAcknowledgements(applicationsAction.getApplicationsConfiguration().getVersion(),
            applicationsAction.getAcknowledgements(),
            instanceAttempts);
      }

      // applicationsManager is set by transitionToApplicationManager before the runner is
      // submitted, so it is non-null whenever the runner calls this.
      Map<String, Map<String, ComponentInstanceAttempt>> componentInstanceAttempts = applicationsManager.getServerAttempts();
      if (componentInstanceAttempts == null) {
        // A null result becomes an empty map, so every reported server attempt is treated as new.
        componentInstanceAttempts = Maps.newHashMap();
      }

      generateApplicationsStateEventIfNecessary(applicationsManager.getApplicationsName(),
          componentInstanceAttempts,
          instanceAttempts);
    }
  }

  /**
   * Returns false for a null or empty list, or when the only candidate is this instance, e.g.
   * [self]; a list such as [self, other] is processed in full.
   */
  boolean shouldProcessInstanceAttempt(List<InstanceAttempt> instanceAttempts) {
    if (instanceAttempts == null || instanceAttempts.isEmpty()) {
      return false;
    }

    if (instanceAttempts.size() == 1 && myInstanceId.equals(instanceAttempts.get(0).getInstanceId())) {
      return false;
    }

    return true;
  }

  /*
  Checks and sends action acknowledgements
   */
  void checkActionAcknowledgements(long version,
                                   List<String> acknowledgements,
                                   List<InstanceAttempt> instanceAttempts) {
    // Example: version 5, attempts A(5, finished), B(5, unfinished), C(4, finished) and
    // acknowledgements [A] give no event, while null acknowledgements give one for A only; the
    // event is sent again on every pass until the id appears in the action's acknowledgements.
    for (InstanceAttempt instanceAttempt : instanceAttempts) {
      if (instanceAttempt.getActionVersion() == version && instanceAttempt.isActionFinished()) {
        if (acknowledgements == null || !acknowledgements.contains(instanceAttempt.getInstanceId())) {
          log.info("Sending acknowledgment for action {} for instance {}", version, instanceAttempt.getInstanceId());
          dispatcher.getEventHandler().handle(new ApplicationsManagerActionFinishedEvent(
              instanceAttempt.getInstanceId(),
              instanceAttempt.getActionVersion()));
        }
      }
    }
  }

  /*
  Generates applications state syncing event only if information in the state store differs from in memory
   */
  void generateApplicationsStateEventIfNecessary(
      String applicationName,
      Map<String, Map<String, ComponentInstanceAttempt>> componentInstanceAttempts,
      List<InstanceAttempt> instanceAttempts) {
    // Flattens the manager's nested map into one map keyed by the attempt id's toID(); a later
    // entry with the same id overwrites an earlier one.
    Map<String, ComponentInstanceAttempt> attemptMap = Maps.newHashMap();
    for (Map<String, ComponentInstanceAttempt> componentMap : componentInstanceAttempts.values()) {
      for (ComponentInstanceAttempt attempt : componentMap.values()) {
        attemptMap.put(attempt.getComponentInstanceAttemptId().toID(), attempt);
      }
    }

    List<ComponentInstanceAttempt> serverAttempts = new ArrayList<>();
    for (InstanceAttempt instanceAttempt : instanceAttempts) {
      if (instanceAttempt.getServerComponentAttempts() == null || instanceAttempt.getServerComponentAttempts().isEmpty()) {
        continue;
      }

      for (ComponentInstanceAttempt attempt : instanceAttempt.getServerComponentAttempts()) {
        ComponentInstanceAttempt existingAttempt =
            attemptMap.get(attempt.getComponentInstanceAttemptId().toID());
        // An attempt is included if it is unknown, or if it is known but reported with a later
        // timestamp and a different state. Example: stored timestamp 100 in state X, reported
        // timestamp 200 in state Y gives include; reported 200 in state X gives skip.
        if (existingAttempt == null) {
          serverAttempts.add(attempt);
        } else if (existingAttempt.getTimestamp() < attempt.getTimestamp()
              && existingAttempt.getState() != attempt.getState()) {
          serverAttempts.add(attempt);
        }
      }
    }

    // All changed attempts go out in a single event; nothing is dispatched when nothing changed.
    if (!serverAttempts.isEmpty()) {
      ApplicationsSyncStateEvent syncStateEvent = new ApplicationsSyncStateEvent(
          applicationName,
          serverAttempts,
          null);
      log.debug("Generated SyncStateEvent: {}", syncStateEvent);
      dispatcher.getEventHandler().handle(syncStateEvent);
    }
  }

  void processComponentEvent(ApplicationsComponentEvent componentEvent) {
    // Only attempts for components on this instance are persisted; events about other instances
    // are only forwarded by handle.
    if (myInstanceId.equals(componentEvent.getComponentInstanceAttemptId().getInstanceId())) {
      log.info("Persisting component attempt id {} with state {} and version {}",
          componentEvent.getComponentInstanceAttemptId().toID(),
          componentEvent.getComponentState(),
          componentEvent.getVersion());
      dao.saveComponentInstanceAttempt(componentEvent.getComponentInstanceAttempt());
      // The full list is reloaded from the DAO after saving, so the in-memory attempt mirrors the
      // persisted set.
      instanceAttempt.setServerComponentAttempts(dao.fetchAllComponentInstanceAttempts());
      // The new timestamp lets updateInstanceAttemptIfNecessary see the attempt as newer than the
      // stored copy if this persist is skipped because the store is not ready.
      instanceAttempt.setLastUpdateTime(System.currentTimeMillis());
      persistInstanceAttempt(instanceAttempt);
    }
  }

  void processActionStartedEvent(ApplicationsActionStartedEvent event) {
    // Only a strictly newer version for this instance resets state; duplicate or stale starts are
    // ignored. The DAO's component attempts are cleared and replaced with a fresh, unfinished
    // attempt.
    if (myInstanceId.equals(event.getInstanceId()) && instanceAttempt.getActionVersion() < event.getVersion()) {
      dao.removeAllComponentInstanceAttempts();
      instanceAttempt = InstanceAttempt.newInstance(
          event.getInstanceId(),
          event.getVersion(),
          false,
          null,
          null,
          System.currentTimeMillis()
      );
      log.debug("Received action started event for instance {} and version {}, reinitialize instanceAttempt to: {}",
          event.getInstanceId(), event.getVersion(), instanceAttempt);
      persistInstanceAttempt(instanceAttempt);
    }
  }

  void processActionFinishedEvent(ApplicationsActionFinishedEvent event) {
    // A leader relays every ACTION_FINISHED, for any instance, as a manager action-finished event;
    // this instance's own attempt is marked finished only when the version matches its current
    // one.
    if (amLeader) {
      dispatcher.getEventHandler().handle(new ApplicationsManagerActionFinishedEvent(
          event.getInstanceId(),
          event.getVersion()));
    }
    if (myInstanceId.equals(event.getInstanceId()) && instanceAttempt.getActionVersion() == event.getVersion()) {
      log.debug("Received action finished event, set InstanceAttempt to be action finished for version {}", event.getVersion());
      instanceAttempt.setActionFinished(true);
      instanceAttempt.setLastUpdateTime(System.currentTimeMillis());
      persistInstanceAttempt(instanceAttempt);
    }
  }

  @Override
  public void handle(ApplicationsEvent event) {
    ApplicationsEventType type = event.getType();
    log.info("Processing {}", event);
    // The lock covers both processing and forwarding. Exceptions, including a ClassCastException
    // from an event whose class does not match its type, are logged and never reach the caller.
    writeLock.lock();
    try {
      switch (type) {
        case COMPONENT_CONFIGURED:
        case COMPONENT_FAILED:
        case COMPONENT_RECONFIGURED:
          processComponentEvent((ApplicationsComponentEvent) event);
          break;
        case ACTION_STARTED:
          processActionStartedEvent((ApplicationsActionStartedEvent) event);
          break;
        case ACTION_FINISHED:
          processActionFinishedEvent((ApplicationsActionFinishedEvent) event);
          break;
        default:
          break;
      }

      // Action events are not forwarded; all other types are forwarded once a manager is set, and
      // before the first transition events are processed but not forwarded.
      if (applicationsManager != null
          && (type != ApplicationsEventType.ACTION_STARTED && type != ApplicationsEventType.ACTION_FINISHED)) {
        applicationsManager.forward(event);
      }
    } catch (Exception e) {
      log.error("Exception caught while InstanceAttemptManager handles: {}", event, e);
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public void transitionToApplicationManager(ApplicationsManager applicationsManager) {
    // Holding the lock keeps handle from seeing a new manager with stale leadership, or the
    // reverse.
    writeLock.lock();
    try {
      this.applicationsManager = applicationsManager;
      amLeader = applicationsManager.isLeader();
      log.info("Transitioned to {}", amLeader ? "Leader" : "Follower");
      if (amLeader) {
        stateStore.registerCandidateSetCallback(this);
        // The previous runner is cancelled first; because the executor has one thread, the new
        // task starts only after the old one exits.
        if (attemptSyncResult != null && !attemptSyncResult.isDone()) {
          attemptSyncResult.cancel(true);
        }
        attemptSyncResult = executor.submit(new InstanceAttemptSyncRunner());
      } else {
        // On becoming a follower the callback is dropped and the runner stopped; the request
        // counter is not reset.
        stateStore.unregisterCandidateSetCallback();
        if (attemptSyncResult != null && !attemptSyncResult.isDone()) {
          attemptSyncResult.cancel(true);
        }
      }
    } catch (Exception e) {
      log.error("Exception transition to ApplicationManager", e);
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * When the store is not ready the write is skipped silently, and failures are only logged; the
   * next serviceWork tick retries through updateInstanceAttemptIfNecessary.
   */
  void persistInstanceAttempt(InstanceAttempt instanceAttempt) {
    if (stateStore.isReady()) {
      try {
        log.debug("Persisting InstanceAttempt: \n{}", instanceAttempt);
        stateStore.saveInstanceAttempt(instanceAttempt);
      } catch (Exception e) {
        log.error("Failed to save InstanceAttempt to state store", e);
      }
    }
  }

  @Override
  protected void serviceStop() throws Exception {
    log.info("Stopping {}", getName());
    stateStore.unregisterCandidateSetCallback();
    executor.shutdownNow();
    super.serviceStop();
    log.info("Stopped {}", getName());
  }

  @Override
  protected void serviceStart() throws Exception {
    log.info("Starting InstanceAttemptManager");
    super.serviceStart();
    // The callback is registered whatever the leadership; onUpdate ignores updates when not leader
    // and logs a warning.
    stateStore.registerCandidateSetCallback(this);
  }

  /*
  Updates the state store only if in memory InstanceAttempt is newer
   */
  void updateInstanceAttemptIfNecessary(InstanceAttempt instanceAttempt) throws Exception {
    if (instanceAttempt != null && stateStore.isReady()) {
      InstanceAttempt saved = stateStore.getInstanceAttempt();
      // Example: a saved time of 1000 and an in-memory time of 1500 gives a write; equal times
      // skip it.
      if (saved == null || saved.getLastUpdateTime() < instanceAttempt.getLastUpdateTime()) {
        persistInstanceAttempt(instanceAttempt);
      }
    }
  }

  @Override
  protected boolean serviceWork() throws Exception {
    updateInstanceAttemptIfNecessary(instanceAttempt);
    if (amLeader && stateStore.isReady()) {
      // Each tick requests a sync while leading, so the runner checks at least once per tick even
      // without callbacks.
      attemptCheckRequestCount.incrementAndGet();
    }
    return true;
  }

  @Override
  public void onUpdate(Map<String, byte[]> candidateMap) {
    if (amLeader) {
      // A null or empty map requests nothing; only its keys are read, for the log message.
      if (candidateMap != null && !candidateMap.isEmpty()) {
        log.debug("Received InstanceAttempt callback for {}", Joiner.on(",").join(candidateMap.keySet()));
        attemptCheckRequestCount.incrementAndGet();
      }
    } else {
      log.warn("I am not a leader and should not handle Candidate set update");
    }
  }
}
