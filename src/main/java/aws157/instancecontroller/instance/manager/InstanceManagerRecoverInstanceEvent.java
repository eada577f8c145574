/*
 * Event tagged RECOVER_INSTANCE that carries the instance state passed in as rebootedState, stored
 * unchecked so it may be null.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.common.record.InstanceState;

public class InstanceManagerRecoverInstanceEvent extends InstanceManagerEvent {
    private final InstanceState rebootedState;

    public InstanceManagerRecoverInstanceEvent(InstanceState rebootedState) {
        super(InstanceManagerEventType.RECOVER_INSTANCE);
        this.rebootedState = rebootedState;
    }

    public InstanceState getRebootedState() {
        return rebootedState;
    }
}
