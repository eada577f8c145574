/*
 * Event of type JOIN; InstanceImpl uses it to move PENDING_JOIN to JOINING.
 */
package aws157.instancecontroller.instance;

/**
 * Triggers instance joins.
 */
public class InstanceJoinEvent extends InstanceEvent {
    public InstanceJoinEvent() {
        super(InstanceEventType.JOIN);
    }
}
