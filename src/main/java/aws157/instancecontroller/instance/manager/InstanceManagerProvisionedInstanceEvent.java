/*
 * Event with no payload, tagged PROVISIONED_INSTANCE through the superclass constructor.
 */
package aws157.instancecontroller.instance.manager;

public class InstanceManagerProvisionedInstanceEvent extends InstanceManagerEvent {

    public InstanceManagerProvisionedInstanceEvent() {
        super(InstanceManagerEventType.PROVISIONED_INSTANCE);
    }

}
