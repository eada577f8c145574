/*
 * An InstanceEvent with no payload whose type is REPROVISION_FAILED.
 */
package aws157.instancecontroller.instance;

public class InstanceReprovisionFailedEvent extends InstanceEvent {
  public InstanceReprovisionFailedEvent() {
    super(InstanceEventType.REPROVISION_FAILED);
  }
}
