/*
 * Runs one queued step on a pool thread. canStillRun first re-reads the step's state from the
 * database, and runStep continues only while that state is PENDING or RUNNING. runStep records the
 * start time, has HadoopJarStepRunner build a runner that either launches the child process or
 * attaches to an existing pid, saves the new child pid, waits for exit and persists the final
 * state. The shared StepEntity is changed in memory and then saved in HibernateConnector
 * transactions, and each change is passed to JobFlowStateUpdater. If a step fails outside
 * concurrent mode and its ignore-failure flag is false, every PENDING step is cancelled.
 */
package aws157.instancecontroller.master.steprunner;

import aws157.instancecontroller.InstanceControllerProtos.SignedPolicy;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord.StepState;
import aws157.instancecontroller.common.JobFlowStateUpdater;
import aws157.instancecontroller.common.model.S3Policies;
import aws157.instancecontroller.hadoop.mapred.historyserver.HistoryServerWebService;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.util.HibernateConnector;
import aws157.instancecontroller.util.ProcessRunner;
import aws157.instancecontroller.util.RootCauseUtils;

import com.amazon.emrloganalytics.common.model.RootCause;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.concurrent.ThreadSafe;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execute the Hadoop Job represented by this instance.  Perform any actions
 * necessary and do post processing.
 */
@ThreadSafe
public class StepExecutor implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(StepExecutor.class);
    /**
     * PID of this JVM, computed once when the class is loaded.
     */
    public static final int SELF_PID = ProcessRunner.getJVMPid();
    private final HadoopJarStepRunner hadoopJarStepRunner;
    private final HibernateConnector hibernateConnector;
    private final HistoryServerWebService historyServerWebService;
    private final StepEntity stepToRun;
    private final boolean runningInConcurrentMode;

    public StepExecutor(HadoopJarStepRunner hadoopJarStepRunner,
                        HibernateConnector hibernateConnector,
                        HistoryServerWebService historyServerWebService,
                        StepEntity stepToRun,
                        boolean runningInConcurrentMode) {
        this.hadoopJarStepRunner = hadoopJarStepRunner;
        this.hibernateConnector = hibernateConnector;
        // Runners created in concurrent mode get a null history server web service; only
        // sequential mode passes the real one through.
        if (runningInConcurrentMode) {
            this.historyServerWebService = null;
        } else {
            this.historyServerWebService = historyServerWebService;
        }
        this.stepToRun = stepToRun;
        this.runningInConcurrentMode = runningInConcurrentMode;
    }

    @Override
    public void run() {
        // Skips the step when the database shows it has already left PENDING or RUNNING, for
        // example because it was cancelled after being queued.
        if (canStillRun()) {
            runStep();
        }
    }

    /**
     * Step's state might be modified by the time a thread is this method is run;
     * to handle this a db read operation is performed.
     */
    private boolean canStillRun() {
        class MyWorkUnit implements HibernateConnector.WorkUnit {
            /**
             * Defaults to true, so if zero or several records match the encoded step id, the
             * mismatch is only logged and the step still runs.
             */
            boolean shouldRun = true;
            @Override
            public void run(Session session) {
                List<StepEntity> steps = session.createCriteria(StepEntity.class)
                        .add(Restrictions.eq("encodedStepId", stepToRun.getEncodedStepId())).list();
                if (steps.size() == 1) {
                    //Assert -- this should be one record
                    StepState state = steps.get(0).getStepRecord().getState();

                    //If this method is called by a thread is invoked by thread pool, make sure that it is supposed to run
                    //The reason why PENDING status is considered runnable is because the a thread might have been spawned
                    //before the step has been marked as cancelled
                    shouldRun = state == StepState.PENDING || state == StepState.RUNNING;
                    log.info("Step {} is no longer in runnable State: {}. Returning", steps.get(0).getStepRecord().getId(), state);
                } else {
                    log.error("StepExecutor: {} Records with Encoded StepID: {}", steps.size(), stepToRun.getEncodedStepId());
                }
            }
        };

        MyWorkUnit workUnit = new MyWorkUnit();
        hibernateConnector.performTransaction(workUnit);
        return workUnit.shouldRun;
    }

    private void runStep() {
        log.info("StepExecutor: runStep {}:\n{}", stepToRun.getStepId(), stepToRun.prettyPrint());

        //Don't reset the start of a step that is already running
        if (stepToRun.getStepRecord().getState() != StepState.RUNNING) {
            // The start is set only when the state is not already RUNNING, so a step that is
            // resumed keeps its original start time.
            stepToRun.setProcessStart();
            hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
                @Override
                public void run(Session session) {
                    session.saveOrUpdate(stepToRun);

                    // A null job list is passed because no jobs exist yet at this point.
                    JobFlowStateUpdater.updateStep(stepToRun, null);
                }
            });
        }

        // Starts as FAILED, so any exception before the exit code is read ends in failure
        // handling.
        StepState stepState = StepState.FAILED;
        List<String> jobsCreated = Lists.newArrayList();
        HadoopJarStepRunner.Runner runner = null;
        RootCause rootCause = null;
        try {
            runner = hadoopJarStepRunner.createRunner(stepToRun, historyServerWebService);
            StepRecord sr = stepToRun.getStepRecord();
            // A nonzero pid means a child process was recorded earlier, and the runner attaches to
            // it instead of launching a new one.
            if (sr.getPid() != 0) {
                log.info("StepExecutor: Attach to running Step {} with pid {}", stepToRun.getStepId(), sr.getPid());
            } else {
                log.info("StepExecutor: Run Step {}", stepToRun.getStepId());
            }
            runner.startRun();
            // Only a freshly launched child has its pid and start time recorded and committed,
            // which is what lets a later run take the attach path above.
            if (stepToRun.getStepRecord().getPid() == 0) {
                stepToRun.setChildStart(runner.getChildPid(), runner.getChildStartTime());
                commitStep(stepToRun);
            }
            // Exit code 0 maps to COMPLETED; any other value leaves stepState as FAILED and looks
            // up a root cause.
            int exitCode = runner.waitCompletion();
            jobsCreated.addAll(runner.getJobsCreated());

            if (exitCode == 0) {
                stepState = StepState.COMPLETED;
            } else {
                rootCause = getStepFailureRootCause(runner, stepToRun.getEncodedStepId());
            }
            log.info("StepExecutor: Step {} {} after {} seconds",
                    stepToRun.getStepId(), stepState, getRunTimeSec(sr));
        } catch (InterruptedException ex) {
            // The return still passes through finally, which writes completion for this in-memory
            // state unless that state is RUNNING.
            stepState = stepToRun.getStepRecord().getState();
            log.info("Thread has been interrupted. Keeping state of Step Id: {} with State: {}", stepToRun.getStepId(), stepState);
            return;
        } catch (Exception ex) {
            // Any other exception keeps stepState at FAILED, so the finally block records the
            // failure and may cancel pending steps.
            log.info("StepExecutor: runStep exception ", ex);
        } finally {
            //move commit in finally block in order to cancel pending steps after a failure
            if (stepState != StepState.RUNNING) {
                //Don't write final stats if the step is left as RUNNING
                handleStepCompletion(stepToRun, stepState, jobsCreated, rootCause);
            }

            log.info("StepExecutor: Step {} is ending with state: {}", stepToRun.getStepId(), stepState);
        }
    }

    private RootCause getStepFailureRootCause(HadoopJarStepRunner.Runner runner, String stepId) {
        // When the runner reports a root cause, its local log path is replaced by the S3 path
        // built from the USER_LOG signed policy and the encoded step id. Otherwise null is
        // returned.
        RootCause rootCause = runner.getRootCause();
        if (rootCause != null) {
            SignedPolicy userSignedPolicy = getUserSignedPolicy();
            String stepLogFileName = rootCause.getLogFilePath();
            String s3StepLogFilePath = RootCauseUtils.getS3StepLogFilePath(userSignedPolicy, stepId, stepLogFileName);
            rootCause.setLogFilePath(s3StepLogFilePath);
        }
        return rootCause;
    }

    private SignedPolicy getUserSignedPolicy() {
        return S3Policies.get(SignedPolicy.Type.USER_LOG);
    }

    private static int getRunTimeSec(StepRecord r) {
        // A start instant of 0 yields 0. For example, a start 90,500 ms ago yields 90, because
        // integer division truncates.
        return (r.getStartInstant() == 0)
                ? 0
                : (int) ((System.currentTimeMillis() - r.getStartInstant()) / 1000);
    }

    /**
     * Synchronized on this executor instance, like handleStepCompletion.
     */
    private synchronized void commitStep(final StepEntity stepToRun) {
        hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
            @Override
            public void run(Session session) {
                session.saveOrUpdate(stepToRun);
            }
        });

        log.info("StepExecutor: committed step {}:\n{}", stepToRun.getStepId(), stepToRun.prettyPrint());
    }

    private synchronized void handleStepCompletion(StepEntity stepToRun, StepState stepState, List<String> jobsCreated, RootCause rootCause) {
        // The end state and root cause are set on the entity before it is saved, so the saved
        // record includes them.
        stepToRun.setProcessEnd(stepState, rootCause);

        log.info("StepExecutor: handleStepCompletion {} :\n{}", stepToRun.getStepId(), stepToRun.prettyPrint());

        final StepState finalStepState = stepState;

        hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
            @Override
            public void run(Session session) {
                session.saveOrUpdate(stepToRun);
                JobFlowStateUpdater.updateStep(stepToRun, jobsCreated);

                // Pending steps are cancelled only when the step FAILED, its ignore-failure flag
                // is false and the executor is not in concurrent mode.
                if (finalStepState == StepState.FAILED) {
                    if (stepToRun.getStep().getIgnoreFailure()) {
                        //Step failed, but ignore failure is true, so move on to next step
                        log.info("StepExecutor: Step {} failed, but ignore failures true, so moving to next", stepToRun.getStepId());
                    } else if (runningInConcurrentMode) {
                        log.info("StepExecutor: Step {} failed, and ignore failures false, but running in concurrent mode, so moving to next", stepToRun.getStepId());
                    } else {
                        //Cancel all pending steps in queue
                        log.info("StepExecutor: Step {} failed, and ignore failures false, so cancelling pending steps", stepToRun.getStepId());
                        // A separate transaction is started inside the outer work unit. It selects
                        // every PENDING step in the table, not just later ones, marks each
                        // CANCELLED and reports it.
                        hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
                            @Override
                            public void run(Session session) {
                                List<StepEntity> steps = session.createCriteria(StepEntity.class).add(Restrictions.eq("encodedStepRecordState", StepRecord.StepState.PENDING)).list();
                                for (StepEntity step : steps) {
                                    log.info("StepExecutor: Failing step {} after non ignore failure step failed", step.getStepId());
                                    step.setProcessCancel(StepState.CANCELLED);
                                    JobFlowStateUpdater.updateStep(step, null);
                                }
                            }
                        });
                    }
                }
            }
        });
    }
}
