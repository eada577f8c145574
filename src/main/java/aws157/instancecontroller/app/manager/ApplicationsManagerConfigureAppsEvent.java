/*
 * CONFIGURE_APPS event that carries the instances to configure and the applications configuration
 * to apply.
 */
package aws157.instancecontroller.app.manager;

import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.Instance;

import java.util.List;

public class ApplicationsManagerConfigureAppsEvent extends ApplicationsManagerEvent {
  private final List<Instance> instances;
  /**
   * Holds the ApplicationsConfiguration passed to the constructor, which
   * getApplicationsConfiguration returns.
   */
  private final ApplicationsConfiguration applicationsAllocation;

  public ApplicationsManagerConfigureAppsEvent(List<Instance> instances, ApplicationsConfiguration applicationsConfiguration) {
    super(ApplicationsManagerEventType.CONFIGURE_APPS);
    // The list is stored as passed, so later changes by the caller show through getInstances.
    this.instances = instances;
    this.applicationsAllocation = applicationsConfiguration;
  }

  public List<Instance> getInstances() {
    return instances;
  }

  public ApplicationsConfiguration getApplicationsConfiguration() {
    return applicationsAllocation;
  }
}
