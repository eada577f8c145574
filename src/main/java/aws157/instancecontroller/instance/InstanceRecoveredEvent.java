/*
 * Carries the pre-reboot state and the configuration recovered for it in a RECOVERED event.
 * InstanceImpl's recovery transition switches on that state to choose the phase to resume and the
 * requests to re-send with the configuration.
 */
package aws157.instancecontroller.instance;

import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.InstanceState;

/**
 * Notifies that an instance has successfully recovered from reboot. See {@link InstanceState#RECOVERING}.
 */
public class InstanceRecoveredEvent extends InstanceEvent {
    private final InstanceState rebootedState;
    private final ApplicationsConfiguration applicationsConfiguration;

    public InstanceRecoveredEvent(InstanceState rebootedState, ApplicationsConfiguration applicationsConfiguration) {
        super(InstanceEventType.RECOVERED);
        this.rebootedState = rebootedState;
        // Not checked here; for BOOTSTRAPPED, InstanceImpl starts provisioning only when this is
        // non-null.
        this.applicationsConfiguration = applicationsConfiguration;
    }

    public InstanceState getRebootedState() {
        return rebootedState;
    }

    public ApplicationsConfiguration getApplicationsConfiguration() {
        return applicationsConfiguration;
    }

    @Override
    public String toString() {
        // The configuration is left out, so the log line shows only the type, the pre-reboot state
        // and the timestamp.
        return String.format("InstanceEvent: { type: %s, rebootedState: %s, timestamp: %d }",
            getType(),
            this.getRebootedState(),
            this.getTimestamp());
    }
}
