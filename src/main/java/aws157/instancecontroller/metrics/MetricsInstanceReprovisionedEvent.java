/*
 * Metrics event whose type is always INSTANCE_REPROVISIONED; its constructor takes no arguments.
 */
package aws157.instancecontroller.metrics;

public class MetricsInstanceReprovisionedEvent extends MetricsEvent {

  public MetricsInstanceReprovisionedEvent() {
    super(MetricsEventType.INSTANCE_REPROVISIONED);
  }

}
