/*
 * Metrics event whose type is always APPLICATIONS_READY; its constructor takes no arguments.
 */
package aws157.instancecontroller.metrics;

public class MetricsApplicationsReadyEvent extends MetricsEvent {

  public MetricsApplicationsReadyEvent() {
    super(MetricsEventType.APPLICATIONS_READY);
  }

}
