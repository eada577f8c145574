package aws157.instancecontroller.instance;

/**
 * Signals the reboot command for instance.
 */
public class InstanceRebootEvent extends InstanceEvent {
    public InstanceRebootEvent(InstanceEventType instanceEventType) {
        // InstanceImpl's state machine has no REBOOT arc, so its handle logs this event as
        // invalid.
        super(InstanceEventType.REBOOT);
    }
}
