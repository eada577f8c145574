/*
 * Each work cycle of this single-threaded service first publishes a stopped event, then blocks
 * until it holds the leader lock and runs an election. As leader, it clears all steps from the DAO
 * if it is a new leader, starts a StepsExecutionEngine, and heartbeats to the state store until
 * interrupted or failed. Every exit path releases the lock, clears the elector and stops the
 * engine. Marker, cleanup and cancel requests act only while this instance is leader. Cancellation
 * filters and writes under the same StepsRunningState.class lock that StepsExecutor uses for the
 * active-steps list.
 */
package aws157.instancecontroller.stepsv2;

import aws157.instancecontroller.InstanceControllerProtos.Step;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord.StepState;
import aws157.instancecontroller.InstanceControllerProtos.StepsRunningState;
import aws157.instancecontroller.app.client.ApplicationsClientService;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.JobFlowStateUpdater;
import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.event.AsyncDispatcher;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.service.Service;
import aws157.instancecontroller.service.SingleThreadedService;
import aws157.instancecontroller.statestore.StateStore;
import aws157.instancecontroller.util.RootCauseUtils;
import aws157.instancecontroller.util.S3Wrapper;

import com.amazon.emrloganalytics.common.RootCauseDetector;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Elects the step executor leader and, while leader, runs the StepsExecutionEngine and
 * heartbeats to the state store.
 */
public class StepsExecutorService extends SingleThreadedService {
    private static final Logger logger = LoggerFactory.getLogger(StepsExecutorService.class);

    private Context context;
    private StepExecutorStateStoreUpdater stepExecutorStateStoreUpdater;
    private StepExecutorLeaderElector stepExecutorLeaderElector;
    private StepsExecutionEngine stepsExecutionEngine;
    private ApplicationsClientService applicationsClientService;
    private S3Wrapper s3Wrapper;
    private InstanceControllerDAO icDao;
    private StateStore stateStore;
    private StepsConfig stepsConfig;
    private final AsyncDispatcher dispatcher;
    /** Interval between leader heartbeats to the state store. */
    private long stepRunnerHeartbeatInterval = 1000 * 60 * 2;
    /** Cycle interval of this service. */
    private static long STEP_EXECUTOR_SERVICE_CYCLE_INTERVAL = 1000 * 5L;

    private long cycleIntervalMs = STEP_EXECUTOR_SERVICE_CYCLE_INTERVAL;

    public StepsExecutorService(final Context context, StepsConfig stepsConfig, S3Wrapper s3Wrapper,
            ApplicationsClientService applicationsClientService, InstanceControllerDAO icDao,
            final AsyncDispatcher dispatcher) {
        super("steps-executor-service");
        // Field initializers have run before this body, so cycleIntervalMs already holds the 5,000
        // ms default here.
        setCycleInterval(cycleIntervalMs);
        this.context = context;
        this.icDao = icDao;
        this.s3Wrapper = s3Wrapper;
        this.applicationsClientService = applicationsClientService;
        this.stepsConfig = stepsConfig;

        // Captured once and handed to each new engine; removeObsoleteStepsFromSet reads the store
        // from the context again instead.
        this.stateStore = context.getStateStore();

        this.stepExecutorStateStoreUpdater = new StepExecutorStateStoreUpdater(context, stepsConfig);

        // The elector is built on the same updater this service uses, so both share one view of
        // the steps state in the state store.
        this.stepExecutorLeaderElector = new StepExecutorLeaderElector(context,
                stepExecutorStateStoreUpdater);

        this.dispatcher = dispatcher;
    }

    /**
     * Acquires the leader lock and, once elected, starts the execution engine and heartbeats
     * until interrupted or failed. Always returns true so the service keeps running.
     * @throws Exception
     */
    @Override
    protected boolean serviceWork() throws Exception {
        try {
            // Announces stopped at the start of every cycle, before any attempt to take
            // leadership.
            dispatcher.getEventHandler().handle(new StepExecutorStoppedEvent());

            // Blocks until the leader lock is acquired.
            logger.info("Start trying to acquire StepExecuter leader lock.");
            stepExecutorLeaderElector.acquireLeaderLockBlock();

            logger.info("StepExecuter leader lock acquired and tries to elect as StepExecuter leader.");
            stepExecutorLeaderElector.electLeader();
            if(stepExecutorLeaderElector.isLeader()) {
                if (stepExecutorLeaderElector.isNewLeader()) {
                    // A newly elected leader wipes every step in the DAO before the engine starts,
                    // so no step left from an earlier leader is taken.
                    icDao.deleteAllSteps();
                }
                startStepsExecutionEngine();

                // This loop only exits by exception, so the return at the end is reached only when
                // the election was lost.
                while (true) {
                    stepExecutorLeaderElector.heartbeatToStateStore();
                    Thread.sleep(stepRunnerHeartbeatInterval);
                }
            } else {
                logger.info("Can not elect as the StepExecuter leader.");
            }

        } catch (InterruptedException e){
            logger.warn("StepsExecutorService thread is interrupted while heartbeating", e);
            return true;
        } catch (Exception e) {
            logger.warn("StepsExecutorService thread failed by exception", e);
            return true;
        } finally {
            // Runs on every path, including a lost election, so the lock is released and the
            // engine stopped before the next cycle tries again.
            stepExecutorLeaderElector.releaseLeaderLock();
            stepExecutorLeaderElector.clear();
            stopStepsExecutionEngine();
        }

        return true;
    }

    /**
     * Clears the leader state and stops the StepsExecutionEngine before stopping the service.
     */
    @Override
    public void stop() {
        // Clears leader state and stops the engine before the base stop, so no engine outlives the
        // service.
        onLeaderLockLost();
        super.stop();
    }

    /**
     * Called when the leader lock is lost: clears the leader state and stops the
     * StepsExecutionEngine.
     */
    public void onLeaderLockLost() {
        stepExecutorLeaderElector.clear();
        stopStepsExecutionEngine();
    }

    /**
     * Safe to call repeatedly: a null engine is skipped, and the field is nulled so cancelSteps
     * sees no engine. A stopped event is published even when there was no engine.
     */
    private void stopStepsExecutionEngine() {
        if (stepsExecutionEngine != null) {
            stepsExecutionEngine.stop();
            stepsExecutionEngine = null;
        }

        dispatcher.getEventHandler().handle(new StepExecutorStoppedEvent());
    }

    void startStepsExecutionEngine() throws Exception {
        logger.debug("Try to start StepsExecutionEngine.");
        // Leadership is checked again because the engine must only start on the current leader.
        if (stepExecutorLeaderElector.isLeader()) {
            // The state store's steps state is updated before the engine exists, so executors
            // start from it.
            stepExecutorStateStoreUpdater.updateStepsRunningState();

            HadoopJarStepRunner hadoopJarStepRunner = new HadoopJarStepRunner(context, s3Wrapper);

            // The configured concurrent steps count is passed as the engine's first argument, next
            // to the same DAO and state store the service uses.
            stepsExecutionEngine = new StepsExecutionEngine(stepsConfig.getConcurrentStepsCount(),
                    applicationsClientService, hadoopJarStepRunner, icDao, stateStore);
            stepsExecutionEngine.init(context);
            stepsExecutionEngine.start();

            logger.info("StepsExecutionEngine started.");

            // initialize the root cause detector
            if (RootCauseUtils.isFailureAnalysisEnabled(context.getExtraInstanceData())) {
                try {
                    RootCauseDetector.init();
                } catch (Exception e) {
                    logger.warn("Unable to initiliaze rules for the root cause detector.", e);
                }
            }

            dispatcher.getEventHandler().handle(new StepExecutorStartedEvent());
        } else {
            logger.warn("Not StepExecuter leader any more. Stop the startStepsExecutionEngine.");
        }
    }

    /**
     * No-op unless leader. Deletes DB steps up to the marker, then removes exactly the ids the DAO
     * reported from the state store.
     */
    public void setMarkerStepId(String markerStepId) throws Exception {
        if (stepExecutorLeaderElector.isLeader()) {
            List<String> deletedSteps = icDao.deleteUptoMarkerStep(markerStepId);
            logger.info("Deleted {} steps: {}",
                    deletedSteps.size(),
                    Joiner.on(",").join(deletedSteps));
            stepExecutorStateStoreUpdater.deleteStateStoreSteps(deletedSteps);
        }
    }

    /**
     * No-op unless leader. The DAO's count may be lower than requested, but the state-store
     * deletion uses every requested id.
     */
    public void cleanupSteps(List<String> encryptedStepIds) throws Exception {
        if (stepExecutorLeaderElector.isLeader()) {
            int deletedSteps = icDao.deleteSteps(encryptedStepIds);
            logger.info("Deleted {} steps, requested deletion for {} steps: {}",
                    deletedSteps,
                    encryptedStepIds.size(),
                    Joiner.on(",").join(encryptedStepIds));
            stepExecutorStateStoreUpdater.deleteStateStoreSteps(encryptedStepIds);
        }
    }

    public void cancelSteps(List<Step> cancelPendingSteps) throws Exception {
        // The field is read once into a local because stopStepsExecutionEngine nulls it; the check
        // and any later use then see the same engine.
        StepsExecutionEngine engine = stepsExecutionEngine;
        if (stepExecutorLeaderElector.isLeader() && engine != null && engine.isInState(Service.STATE.STARTED)) {
            Set<String> cancelPendingStepIds = new HashSet<String>();
            List<StepEntity> cancelledSteps = new ArrayList<StepEntity>();
            // Duplicates in the request collapse into one id; for example, [A, A, B] becomes {A,
            // B}.
            for (Step step : cancelPendingSteps) {
                if (!cancelPendingStepIds.contains(step.getId())) {
                    cancelPendingStepIds.add(step.getId());
                }
            }

            // Holding this lock keeps the active-steps list from changing between filtering the
            // candidates and cancelling them in the state store.
            synchronized (StepsRunningState.class) {
                // remove steps active in the state store from the cancellation candidates
                removeObsoleteStepsFromSet(cancelPendingStepIds);

                // cancel the steps in PENDING state
                synchronized (StepEntity.class) {
                    // The nested lock on StepEntity.class is held while the candidates are read
                    // from the DB and marked cancelled.
                    List<StepEntity> candidateSteps = icDao.fetchStepsByIds(new ArrayList<String>(cancelPendingStepIds));
                    markStepsCancelled(candidateSteps, cancelledSteps);
                }

                stepExecutorStateStoreUpdater.cancelStateStoreSteps(cancelledSteps);
            }

            // The requested count includes duplicates and filtered ids, so it can exceed the
            // cancelled count.
            logger.info("Cancelled {} steps, requested cancel for {} steps: {}",
                    cancelledSteps.size(),
                    cancelPendingSteps.size(),
                    Joiner.on(",").join(extractEncryptedStepIds(cancelPendingSteps)));
        }
    }

    /**
     * Any id already in the state store's active list is dropped, whatever that record's state.
     * For example, a request {A, B} with active [B] leaves {A}.
     */
    private void removeObsoleteStepsFromSet(Set<String> cancelPendingStepIds) throws Exception {
        for (StepRecord stepRecord : context.getStateStore().getStepsRunningState().getActiveStepsList()) {
            String encryptedStepId = stepRecord.getId();
            if (cancelPendingStepIds.contains(encryptedStepId)) {
                cancelPendingStepIds.remove(encryptedStepId);
            }
        }
    }

    /**
     * Only PENDING steps are cancelled; other states are skipped silently. Each cancelled step is
     * persisted to the DB and job-flow state and appended to cancelledSteps for the state-store
     * update.
     */
    private void markStepsCancelled(List<StepEntity> steps, List<StepEntity> cancelledSteps) {
        for (StepEntity stepEntity : steps) {
            if (stepEntity.getStepRecord().getState() == StepState.PENDING) {
                stepEntity.setProcessCancel(StepState.CANCELLED);
                icDao.updateStep(stepEntity);
                JobFlowStateUpdater.updateStep(stepEntity, null);
                cancelledSteps.add(stepEntity);
            }
        }
    }

    /**
     * Keeps request order and duplicates, matching the raw request that is logged.
     */
    private ArrayList<String> extractEncryptedStepIds(final List<Step> steps) {
        ArrayList<String> uidList = new ArrayList<String>();
        for (Step step : steps) {
            uidList.add(step.getId());
        }
        return uidList;
    }

    /**
     * Combines the state store's queue with the DB statuses from the marker onward;
     * StepsUtils.mergeStepRecords decides how overlapping records are combined.
     */
    public List<StepRecord> getStepsQueue(String markerStepId) throws Exception {
        List<StepRecord> stepsInStateStore = stepExecutorStateStoreUpdater.getStepsQueue();
        List<StepRecord> stepsStatusInDb = icDao.getStepsStatus(markerStepId);

        return StepsUtils.mergeStepRecords(stepsStatusInDb, stepsInStateStore);
    }

    public boolean isLeader() throws Exception {
        return stepExecutorLeaderElector.isLeader();
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Package-private so the heartbeat interval can be shortened; the new value applies from the
     * next sleep.
     */
    void setStepRunnerHeartbeatInterval(long stepRunnerHeartbeatInterval) {
        this.stepRunnerHeartbeatInterval = stepRunnerHeartbeatInterval;
    }

    /**
     * Delegates the expiry interval to the state-store updater, which the elector also uses.
     */
    void setStepRunnerHeartbeatExpiryInterval(long stepRunnerHeartbeatExpiryInterval) {
        this.stepExecutorStateStoreUpdater.setStepRunnerHeartbeatExpiryInterval(stepRunnerHeartbeatExpiryInterval);
    }
}
