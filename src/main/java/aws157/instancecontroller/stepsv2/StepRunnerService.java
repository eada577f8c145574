/*
 * Builds the step-running part of the controller as one composite service named "step-runner". It
 * reads the concurrency settings from the configured path and creates the steps executor service
 * from them, then creates a garbage collector for the log and run directories of the Hadoop jar
 * step runner. Both are registered as child services, and getters expose them to other code.
 */
package aws157.instancecontroller.stepsv2;

import aws157.instancecontroller.app.client.ApplicationsClientService;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.event.AsyncDispatcher;
import aws157.instancecontroller.service.CompositeService;
import aws157.instancecontroller.util.S3Wrapper;

public class StepRunnerService extends CompositeService {

    private StepsExecutorService stepsExecutorService;
    private StepsGarbageCollector stepsGarbageCollector;

    public StepRunnerService(
        Context context, S3Wrapper s3Wrapper,
        ApplicationsClientService applicationsClientService, InstanceControllerDAO icDao,
        AsyncDispatcher dispatcher) {

        super("step-runner");

        StepsConfig stepsConfig = StepsConfig.readStepsConfig(context.getApplicationProperties().getConcurrentStepsConfigPath());
        stepsExecutorService = new StepsExecutorService(context, stepsConfig, s3Wrapper, applicationsClientService, icDao, dispatcher);
        addService(stepsExecutorService);

        // This runner is built here only to supply the two directories the garbage collector
        // cleans.
        HadoopJarStepRunner hadoopJarStepRunner = new HadoopJarStepRunner(context, s3Wrapper);

        stepsGarbageCollector = new StepsGarbageCollector(
            hadoopJarStepRunner.getStepsLogDir(),
            hadoopJarStepRunner.getStepsRunDir(), icDao);

        addService(stepsGarbageCollector);
    }

    public StepsExecutorService getStepsExecutorService() {
        return stepsExecutorService;
    }

    public StepsGarbageCollector getStepGarbageCollector() {
        return stepsGarbageCollector;
    }
}
