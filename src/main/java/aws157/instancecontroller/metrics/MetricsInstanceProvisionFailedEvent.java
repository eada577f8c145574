/*
 * Metrics event whose type is always INSTANCE_PROVISION_FAILED; its constructor takes no arguments
 * and passes nothing else to the base event.
 */
package aws157.instancecontroller.metrics;

public class MetricsInstanceProvisionFailedEvent extends MetricsEvent {

  public MetricsInstanceProvisionFailedEvent() {
    super(MetricsEventType.INSTANCE_PROVISION_FAILED);
  }

}
