/*
 * Carries a provisioning script failure together with the status record parsed from the script's
 * output; the failure reason and instance status message are copied from the wrapped exception,
 * and the record may be null when no status could be read.
 */
package aws157.instancecontroller.distribution.bigtop;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.model.InstanceConfiguratorException;

public class BigTopComponentsExecutorException extends InstanceConfiguratorException {
    private InstanceControllerProtos.NodeProvisionCheckinRecord nodeProvisionCheckinRecord;

    public BigTopComponentsExecutorException(InstanceConfiguratorException e,
                                             InstanceControllerProtos.NodeProvisionCheckinRecord nodeProvisionCheckinRecord) {
        super(e.getLocalStartupFailReason(), e.getInstanceStatusMessage());
        this.nodeProvisionCheckinRecord = nodeProvisionCheckinRecord;
    }

    public InstanceControllerProtos.NodeProvisionCheckinRecord getNodeProvisionCheckinRecord() {
        return this.nodeProvisionCheckinRecord;
    }
}
