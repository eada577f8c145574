/*
 * APPS_FAILED event with no data beyond its type and timestamp.
 */
package aws157.instancecontroller.app.manager;

public class ApplicationsManagerAppsFailedEvent extends ApplicationsManagerEvent {
  public ApplicationsManagerAppsFailedEvent() {
    super(ApplicationsManagerEventType.APPS_FAILED);
  }
}
