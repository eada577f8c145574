/*
 * Event asking for an instance to be provisioned with a given applications configuration, tagged
 * PROVISION_INSTANCE through the superclass.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.common.record.ApplicationsConfiguration;

public class InstanceManagerProvisionInstanceEvent extends InstanceManagerEvent {

    private final ApplicationsConfiguration applicationsConfiguration;

    public InstanceManagerProvisionInstanceEvent(ApplicationsConfiguration applicationsConfiguration) {
        super(InstanceManagerEventType.PROVISION_INSTANCE);
        this.applicationsConfiguration = applicationsConfiguration;
    }

    public ApplicationsConfiguration getApplicationsConfiguration() {
        return applicationsConfiguration;
    }

    @Override
    public String toString() {
        // Prints the configuration version, or 0 when the configuration is null, next to the type
        // and the timestamp held by the superclass.
        return String.format("InstanceManagerEvent: { type: %s, version: %d, timestamp: %d }",
                getType(),
                getApplicationsConfiguration() == null ? 0l : this.getApplicationsConfiguration().getVersion(),
                getTimestamp());
    }

}
