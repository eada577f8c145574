/*
 * Metrics event whose type is always INSTANCE_REPROVISION_FAILED; its constructor takes no
 * arguments and passes nothing else to the base event.
 */
package aws157.instancecontroller.metrics;

public class MetricsInstanceReprovisionFailedEvent extends MetricsEvent {

  public MetricsInstanceReprovisionFailedEvent() {
    super(MetricsEventType.INSTANCE_REPROVISION_FAILED);
  }

}
