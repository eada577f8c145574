/*
 * Event with no payload, tagged REGISTERED_INSTANCE through the superclass constructor.
 */
package aws157.instancecontroller.instance.manager;

public class InstanceManagerRegisteredInstanceEvent extends InstanceManagerEvent {

    public InstanceManagerRegisteredInstanceEvent() {
        super(InstanceManagerEventType.REGISTERED_INSTANCE);
    }

}
