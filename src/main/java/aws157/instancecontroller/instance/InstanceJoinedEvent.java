package aws157.instancecontroller.instance;

/**
 * Marks an instance is already joined and ready for being bootstrapped.
 */
public class InstanceJoinedEvent extends InstanceEvent {
    /**
     * Accepted only in JOINING; moves the instance to READY.
     */
    public InstanceJoinedEvent() {
        super(InstanceEventType.JOINED);
    }
}
