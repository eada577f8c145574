/*
 * APPS_TIMEDOUT event with no data beyond its type and timestamp.
 */
package aws157.instancecontroller.app.manager;

public class ApplicationsManagerAppsTimedoutEvent extends ApplicationsManagerEvent {
  public ApplicationsManagerAppsTimedoutEvent() {
    super(ApplicationsManagerEventType.APPS_TIMEDOUT);
  }
}
