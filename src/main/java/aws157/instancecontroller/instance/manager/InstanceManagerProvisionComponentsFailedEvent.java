/*
 * Carries the details of a failed component provisioning as an event. The constructor tags it with
 * the PROVISION_COMPONENTS_FAILED type through the superclass. It stores a local startup fail
 * reason, a status message and a node provision check-in record, which consumers read back through
 * plain getters.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.InstanceControllerProtos.InstanceStatusMessage;
import aws157.instancecontroller.InstanceControllerProtos.LocalStartupFailReason;
import aws157.instancecontroller.InstanceControllerProtos.NodeProvisionCheckinRecord;

public class InstanceManagerProvisionComponentsFailedEvent extends InstanceManagerEvent {
    private final LocalStartupFailReason localStartupFailReason;
    private final InstanceStatusMessage instanceStatusMessage;
    private final NodeProvisionCheckinRecord nodeProvisionCheckinRecord;

    /**
     * No argument is checked, so any of the three may be null, and the matching getter then
     * returns null.
     */
    public InstanceManagerProvisionComponentsFailedEvent(LocalStartupFailReason localStartupFailReason,
            InstanceStatusMessage instanceStatusMessage, NodeProvisionCheckinRecord nodeProvisionCheckinRecord) {
        super(InstanceManagerEventType.PROVISION_COMPONENTS_FAILED);
        this.localStartupFailReason = localStartupFailReason;
        this.instanceStatusMessage = instanceStatusMessage;
        this.nodeProvisionCheckinRecord = nodeProvisionCheckinRecord;
    }

    public LocalStartupFailReason getLocalStartupFailReason() {
        return localStartupFailReason;
    }

    public InstanceStatusMessage getInstanceStatusMessage() {
        return instanceStatusMessage;
    }

    public NodeProvisionCheckinRecord getNodeProvisionCheckinRecord() {
        return nodeProvisionCheckinRecord;
    }

}
