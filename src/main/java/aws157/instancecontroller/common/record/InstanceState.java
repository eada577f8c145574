/*
 * Lists host lifecycle states, each carrying two flags, and maps them to and from the protobuf
 * enum by constant name.
 */
package aws157.instancecontroller.common.record;

import aws157.instancecontroller.InstanceControllerProtos;

import com.google.common.collect.Sets;

import java.util.Set;

public enum InstanceState {
    INIT(false),
    PENDING_JOIN(false),
    JOINING(false),
    READY(true),
    BOOTSTRAPPING(true),
    BOOTSTRAPPED(true),
    PROVISIONING(true),
    RUNNING(true),
    REPROVISIONING(true),
    TERMINATING(true),
    TERMINATED(true),
    FAILED(true),
    LOST(true),
    REBOOTED(false, true),
    RECOVERING(false,true);

    /**
     * True from READY through LOST; false for INIT, PENDING_JOIN, JOINING, REBOOTED and
     * RECOVERING.
     */
    private boolean configureMasterCompleted;
    /**
     * Only REBOOTED and RECOVERING set this; the one-argument constructor defaults it to false.
     */
    private boolean isTransient;
    /**
     * Holds BOOTSTRAPPED, PROVISIONING, RUNNING and REPROVISIONING. The getter returns this same
     * mutable set, so a caller that changes it changes it for every other caller.
     */
    private static Set<InstanceState> validStatesForProvision;
    static {
        validStatesForProvision = Sets.newHashSet(BOOTSTRAPPED, PROVISIONING, RUNNING, REPROVISIONING);
    }

    InstanceState(boolean configureMasterCompleted) {
        this(configureMasterCompleted, false);
    }

    InstanceState(boolean configureMasterCompleted, boolean isTransient) {
        this.configureMasterCompleted = configureMasterCompleted;
        this.isTransient = isTransient;
    }

    public boolean isConfigureMasterCompleted() {
        return configureMasterCompleted;
    }

    public boolean isTransient() {
        return isTransient;
    }

    public static Set<InstanceState> getValidStatesForProvision() {
        return validStatesForProvision;
    }

    /**
     * Relies on both enums sharing constant names; valueOf throws IllegalArgumentException if a
     * name is missing on the other side.
     */
    public InstanceControllerProtos.Instance.InstanceState toProto() {
        return InstanceControllerProtos.Instance.InstanceState.valueOf(name());
    }

    /**
     * Maps back by name the same way, with the same exception when no constant of that name exists
     * here.
     */
    public static InstanceState fromProto(InstanceControllerProtos.Instance.InstanceState state) {
        return valueOf(state.name());
    }
}
