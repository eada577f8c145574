/*
 * Metrics event whose type is always INSTANCE_PROVISIONED; its constructor takes no arguments.
 */
package aws157.instancecontroller.metrics;

public class MetricsInstanceProvisionedEvent extends MetricsEvent {

  public MetricsInstanceProvisionedEvent() {
    super(MetricsEventType.INSTANCE_PROVISIONED);
  }

}
