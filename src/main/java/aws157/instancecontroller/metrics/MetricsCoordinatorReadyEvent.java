/*
 * Metrics event whose type is always COORDINATOR_READY; its constructor takes no arguments.
 */
package aws157.instancecontroller.metrics;

public class MetricsCoordinatorReadyEvent extends MetricsEvent {

  public MetricsCoordinatorReadyEvent() {
    super(MetricsEventType.COORDINATOR_READY);
  }

}
