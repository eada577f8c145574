/*
 * Manager that handles ApplicationsManagerEvents and forwards ApplicationsEvents. It also reports
 * leadership, the applications name, and component instance attempts nested in two levels of
 * string keys.
 */
package aws157.instancecontroller.app.manager;

import aws157.instancecontroller.common.record.ComponentInstanceAttempt;
import aws157.instancecontroller.event.EventHandler;

import java.util.Map;

public interface ApplicationsManager
        extends EventHandler<ApplicationsManagerEvent>, ApplicationsEventForwarder {
  boolean isLeader();
  String getApplicationsName();
  Map<String, Map<String, ComponentInstanceAttempt>> getServerAttempts();
}
