/*
 * Enumerates lifecycle states for applications, from NEW through TERMINATED, plus FAILED and
 * UNHEALTHY.
 */
package aws157.instancecontroller.common.record;

public enum ApplicationsState {
    NEW,
    CONFIGURING,

    STARTING,
    RUNNING,

    RECONFIGURING,
    TERMINATING,

    TERMINATED,

    FAILED,
    UNHEALTHY
}
