/*
 * The two kinds of event an InstanceControllerEvent can carry.
 */
package aws157.instancecontroller.server;

public enum InstanceControllerEventType {
  IC_SHUTDOWN,
  CLUSTER_SHUTDOWN
}
