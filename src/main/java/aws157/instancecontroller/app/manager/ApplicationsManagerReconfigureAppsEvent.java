/*
 * RECONFIGURE_APPS event that carries the instances and the applications configuration for a
 * reconfiguration. It has the same payload as the configure event but a different event type.
 */
package aws157.instancecontroller.app.manager;

import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.Instance;

import java.util.List;

public class ApplicationsManagerReconfigureAppsEvent extends ApplicationsManagerEvent {
  private final List<Instance> instances;
  private final ApplicationsConfiguration applicationsConfiguration;

  public ApplicationsManagerReconfigureAppsEvent(List<Instance> instances,
                                                 ApplicationsConfiguration applicationsConfiguration) {
    super(ApplicationsManagerEventType.RECONFIGURE_APPS);
    // The list and the configuration are kept by reference, so the caller should not change them
    // after posting the event.
    this.instances = instances;
    this.applicationsConfiguration = applicationsConfiguration;
  }

  public List<Instance> getInstances() {
    return instances;
  }

  public ApplicationsConfiguration getApplicationsConfiguration() {
    return applicationsConfiguration;
  }
}
