package aws157.instancecontroller.app;

/**
 * A timeout is reported by ApplicationsTimeoutException rather than by returning false.
 */
public interface ApplicationsStateChecker {

    /**
     * Check the running state of an applications
     *
     * @return true if the applications are running, false otherwise
     */
    public boolean isRunning() throws ApplicationsTimeoutException, InterruptedException;
}
