/*
 * An InstanceEvent with no payload whose type is REPROVISIONED.
 */
package aws157.instancecontroller.instance;

public class InstanceReprovisionedEvent extends InstanceEvent {
  public InstanceReprovisionedEvent() {
    super(InstanceEventType.REPROVISIONED);
  }
}
