/*
 * Runs threadCount StepsExecutor tasks again and again on the service's scheduled executor. Each
 * task gets its own id from 1 to threadCount and its own context, and all of them share one DAO,
 * state store, jar runner and applications client.
 */
package aws157.instancecontroller.stepsv2;

import aws157.instancecontroller.app.client.ApplicationsClientService;
import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.service.SchedulableService;
import aws157.instancecontroller.statestore.StateStore;

import java.util.concurrent.TimeUnit;

/**
 * StepsExecutionEngine is responsible for running steps.
 * It schedules one StepsExecutor per thread, each run
 * with a fixed delay of 30 seconds.
*/
public class StepsExecutionEngine extends SchedulableService {
    private InstanceControllerDAO icDao;
    private StateStore stateStore;
    private ApplicationsClientService applicationsClientService;
    private HadoopJarStepRunner hadoopJarStepRunner;

    public StepsExecutionEngine(
            int threadCount,
            ApplicationsClientService applicationsClientService,
            HadoopJarStepRunner hadoopJarStepRunner,
            InstanceControllerDAO icDao,
            StateStore stateStore){
        super("steps-execution-engine", threadCount);
        this.icDao = icDao;
        this.stateStore = stateStore;
        this.hadoopJarStepRunner = hadoopJarStepRunner;
        this.applicationsClientService = applicationsClientService;
    }

    @Override
    protected void serviceStart() throws Exception {
        int threadCount = getThreadCount();
        // A single thread means steps run serially. For example, 3 threads create executors 1, 2
        // and 3 with the flag true, while 1 thread creates executor 1 with the flag false.
        boolean concurrencyEnabled = (threadCount > 1);

        for (int i = 1; i <= threadCount; i++) {
            // The zero initial delay starts each executor at once. Because the delay is counted
            // from the end of one run, a single executor never overlaps itself.
            executor.scheduleWithFixedDelay(createStepsExecutor(i, concurrencyEnabled),
                0, 30 * 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Package-private factory, which lets tests supply their own executors. Each call builds a new
     * executor and context.
     */
    StepsExecutor createStepsExecutor(int executorId, boolean concurrencyEnabled) {
        return new StepsExecutor(new StepsExecutorContext(executorId,
                applicationsClientService, hadoopJarStepRunner, icDao, stateStore, concurrencyEnabled));
    }
}
