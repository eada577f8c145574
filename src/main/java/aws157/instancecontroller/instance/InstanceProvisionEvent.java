/*
 * Wraps the applications configuration for a PROVISION event. InstanceImpl forwards it to the
 * manager when moving BOOTSTRAPPED to PROVISIONING, and the recovery path also builds one from a
 * recovered configuration.
 */
package aws157.instancecontroller.instance;

import aws157.instancecontroller.common.record.ApplicationsConfiguration;

/**
 * Requests provisioning of an instance with the given applications configuration.
 */
public class InstanceProvisionEvent extends InstanceEvent {
    private final ApplicationsConfiguration applicationsConfiguration;

    public InstanceProvisionEvent(ApplicationsConfiguration applicationsConfiguration) {
        super(InstanceEventType.PROVISION);
        this.applicationsConfiguration = applicationsConfiguration;
    }

    public ApplicationsConfiguration getApplicationsConfiguration() {
        return applicationsConfiguration;
    }

    @Override
    public String toString() {
        // A null configuration prints as version 0, so logging never dereferences it.
        return String.format("InstanceEvent: { type: %s, version: %d, timestamp: %d }",
            getType(),
            this.getApplicationsConfiguration() == null ? 0L : this.getApplicationsConfiguration().getVersion(),
            this.getTimestamp());
    }
}
