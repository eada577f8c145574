/*
 * Ignores every applications event and every manager transition, so it keeps no attempt state and
 * dispatches nothing.
 */
package aws157.instancecontroller.instance.attempt;

import aws157.instancecontroller.app.ApplicationsEvent;
import aws157.instancecontroller.app.manager.ApplicationsManager;

public class SlaveInstanceAttemptManager implements InstanceAttemptManager {
  @Override
  public void handle(ApplicationsEvent event) {

  }

  @Override
  public void transitionToApplicationManager(ApplicationsManager applicationsManager) {

  }
}
