/*
 * An InstanceEvent with no payload whose type is always TERMINATE.
 */
package aws157.instancecontroller.instance;

public class InstanceTerminateEvent extends InstanceEvent {
    public InstanceTerminateEvent(final InstanceEventType instanceEventType) {
        super(InstanceEventType.TERMINATE);
    }
}
