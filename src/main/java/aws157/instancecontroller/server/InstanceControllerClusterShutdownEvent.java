/*
 * Event of type CLUSTER_SHUTDOWN, created with no arguments.
 */
package aws157.instancecontroller.server;

public class InstanceControllerClusterShutdownEvent extends InstanceControllerEvent {

  public InstanceControllerClusterShutdownEvent() {
    super(InstanceControllerEventType.CLUSTER_SHUTDOWN);
  }

}
