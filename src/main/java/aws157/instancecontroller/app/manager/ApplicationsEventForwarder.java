/*
 * Callback that takes an ApplicationsEvent and passes it on elsewhere.
 */
package aws157.instancecontroller.app.manager;

import aws157.instancecontroller.app.ApplicationsEvent;

public interface ApplicationsEventForwarder {
  void forward(ApplicationsEvent event);
}
