/*
 * Metrics event whose type is always CLUSTER_SHUTDOWN_STARTED; its constructor takes no arguments.
 */
package aws157.instancecontroller.metrics;

public class MetricsClusterShutdownStartedEvent extends MetricsEvent {

  public MetricsClusterShutdownStartedEvent() {
    super(MetricsEventType.CLUSTER_SHUTDOWN_STARTED);
  }

}
