/*
 * Metrics event whose type is always APPLICATIONS_FAILED; its constructor takes no arguments.
 */
package aws157.instancecontroller.metrics;

public class MetricsApplicationsFailedEvent extends MetricsEvent{
  public MetricsApplicationsFailedEvent() {
    super(MetricsEventType.APPLICATIONS_FAILED);
  }
}
