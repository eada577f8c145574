/*
 * Metrics event whose type is always STATE_STORE_READY; its constructor takes no arguments.
 */
package aws157.instancecontroller.metrics;

public class MetricsStateStoreReadyEvent extends MetricsEvent {

  public MetricsStateStoreReadyEvent() {
    super(MetricsEventType.STATE_STORE_READY);
  }

}
