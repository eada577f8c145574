/*
 * Event with no payload, tagged REGISTER_INSTANCE through the superclass constructor.
 */
package aws157.instancecontroller.instance.manager;

public class InstanceManagerRegisterInstanceEvent extends InstanceManagerEvent {

    public InstanceManagerRegisterInstanceEvent() {
        super(InstanceManagerEventType.REGISTER_INSTANCE);
    }

}
