/*
 * Instance event fixed to type BOOTSTRAPPED, with no extra data.
 */
package aws157.instancecontroller.instance;

public class InstanceBootstrappedEvent extends InstanceEvent {
  public InstanceBootstrappedEvent() {
    super(InstanceEventType.BOOTSTRAPPED);
  }
}
