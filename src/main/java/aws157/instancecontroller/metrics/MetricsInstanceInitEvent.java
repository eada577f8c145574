/*
 * Metrics event whose type is always INSTANCE_INIT; its constructor takes no arguments.
 */
package aws157.instancecontroller.metrics;

public class MetricsInstanceInitEvent extends MetricsEvent {

  public MetricsInstanceInitEvent() {
    super(MetricsEventType.INSTANCE_INIT);
  }

}
