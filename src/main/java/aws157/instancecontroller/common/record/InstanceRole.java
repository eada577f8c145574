/*
 * Lists the three roles a host can hold: MASTER, CORE and TASK.
 */
package aws157.instancecontroller.common.record;

public enum InstanceRole {
    MASTER,
    CORE,
    TASK
}
