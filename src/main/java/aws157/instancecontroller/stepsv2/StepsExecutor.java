/*
 * Runs at most one step per call of run(), and only when the state store is ready and the
 * applications attempt is RUNNING. It takes the next step for this executor from the DAO, starts
 * or reattaches to it through a HadoopJarStepRunner runner, and waits for its exit code. Each
 * state change is written in the same order: the DAO, then JobFlowStateUpdater, then the
 * active-steps list in the state store. That list is rewritten under a lock on
 * StepsRunningState.class, the same lock StepsExecutorService.cancelSteps holds. A FAILED step
 * cancels the pending steps unless the step ignores failures or concurrent mode is on.
 */
package aws157.instancecontroller.stepsv2;

import aws157.instancecontroller.InstanceControllerProtos.SignedPolicy;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord.StepState;
import aws157.instancecontroller.InstanceControllerProtos.StepsRunningState;
import aws157.instancecontroller.common.JobFlowStateUpdater;
import aws157.instancecontroller.common.record.ApplicationsAttempt;
import aws157.instancecontroller.common.record.ApplicationsState;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.statestore.StateStore;
import aws157.instancecontroller.stepsv2.HadoopJarStepRunner.Runner;
import aws157.instancecontroller.util.RootCauseUtils;

import com.amazon.emrloganalytics.common.model.RootCause;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.protobuf.TextFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the next eligible step from the DB, runs it and records its state transitions
 * in the DB and the state store.
 */
public class StepsExecutor implements Runnable {

     private static final Logger logger = LoggerFactory.getLogger(StepsExecutor.class);
     /**
      * Every collaborator (DAO, state store, runner factory, applications client, executor id) is
      * fetched through this context at each use, so changes made through its setters apply to the
      * next step.
      */
     private StepsExecutorContext seContext;

     public StepsExecutor(final StepsExecutorContext context) {
         this.seContext = context;
     }

     /**
      * Every Throwable from the step path is logged and not rethrown, so a failing step does not
      * propagate out of run(); only a not-ready store or a non-RUNNING attempt skips the step
      * entirely.
      */
     public void run() {
         StateStore stateStore = seContext.getStateStore();
         if (stateStore.isReady()) {
             try {
                 ApplicationsAttempt applicationsAttempt = stateStore.getApplicationsAttempt();
                 if (applicationsAttempt != null &&
                         applicationsAttempt.getState() == ApplicationsState.RUNNING) {
                     processNextStepFromDb();
                 } else {
                     // A missing attempt is reported as "unknown", so both a null attempt and any
                     // state other than RUNNING leave the queue untouched for this call.
                     logger.warn("StepsExecutor  {}: Suspending StepsExecutor to run new steps " +
                             "because ApplicationsState is {}.", seContext.getExecutorId(),
                             ((applicationsAttempt == null)? "unknown" : applicationsAttempt.getState()));
                 }
             }
             catch (InterruptedException ie) {
                 logger.error("StepsExecutor {}: interrupted while processing step from db",seContext.getExecutorId(), ie);
             } catch (Throwable t) {
                 logger.error("StepsExecutor  {}: failed to execute next step in the queue", seContext.getExecutorId(), t);
             }
         } else {
             logger.info("StepsExecutor {}: statestore is not ready yet", seContext.getExecutorId());
         }
    }


    /**
     * takeStep is keyed by executor id and returns null when nothing is eligible. A step that
     * comes back already in STARTING is closed as FAILED with no jobs and no root cause instead of
     * being run again.
     */
    private void processNextStepFromDb() throws Exception {
         // Get next eligible step, then run it
         StepEntity nextEligibleStep = seContext.getIcDao().takeStep(seContext.getExecutorId());
         if (nextEligibleStep == null) {
             logger.debug("StepsExecutor: No steps to run");
             return;
         }
         //Handling special case for Identifying a case when node is stopped when it is executing step
         if( nextEligibleStep.getStepRecord().getState() == StepRecord.StepState.STARTING) {
             // Don't know the final exit code of the step, so just assume it failed. If the step is not
             // idempotent, there is not much we can do in that case.
             handleStepCompletion(nextEligibleStep, StepState.FAILED, Collections.<String>emptyList(), null);
         } else {
             // Every other state goes to runStep, which decides there whether to launch a new
             // process or attach to a recorded pid.
             runStep(nextEligibleStep);
         }
    }


    /**
     * Used for intermediate transitions such as STARTING, child pid recording and heartbeats. It
     * passes no jobs list to JobFlowStateUpdater; only handleStepCompletion passes the collected
     * jobs.
     */
    void updateStep(StepEntity step) {
        seContext.getIcDao().updateStep(step);
        JobFlowStateUpdater.updateStep(step, null);
        updateInStateStore(step.getStepRecord());
    }

    /**
     * Adds the step record to the active steps in the state store, or replaces the known record
     * with the same id.
     */
    void updateInStateStore(StepRecord updatedStep)  {
        StateStore stateStore = seContext.getStateStore();
        // Class-wide lock: concurrent executors and StepsExecutorService.cancelSteps all
        // read-modify-write the single active-steps list, and interleaving would drop one writer's
        // change.
        synchronized (StepsRunningState.class) {
            try {
                StepsRunningState.Builder builder = StepsRunningState.newBuilder();
                StepsRunningState stepsState = stateStore.getStepsRunningState();
                // A protobuf list getter returns an unmodifiable list, so the records are copied
                // into a mutable list before one is replaced or appended.
                List<StepRecord> activeSteps = new ArrayList<>();
                if (stepsState != null) {
                    activeSteps.addAll(stepsState.getActiveStepsList());
                }

                if (activeSteps == null) {
                    activeSteps = new ArrayList<>();
                }

                boolean updated = false;
                StepRecord oldStepRecord = null;
                // Matches by id and replaces only the first match in place, keeping list order.
                // For example, active [A, B] with an update of B becomes [A, B'], and an update of
                // C becomes [A, B, C].
                for (int i = 0; i < activeSteps.size(); i++) {
                    StepRecord knownStep = activeSteps.get(i);
                    if (knownStep.getId().equals(updatedStep.getId())) {
                        activeSteps.set(i, updatedStep);
                        oldStepRecord = knownStep;
                        updated = true;
                        break;
                    }
                }

                if (!updated) {
                    activeSteps.add(updatedStep);
                }

                builder.addAllActiveSteps(activeSteps);

                // The whole list is written back as a new StepsRunningState, so other fields of
                // the previous state object are not carried over.
                stateStore.setStepsRunningState(builder.build());
                if(oldStepRecord != null) {
                    logger.info("StepsExecutor: Updated {} from {} to {}", oldStepRecord.getId(),
                            TextFormat.printToString(oldStepRecord), TextFormat.printToString(updatedStep));
                }
            } catch (Exception e) {
                // The failure is only logged, so the DAO may already hold an update that the state
                // store does not show.
                logger.error("StepsExecutor: Failed to heartbeat for step {} to zookeeper", updatedStep.getId(), e);
            }
        }
    }


    /**
     * Records a heartbeat on the step whenever its progress is reported.
     */
    private class StepHeartbeatListener extends HadoopJarStepRunner.LegacyStepProgressListener {
        /**
         * Each progress report stamps the step's heartbeat instant with the current time and
         * persists it through updateStep before the base listener handles the progress text.
         */
        private StepEntity stepEntity;

        public StepHeartbeatListener(StepEntity stepEntity, String stepLogsDir) throws IOException {
            super(stepEntity.getEncodedStepId(), stepLogsDir);
            this.stepEntity = stepEntity;
        }

        @Override
        protected void updateProgress(String progress) {
            stepEntity.setHeartbeatInstant(System.currentTimeMillis());
            updateStep(stepEntity);
            super.updateProgress(progress);
        }
    }


    /**
     * stepState starts as FAILED, so an exception anywhere from runner creation to waitCompletion
     * ends in a FAILED completion in the finally block. On success the order is: mark starting and
     * persist, start the run, record the child pid if new, wait for the exit code, then collect
     * the created jobs.
     */
    void runStep(StepEntity stepToRun) throws InterruptedException {
        StepState stepState = StepState.FAILED;
        List<String> jobsCreated = Lists.newArrayList();
        Runner runner = null;
        RootCause rootCause = null;
        try {
            runner = seContext.getHadoopJarStepRunner().createRunner(stepToRun,
                    seContext.getApplicationsClientService(),
                    new StepHeartbeatListener(stepToRun,
                            seContext.getHadoopJarStepRunner().getStepsLogDir()));
            StepRecord sr = stepToRun.getStepRecord();

            // A non-zero pid in the taken record means a process already exists, and the runner
            // attaches to it rather than launching a fresh one.
            if (sr.getPid() != 0) {
                logger.info("StepsExecutor: Attach to running Step {} with pid {}", stepToRun.getStepId(), sr.getPid());
            } else {
                logger.info("StepsExecutor: Run Step {}", stepToRun.getStepId());
            }
            stepToRun.setStarting();
            updateStep(stepToRun);

            runner.startRun();

            // The child pid and start time are recorded only when the record still has no pid, so
            // an attached step keeps the values it already had.
            if(stepToRun.getStepRecord().getPid() == 0) {
               stepToRun.setChildStart(runner.getChildPid(), runner.getChildStartTime());
               updateStep(stepToRun);
            }

            int exitCode = runner.waitCompletion();
            jobsCreated.addAll(runner.getJobsCreated());
            // Exit code 0 is the only success; any other code leaves FAILED and asks the runner
            // for a root cause.
            if (exitCode == 0) {
                stepState = StepState.COMPLETED;
            } else {
                rootCause = getStepFailureRootCause(runner, stepToRun.getEncodedStepId());
            }
            logger.info("StepsExecutor: Step {} {} after {} seconds", stepToRun.getStepId(), stepState, getRunTimeSec(sr));
        } catch (InterruptedException ie) {
            // On interrupt the state is taken from the record instead of the FAILED default, and
            // the exception is rethrown after the finally block has run.
            logger.debug("StepsExecutor: runStep interrupted while running {}", stepToRun.getStepId(), ie);
            // Preserve state
            stepState = stepToRun.getStepRecord().getState();
            throw ie;
        } catch (Exception ex) {
            // Non-interrupt exceptions are swallowed here; stepState stays FAILED and rootCause
            // stays null, so the completion below records a plain failure.
            logger.info("StepsExecutor: runStep exception ", ex);
        } finally {
            // A step interrupted while RUNNING keeps its state and is not completed here
            if (stepState != StepState.RUNNING) {
                // An interrupt in any state other than RUNNING still completes the step, using
                // whatever state the record held.
                handleStepCompletion(stepToRun, stepState, jobsCreated, rootCause);
            }
            logger.info("StepsExecutor: Step {} ended with state: {}", stepToRun.getStepId(), stepState);
        }
    }

    /**
     * Returns the runner's root cause unchanged except for its log path, which is rewritten to the
     * step log's S3 location built from the USER_LOG signed policy. Returns null when the runner
     * reports none.
     */
    private RootCause getStepFailureRootCause(Runner runner, String stepId) {
        RootCause rootCause = runner.getRootCause();
        if (rootCause != null) {
            SignedPolicy userSignedPolicy = getUserSignedPolicy();
            String stepLogFileName = rootCause.getLogFilePath();
            // update stepLogFilePath in root cause to contain the path to the step log in S3.
            String s3StepLogFilePath = RootCauseUtils.getS3StepLogFilePath(userSignedPolicy, stepId,
                    stepLogFileName);
            rootCause.setLogFilePath(s3StepLogFilePath);
        }
        return rootCause;
    }

    /**
     * Returns null when there is no state store, when reading the policies fails (the list stays
     * empty), or when no policy is of type USER_LOG. If several are USER_LOG, the last one in the
     * list wins.
     */
    private SignedPolicy getUserSignedPolicy() {
        SignedPolicy userSignedPolicy = null;
        if (seContext.getStateStore() == null) {
            logger.warn("Unable to get user s3 signed policy because statestore was null");
            return userSignedPolicy;
        }
        List<SignedPolicy> signedPolicies = Collections.emptyList();
        try {
            signedPolicies = seContext.getStateStore().getSignedPolicies();
        } catch (Exception e) {
            logger.warn("Failed to read signed policies from statestore", e);
        }
        for (SignedPolicy signedPolicy : signedPolicies) {
            if (signedPolicy.getType() == SignedPolicy.Type.USER_LOG) {
                userSignedPolicy = signedPolicy;
            }
        }

        return userSignedPolicy;
    }


    /**
     * Seals the step with its final state and root cause, then persists it in the same order as
     * updateStep, except that it passes the created jobs. Failure handling runs only after the
     * failed state has been stored.
     */
    private void handleStepCompletion(StepEntity stepToRun, StepState stepState, List<String> jobsCreated, RootCause rootCause) {
        stepToRun.setProcessEnd(stepState, rootCause);
        logger.info("StepsExecutor: handleStepCompletion {} :\n{}", stepToRun.getStepId(), stepToRun.prettyPrint());
        StepState finalStepState = stepState;
        seContext.getIcDao().updateStep(stepToRun);
        JobFlowStateUpdater.updateStep(stepToRun, jobsCreated);
        updateInStateStore(stepToRun.getStepRecord());
        if (finalStepState == StepState.FAILED) {
            handleStepFailure(stepToRun);
        }
    }

    /**
     * A failed step leads to cancelling every pending step only when it does not ignore failures
     * and concurrent mode is off; in either other case it is just logged.
     */
    void handleStepFailure(StepEntity stepToRun) {
        if (stepToRun.getStep().getIgnoreFailure()) {
            logger.info("StepsExecutor: Step {} failed, but ignore failures true, so moving to next", stepToRun.getStepId());
        } else if (seContext.isConcurrentModeEnabled()){
            // In concurrent mode a failed step does not block the others, so only the failure is reported.
            logger.info("StepsExecutor: Step {} failed, ignore failures false but running in concurrent mode, so moving to next", stepToRun.getStepId());
        } else {
            logger.info("StepsExecutor: Step {} failed, and ignore failures false, so cancelling pending steps", stepToRun.getStepId());
            // The DAO returns the ids it cancelled; an empty list logs an empty string.
            List<String> cancelledStepIds = seContext.getIcDao().cancelPendingSteps();
            logger.info("StepsExecutor: Following steps were cancelled: {}", Joiner.on(",").join(cancelledStepIds));
        }
    }

    /**
     * Whole seconds since the record's start instant, truncated by integer division; 0 when no
     * start was recorded. For example, a start 12,900 ms ago gives 12.
     */
    static int getRunTimeSec(StepRecord r) {
        return r.getStartInstant() == 0 ? 0 : (int)((System.currentTimeMillis() - r.getStartInstant())/1000);
    }


}
