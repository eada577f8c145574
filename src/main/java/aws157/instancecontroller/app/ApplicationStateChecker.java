/*
 * Contract for reporting an application's name and whether it is running.
 */
package aws157.instancecontroller.app;

public interface ApplicationStateChecker {
    public String getAppName();
    public boolean isRunning();
}
