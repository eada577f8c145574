/*
 * Instance event fixed to type BOOTSTRAP, with no extra data.
 */
package aws157.instancecontroller.instance;

public class InstanceBootstrapEvent extends InstanceEvent {
  public InstanceBootstrapEvent() {
    super(InstanceEventType.BOOTSTRAP);
  }
}
