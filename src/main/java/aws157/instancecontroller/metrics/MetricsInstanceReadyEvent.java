/*
 * Metrics event whose type is always INSTANCE_READY; its constructor takes no arguments.
 */
package aws157.instancecontroller.metrics;

public class MetricsInstanceReadyEvent extends MetricsEvent {

  public MetricsInstanceReadyEvent() {
    super(MetricsEventType.INSTANCE_READY);
  }

}
