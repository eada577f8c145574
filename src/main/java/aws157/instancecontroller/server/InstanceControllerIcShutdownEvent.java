/*
 * Event of type IC_SHUTDOWN, created with no arguments.
 */
package aws157.instancecontroller.server;

public class InstanceControllerIcShutdownEvent extends InstanceControllerEvent {

  public InstanceControllerIcShutdownEvent() {
    super(InstanceControllerEventType.IC_SHUTDOWN);
  }

}
