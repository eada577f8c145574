/*
 * Metrics event whose type is always BOOSTRAPACTION_FAILED; its constructor takes no arguments.
 */
package aws157.instancecontroller.metrics;

public class MetricsBootstrapActionFailedEvent extends MetricsEvent {

  public MetricsBootstrapActionFailedEvent() {
    super(MetricsEventType.BOOSTRAPACTION_FAILED);
  }

}
