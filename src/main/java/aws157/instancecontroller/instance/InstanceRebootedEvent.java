package aws157.instancecontroller.instance;

import aws157.instancecontroller.common.record.InstanceState;

/**
 * Notifies the instance that a reboot occurred, carrying the state it had before the reboot.
 */
public class InstanceRebootedEvent extends InstanceEvent {
    private final InstanceState rebootedState;

    /**
     * Accepted only in REBOOTED. rebootedState selects INIT or RECOVERING, and a state outside the
     * supported list makes the transition throw.
     */
    public InstanceRebootedEvent(InstanceState rebootedState) {
        super(InstanceEventType.REBOOTED);
        this.rebootedState = rebootedState;
    }

    public InstanceState getRebootedState() {
        return rebootedState;
    }

    @Override
    public String toString() {
        return String.format("InstanceEvent: { type: %s, rebootedState: %s, timestamp: %d }",
            getType(),
            this.getRebootedState(),
            this.getTimestamp());
    }
}
