package aws157.instancecontroller.instance;

/**
 * Marks an instance provisioning has failed.
 */
public class InstanceProvisionFailedEvent extends InstanceEvent {
    public InstanceProvisionFailedEvent() {
        // Same PROVISION_FAILED type as InstanceProvisionComponentsFailedEvent, but carries no
        // failure details.
        super(InstanceEventType.PROVISION_FAILED);
    }
}
