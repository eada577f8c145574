package aws157.instancecontroller.instance;

/**
 * Marks an instance is already provisioned and running.
 */
public class InstanceProvisionedEvent extends InstanceEvent {
    public InstanceProvisionedEvent() {
        // Accepted only in PROVISIONING; moves the instance to RUNNING.
        super(InstanceEventType.PROVISIONED);
    }
}
