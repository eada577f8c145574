/*
 * UPDATE_CONFIG event carrying an ApplicationsConfiguration for ApplicationsClientService to
 * apply. A null configuration, or one without an allocation, is ignored there.
 */
package aws157.instancecontroller.app.client;

import aws157.instancecontroller.common.record.ApplicationsConfiguration;

public class ApplicationsClientUpdateConfigEvent extends ApplicationsClientEvent {
  private final ApplicationsConfiguration applicationsConfiguration;

  public ApplicationsClientUpdateConfigEvent(ApplicationsConfiguration applicationsConfiguration) {
    super(ApplicationsClientEventType.UPDATE_CONFIG);
    this.applicationsConfiguration = applicationsConfiguration;
  }

  public ApplicationsConfiguration getApplicationsConfiguration() {
    return this.applicationsConfiguration;
  }
}
