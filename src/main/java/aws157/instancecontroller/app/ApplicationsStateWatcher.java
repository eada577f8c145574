package aws157.instancecontroller.app;

/**
 * Callback through which a change in the applications attempt is reported.
 */
public interface ApplicationsStateWatcher {

    /**
     * Inform the use of a change in state
     */
    public void updateApplicationsAttempt();

}
