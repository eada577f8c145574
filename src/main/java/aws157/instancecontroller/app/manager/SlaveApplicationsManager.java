/*
 * No-op ApplicationsManager: every method does nothing, returns false or returns null, so callers
 * get no leader status, name or server attempts.
 */
package aws157.instancecontroller.app.manager;

import aws157.instancecontroller.app.ApplicationsEvent;
import aws157.instancecontroller.common.record.ComponentInstanceAttempt;

import java.util.Map;

public class SlaveApplicationsManager implements ApplicationsManager {

    @Override
    public void forward(ApplicationsEvent event) {
        //do nothing
    }

    @Override
    public void handle(ApplicationsManagerEvent event) {
        //do nothing
    }

    @Override
    public boolean isLeader() {
        return false;
    }

    @Override
    public String getApplicationsName() {
        // Returns null, unlike the follower, which returns the enabled applications' name.
        return null;
    }

    @Override
    public Map<String, Map<String, ComponentInstanceAttempt>> getServerAttempts() {
        return null;
    }
}
