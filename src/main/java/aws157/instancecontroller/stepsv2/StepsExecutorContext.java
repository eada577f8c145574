/*
 * Mutable holder passed to each StepsExecutor. It carries that executor's id, the DAO steps are
 * taken from and updated through, the state store, the HadoopJarStepRunner that creates runners,
 * the applications client service, and the concurrent-mode flag.
 */
package aws157.instancecontroller.stepsv2;

import aws157.instancecontroller.app.client.ApplicationsClientService;
import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.statestore.StateStore;

/**
 * Holds shared context between StepsExecutors
 */
public class StepsExecutorContext {

    /**
     * Passed to the DAO's takeStep to pick this executor's next step, and included in the
     * executor's log lines.
     */
    private int executorId;
    private ApplicationsClientService applicationsClientService;
    private HadoopJarStepRunner hadoopJarStepRunner;
    private InstanceControllerDAO icDao;
    private StateStore stateStore;
    /**
     * When true, a failed step that does not ignore failures leaves the pending steps in place
     * instead of cancelling them.
     */
    private boolean concurrentModeEnabled;

    /**
     * Stores the arguments as given, without checks; StepsExecutor reads them through the getters
     * at each use rather than caching them.
     */
    public StepsExecutorContext(int executorId, ApplicationsClientService applicationsClientService,
                                HadoopJarStepRunner hadoopJarStepRunner, InstanceControllerDAO icDao,
                                StateStore stateStore, boolean concurrentModeEnabled) {
        this.executorId = executorId;
        this.applicationsClientService = applicationsClientService;
        this.hadoopJarStepRunner = hadoopJarStepRunner;
        this.icDao = icDao;
        this.stateStore = stateStore;
        this.concurrentModeEnabled = concurrentModeEnabled;
    }

    public int getExecutorId() {
        return executorId;
    }

    /**
     * Changes here apply from the next getter call onward, so a running StepsExecutor picks them
     * up on its next step.
     */
    public void setExecutorId(int executorId) {
        this.executorId = executorId;
    }

    public HadoopJarStepRunner getHadoopJarStepRunner() {
        return hadoopJarStepRunner;
    }

    public void setHadoopJarStepRunner(HadoopJarStepRunner hadoopJarStepRunner) {
        this.hadoopJarStepRunner = hadoopJarStepRunner;
    }

    public InstanceControllerDAO getIcDao() {
        return icDao;
    }

    public void setIcDao(InstanceControllerDAO icDao) {
        this.icDao = icDao;
    }

    public StateStore getStateStore() {
        return stateStore;
    }

    public void setStateStore(StateStore stateStore) {
        this.stateStore = stateStore;
    }

    public boolean isConcurrentModeEnabled() {
        return concurrentModeEnabled;
    }

    public void setConcurrentModeEnabled(boolean concurrentModeEnabled) {
        this.concurrentModeEnabled = concurrentModeEnabled;
    }

    public ApplicationsClientService getApplicationsClientService() {
        return applicationsClientService;
    }

    public void setApplicationsClientService(ApplicationsClientService applicationsClientService) {
        this.applicationsClientService = applicationsClientService;
    }

}
