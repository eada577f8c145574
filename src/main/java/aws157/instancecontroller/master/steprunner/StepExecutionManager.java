/*
 * Polls the step store on a background thread and hands each new PENDING or RUNNING step to a
 * StepExecutor. Each pass fetches, in ascending step id order, only steps above the highest id
 * already taken, as many as the thread pool has room for out of 100. In concurrent mode executors
 * go to the pool; otherwise each one runs to completion on the polling thread. Configuration is
 * reloaded at start and after each step, which can resize the pool or switch modes; stepsAdded
 * wakes an idle poll early, and stop ends both the loop and the pool.
 */
package aws157.instancecontroller.master.steprunner;

import aws157.instancecontroller.InstanceControllerProtos.StepRecord;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord.StepState;
import aws157.instancecontroller.common.DaemonThreadFactory;
import aws157.instancecontroller.hadoop.mapred.historyserver.HistoryServerWebService;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.util.ExceptionUtils;
import aws157.instancecontroller.util.HibernateConnector;
import aws157.instancecontroller.util.StringUtils;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepExecutionManager {
    private static final Logger log = LoggerFactory.getLogger(StepExecutionManager.class);
    /**
     * Pause after an exception in the loop before the next poll.
     */
    private static final int DELAY_SHUTTING_DOWN_IN_MS = 2000;
    private static final int LOOP_ITERATION_DELAY_IN_MS = 15000;
    private static final long THREADPOOL_TERMINATION_WAIT_TIME_IN_MIN = 3;
    private static final long THREADPOOL_KEEP_ALIVE_TIME_IN_MIN = 1;
    /**
     * Cap on running plus queued steps, and the fallback pool size when a configured size is out
     * of range.
     */
    private static final int MAX_QUEUE_SIZE = 100;
    private final HadoopJarStepRunner hadoopJarStepRunner;
    private final HibernateConnector hibernateConnector;
    @Nullable private final HistoryServerWebService historyServerWebService;
    /**
     * Volatile so the polling loop sees a stop requested from another thread.
     */
    private volatile boolean shutdown = false;
    private final ThreadPoolExecutor threadPool;
    /**
     * Highest step id fetched so far. It only grows, so each step is fetched at most once while
     * this manager lives, even if it stays PENDING or RUNNING.
     */
    private long lastProcessedStepid;
    private boolean isConcurrentMode;
    private final StepExecutionManagerConfig config;

    public StepExecutionManager(HadoopJarStepRunner hadoopJarStepRunner,
                                HibernateConnector hibernateConnector,
                                HistoryServerWebService historyServerWebService,
                                StepExecutionManagerConfig config) {

        this.hadoopJarStepRunner = hadoopJarStepRunner;
        this.hibernateConnector = hibernateConnector;
        this.historyServerWebService = historyServerWebService;
        this.config = config;
        isConcurrentMode = config.isConcurrentStepsEnabled();

        // Core and maximum sizes are equal, so the pool adds threads up to that size and then
        // holds further steps in the unbounded queue.
        threadPool = new ThreadPoolExecutor(config.getMaxPoolSize(),
                                            config.getMaxPoolSize(),
                                            THREADPOOL_KEEP_ALIVE_TIME_IN_MIN,
                                            TimeUnit.MINUTES,
                                            new LinkedBlockingQueue<Runnable>(),
                                            new DaemonThreadFactory("StepExecutionManager"));
    }

    /**
     * Created with the manager; a Thread can be started only once, so start must not be called
     * twice.
     */
    Thread thread = new Thread("StepExecutionManager") {
        @Override
        public void run() {
            doRun();
        }
    };

    public void start() {
        thread.start();
    }

    /**
     * shutdownNow interrupts pool workers and drops queued executors that have not begun. With
     * join, it waits for the polling thread without a limit, then for the pool for up to 3
     * minutes; an interrupt during that wait is rethrown as a RuntimeException.
     */
    public void stop(boolean join) {
        shutdown = true;
        thread.interrupt();
        threadPool.shutdownNow();
        if (join) {
            try {
                thread.join();
                threadPool.awaitTermination(THREADPOOL_TERMINATION_WAIT_TIME_IN_MIN, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Updates the {@link StepExecutionManager#isConcurrentMode} boolean value to indicate that concurrency is permitted
     * during step execution.
     */
    protected void setEnabledConcurrentSteps(boolean isEnabled) {
        // Logs only when the value actually changes, so repeated reloads with the same setting
        // stay quiet.
        boolean previousConcurrentStepState = isConcurrentMode;
        isConcurrentMode = isEnabled;
        if (previousConcurrentStepState != isEnabled ) {
            if (isEnabled) {
                log.info("Concurrent Steps is enabled");
            } else {
                log.info("Concurrent Steps has been disabled.");
            }
        }
    }

    /**
     * Check whether Queue Size is invalid
     */
    boolean isInvalidQueueSize(int size) {
        // The valid range is 1 to 100 inclusive.
        return size < 1 || size > MAX_QUEUE_SIZE;
    }

    /**
     * Updates the size of the queue used to concurrently process steps during step execution.
     * A size less than 1 or greater than MAX_QUEUE_SIZE is replaced by MAX_QUEUE_SIZE.
     */
    protected void setMaxConcurrentSteps(int size) {
        int sizeToSet = size;

        // if size detected is out of bounds, set max size of thread pool to MAX_QUEUE_SIZE
        if (isInvalidQueueSize(size)) {
            sizeToSet = MAX_QUEUE_SIZE;
        }

        // The order keeps core at or below maximum at every step, since ThreadPoolExecutor can
        // reject a core above maximum. Shrinking from 10 to 4 lowers core to 4 first, then
        // maximum; growing from 4 to 10 raises maximum, then core. Out-of-range input such as 0 or
        // 150 becomes 100.
        if (threadPool.getMaximumPoolSize() != sizeToSet) {

            // if corePoolSize is greater than reduced maximum size, reduce corePoolSize to match maximumPoolSize
            if (threadPool.getCorePoolSize() > sizeToSet) {
                threadPool.setCorePoolSize(sizeToSet);
            }
            threadPool.setMaximumPoolSize(sizeToSet);
            threadPool.setCorePoolSize(sizeToSet);
            log.info("Maximum Threadpool Size changed to {}", sizeToSet);

            // The error is logged only when an out-of-range size actually changes the pool.
            if (isInvalidQueueSize(size)) {
                log.error("Invalid Number of Concurrent Steps detected: {}. Setting size to {}. Max size is {}", size, sizeToSet, MAX_QUEUE_SIZE);
            }
        }
    }

    List<StepEntity> getNextNSteps(final int numSteps) {
        // Nothing to fetch when there is no room for more steps
        if (numSteps == 0) {
            return Collections.emptyList();
        }

        // The work unit returns nothing, so results are collected in s and read after the
        // transaction.
        class MyWorkUnit implements HibernateConnector.WorkUnit {
            List<StepEntity> s = Lists.newArrayList();

            @Override
            public void run(Session session) {
                // Picks steps that are PENDING or RUNNING with an id above lastProcessedStepid,
                // lowest ids first, at most numSteps of them.
                @SuppressWarnings("unchecked")
                List<StepEntity> steps = session.createCriteria(StepEntity.class)
                        .add(Restrictions.and(Restrictions.or(Restrictions.eq("encodedStepRecordState",
                                                                              StepRecord.StepState.PENDING),
                                                              Restrictions.eq("encodedStepRecordState",
                                                                              StepRecord.StepState.RUNNING)),
                                              Restrictions.gt("stepId", lastProcessedStepid)))
                        .addOrder(Order.asc("stepId")).setMaxResults(numSteps).list();

                for (StepEntity step : steps) {
                    s.add(step);
                    // Moves the high-water mark; because the order is ascending, the last step
                    // fetched sets it to the largest id.
                    if (step.getStepId() > lastProcessedStepid) {
                        lastProcessedStepid = step.getStepId();
                    }
                }
            }
        }

        MyWorkUnit w = new MyWorkUnit();
        hibernateConnector.performTransaction(w);
        return w.s;
    }

    private void doRun() {
        log.info("StepExecutionManager thread started");

        printStepsSummary();   // Only get a preview of what the stepStore is like
        // Applies the config file before the first poll, so the first batch uses its pool size and
        // mode.
        reloadConfig();

        while (!shutdown) {
            try {
                // The batch size is the room left in the pool; see getNumberOfStepsToProcess.
                List<StepEntity> runningSteps = getNextNSteps(getNumberOfStepsToProcess());
                if (runningSteps.size() > 0) {
                    enqueueStep(runningSteps);
                    // Skips the wait after a non-empty batch, so a backlog larger than one batch
                    // is drained without 15-second pauses.
                    continue;
                }

                // Waiting on this object pairs with stepsAdded, which calls notifyAll on the same
                // monitor to cut the wait short.
                synchronized (this) {
                    // Wait for 15 seconds or a signal from another thread.
                    wait(LOOP_ITERATION_DELAY_IN_MS);
                }

                printThreadPoolStats();
            } catch (Exception e) {
                // Once shutdown is set, an interrupt from stop is not logged; other interrupts and
                // all other exceptions are logged and the loop goes on.
                if (ExceptionUtils.isOf(e, InterruptedException.class)) {
                    if (!shutdown) {
                        log.info("InterruptedException received. Exception Message: {}", e.getMessage());
                    }
                } else {
                    log.error("Unexpected exception in executor. Exception Message: {}", e.getMessage());
                }
                // When the interrupt ends the wait, wait has already cleared the interrupt flag,
                // so this sleep runs its 2 seconds before the loop sees shutdown and exits.
                try {
                    // Sleep in case of an uncaught exception
                    Thread.sleep(DELAY_SHUTTING_DOWN_IN_MS);
                } catch (InterruptedException e1) {
                }
            }
        }

        log.info("StepExectionManager main thread exiting");
    }

    private int getNumberOfStepsToProcess() {
        // Room left = 100 - (active threads + queued tasks); for example, 3 active and 5 queued
        // give 92, and an idle, empty pool gives 100.
        int numOfSteps = MAX_QUEUE_SIZE - (threadPool.getActiveCount() + threadPool.getQueue().size());
        // A negative result is clamped to 0, which makes getNextNSteps return at once without a
        // query.
        if (numOfSteps < 0) {
            log.warn("Number of Steps to Processed went negative: {}, Active Count: {}, Queue Size: {}",
                     numOfSteps, threadPool.getActiveCount(), threadPool.getQueue().size());
            numOfSteps = 0;
        }
        return numOfSteps;
    }

    private void enqueueStep(List<StepEntity> stepsToRun) {

        for (StepEntity stepToRun : stepsToRun) {
            try {
                log.info("Enqueue Step : {}", stepToRun.getStepId());
                // Each executor is given the mode in force when it was built.
                StepExecutor stepExecutor = new StepExecutor(
                        hadoopJarStepRunner,
                        hibernateConnector,
                        historyServerWebService,
                        stepToRun,
                        isConcurrentMode);

                if (isConcurrentMode) {
                    threadPool.execute(stepExecutor);
                } else {
                    // This blocks the polling thread until the step finishes, so in this mode
                    // steps run one at a time in id order.
                    stepExecutor.run();
                }

                // Reloading after each step lets a change of mode or size apply to the rest of the
                // same batch.
                reloadConfig();
            } catch (Exception e) {
                // Log the failure and go on with the next step.
                log.error("Caught unexpected exception when trying to run step: {} Exception Message: {}",
                          stepToRun.getEncodedStepId(), e.getMessage());
            }
        }
    }

    /**
     * Called from other threads to wake the loop when new steps may exist; it does nothing if the
     * loop is not waiting.
     */
    public synchronized void stepsAdded() {
        notifyAll();
    }

    private void printThreadPoolStats() {
        if (isConcurrentMode) {
            log.info("Concurrent Mode is enabled. Threadpool Active Threads: {}, Threadpool Queue Size: {}, MaxActiveThreads: {}",
                     threadPool.getActiveCount(), threadPool.getQueue().size(), threadPool.getMaximumPoolSize());
        }
    }

    /**
     * Same transaction pattern as getNextNSteps, but without the id filter and without touching
     * lastProcessedStepid.
     */
    private List<?> getStepsWithState(final StepRecord.StepState state, final int maxRows) {
        class MyWorkUnit implements HibernateConnector.WorkUnit {
            List<StepEntity> s = Lists.newArrayList();

            @Override
            public void run(Session session) {
                @SuppressWarnings("unchecked")
                List<StepEntity> steps = session.createCriteria(StepEntity.class)
                        .add(Restrictions.eq("encodedStepRecordState", state))
                        .addOrder(Order.asc("stepId")).setMaxResults(maxRows).list();

                for (StepEntity step : steps) {
                    s.add(step);
                }
            }
        }

        MyWorkUnit w = new MyWorkUnit();
        hibernateConnector.performTransaction(w);
        return w.s;
    }

    /**
     * Logs out step reports at startup to aid in debugging.
     */
    private void printStepsSummary() {
        // Up to 100 running and 100 pending steps and 5 completed ones, each list in ascending
        // step id order.
        List<?> runningSteps = getStepsWithState(StepState.RUNNING, MAX_QUEUE_SIZE);
        List<?> pendingSteps = getStepsWithState(StepState.PENDING, MAX_QUEUE_SIZE);
        List<?> completedSteps = getStepsWithState(StepState.COMPLETED, 5);

        log.info("Last {} Running Steps: {}", runningSteps.size(), StringUtils.formatReport(runningSteps));
        log.info("Last {} Pending Steps: {}", pendingSteps.size(), StringUtils.formatReport(pendingSteps));
        log.info("Last 5 Completed Steps: {}", StringUtils.formatReport(completedSteps));
    }

    private void reloadConfig() {
        try {
            config.reloadConfigFile();
            setMaxConcurrentSteps(config.getMaxPoolSize());
            setEnabledConcurrentSteps(config.isConcurrentStepsEnabled());
        } catch (Exception e) {
            // A failed reload keeps the current settings.
            log.error("StepExecutionManager: Failed to Reload Config. Exception Message: {}", e.getMessage());
        }
    }
}
