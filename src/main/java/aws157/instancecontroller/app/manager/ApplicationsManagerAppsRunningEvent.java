/*
 * APPS_RUNNING event with no data beyond its type and timestamp.
 */
package aws157.instancecontroller.app.manager;

public class ApplicationsManagerAppsRunningEvent extends ApplicationsManagerEvent {
  public ApplicationsManagerAppsRunningEvent() {
    super(ApplicationsManagerEventType.APPS_RUNNING);
  }
}
