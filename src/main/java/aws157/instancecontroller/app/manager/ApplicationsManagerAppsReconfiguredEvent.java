/*
 * APPS_RECONFIGURED event with no data beyond its type and timestamp.
 */
package aws157.instancecontroller.app.manager;

public class ApplicationsManagerAppsReconfiguredEvent extends ApplicationsManagerEvent {
  public ApplicationsManagerAppsReconfiguredEvent() {
    super(ApplicationsManagerEventType.APPS_RECONFIGURED);
  }
}
