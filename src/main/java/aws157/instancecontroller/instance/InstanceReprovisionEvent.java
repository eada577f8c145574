/*
 * An InstanceEvent of type REPROVISION that carries the ApplicationsConfiguration to reprovision
 * with, which may be null.
 */
package aws157.instancecontroller.instance;

import aws157.instancecontroller.common.record.ApplicationsConfiguration;

public class InstanceReprovisionEvent extends InstanceEvent {
  private final ApplicationsConfiguration applicationsConfiguration;

  public InstanceReprovisionEvent(
      final ApplicationsConfiguration applicationsConfiguration) {
    super(InstanceEventType.REPROVISION);
    this.applicationsConfiguration = applicationsConfiguration;
  }

  public ApplicationsConfiguration getApplicationsConfiguration() {
    return applicationsConfiguration;
  }

  @Override
  public String toString() {
    // A null configuration prints as version 0, so toString never dereferences null; the version
    // shown belongs to the configuration.
    return String.format("InstanceEvent: { type: %s, version: %d, timestamp: %d }",
        getType(), getApplicationsConfiguration() == null ? 0L : getApplicationsConfiguration().getVersion(), getTimestamp());
  }
}
