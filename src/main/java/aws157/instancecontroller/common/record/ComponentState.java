package aws157.instancecontroller.common.record;

/**
 * Lists component states, from NEW through configuring, reconfiguring and termination to FAILED.
 */
public enum ComponentState {
    NEW,
    CONFIGURING,
    CONFIGURED,
    RECONFIGURING,
    RECONFIGURED,
    TERMINATING,
    TERMINATED,
    FAILED
}
