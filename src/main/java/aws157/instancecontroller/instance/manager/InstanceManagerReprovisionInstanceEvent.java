/*
 * Event asking for an instance to be reprovisioned with a given applications configuration, tagged
 * REPROVISION_INSTANCE through the superclass.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.common.record.ApplicationsConfiguration;

public class InstanceManagerReprovisionInstanceEvent extends InstanceManagerEvent {

    private final ApplicationsConfiguration applicationsConfiguration;

    public InstanceManagerReprovisionInstanceEvent(ApplicationsConfiguration applicationsConfiguration) {
        super(InstanceManagerEventType.REPROVISION_INSTANCE);
        this.applicationsConfiguration = applicationsConfiguration;
    }

    public ApplicationsConfiguration getApplicationsConfiguration() {
        return applicationsConfiguration;
    }

    @Override
    public String toString() {
        // A null configuration prints as version -1 here, while the provisioning event prints 0,
        // so the two log lines differ for the same missing configuration.
        return String.format("InstanceManagerEvent: { type: %s, version: %d, timestamp: %d }",
                getType(),
                getApplicationsConfiguration() == null ? -1l : this.getApplicationsConfiguration().getVersion(),
                getTimestamp());
    }

}
