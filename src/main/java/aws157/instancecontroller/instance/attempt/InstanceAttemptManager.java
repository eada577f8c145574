/*
 * Defines the contract for components that take applications events and are told which
 * applications manager is now current.
 */
package aws157.instancecontroller.instance.attempt;

import aws157.instancecontroller.app.ApplicationsEvent;
import aws157.instancecontroller.app.manager.ApplicationsManager;
import aws157.instancecontroller.event.EventHandler;

public interface InstanceAttemptManager extends EventHandler<ApplicationsEvent> {
  void transitionToApplicationManager(ApplicationsManager applicationsManager);

}
