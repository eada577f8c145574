/*
 * Holds the failure reason, status message and provision check-in record for a PROVISION_FAILED
 * event. InstanceImpl's PROVISIONING to FAILED transition casts to this class and copies all three
 * into the manager's failure event. The fields are set once and are not checked for null.
 */
package aws157.instancecontroller.instance;

import aws157.instancecontroller.InstanceControllerProtos;

/**
 * Notifies that provisioning of the instance's components has failed.
 */
public class InstanceProvisionComponentsFailedEvent extends InstanceEvent {
    private final InstanceControllerProtos.LocalStartupFailReason localStartupFailReason;
    private final InstanceControllerProtos.InstanceStatusMessage instanceStatusMessage;
    private final InstanceControllerProtos.NodeProvisionCheckinRecord nodeProvisionCheckinRecord;

    public InstanceProvisionComponentsFailedEvent(InstanceControllerProtos.LocalStartupFailReason localStartupFailReason,
                                                  InstanceControllerProtos.InstanceStatusMessage instanceStatusMessage,
                                                  InstanceControllerProtos.NodeProvisionCheckinRecord nodeProvisionCheckinRecord) {
        // The type is fixed, so an event of this class always takes the PROVISION_FAILED arc of
        // the state machine.
        super(InstanceEventType.PROVISION_FAILED);
        this.localStartupFailReason = localStartupFailReason;
        this.instanceStatusMessage = instanceStatusMessage;
        this.nodeProvisionCheckinRecord = nodeProvisionCheckinRecord;
    }

    public InstanceControllerProtos.LocalStartupFailReason getLocalStartupFailReason() {
        return localStartupFailReason;
    }

    public InstanceControllerProtos.InstanceStatusMessage getInstanceStatusMessage() {
        return instanceStatusMessage;
    }

    public InstanceControllerProtos.NodeProvisionCheckinRecord getNodeProvisionCheckinRecord() {
        return nodeProvisionCheckinRecord;
    }

    @Override
    public String toString() {
        // Only the type, the fail reason and the timestamp are logged; a null reason prints as an
        // empty string, and the status message and check-in record are left out.
        return String.format("InstanceEvent: { type: %s, failReason: %s:, timestamp: %d }",
            getType(),
            this.getLocalStartupFailReason() == null ? "" : this.getLocalStartupFailReason().toString(),
            this.getTimestamp());
    }
}
