/*
 * Event with no payload, tagged REPROVISION_FAILED through the superclass constructor.
 */
package aws157.instancecontroller.instance.manager;

public class InstanceManagerReprovisionFailedEvent extends InstanceManagerEvent {
    public InstanceManagerReprovisionFailedEvent() {
        super(InstanceManagerEventType.REPROVISION_FAILED);
    }
}
