/*
 * APPS_CONFIGURED event with no data beyond its type and timestamp.
 */
package aws157.instancecontroller.app.manager;

public class ApplicationsManagerAppsConfiguredEvent extends ApplicationsManagerEvent {
  public ApplicationsManagerAppsConfiguredEvent() {
    super(ApplicationsManagerEventType.APPS_CONFIGURED);
  }
}
