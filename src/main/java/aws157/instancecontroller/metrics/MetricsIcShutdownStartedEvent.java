/*
 * Metrics event whose type is always IC_SHUTDOWN_STARTED; its constructor takes no arguments.
 */
package aws157.instancecontroller.metrics;

public class MetricsIcShutdownStartedEvent extends MetricsEvent {

  public MetricsIcShutdownStartedEvent() {
    super(MetricsEventType.IC_SHUTDOWN_STARTED);
  }

}
