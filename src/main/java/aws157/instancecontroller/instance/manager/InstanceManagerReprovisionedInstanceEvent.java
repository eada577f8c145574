/*
 * Event with no payload, tagged REPROVISIONED_INSTANCE through the superclass constructor.
 */
package aws157.instancecontroller.instance.manager;

public class InstanceManagerReprovisionedInstanceEvent extends InstanceManagerEvent {

    public InstanceManagerReprovisionedInstanceEvent() {
        super(InstanceManagerEventType.REPROVISIONED_INSTANCE);
    }

}
