/*
 * Node states, used both as the nodes query filter and as each node's reported state.
 */
package aws157.instancecontroller.hadoop.yarn.resourcemanager.model;

public enum NodeState {
  NEW,
  RUNNING,
  UNHEALTHY,
  DECOMMISSIONED,
  LOST,
  REBOOTED,
  DECOMMISSIONING
}
