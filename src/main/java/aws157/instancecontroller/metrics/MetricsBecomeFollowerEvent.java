/*
 * Metrics event whose type is always BECOME_FOLLOWER; its constructor takes no arguments.
 */
package aws157.instancecontroller.metrics;

public class MetricsBecomeFollowerEvent extends MetricsEvent {

  public MetricsBecomeFollowerEvent() {
    super(MetricsEventType.BECOME_FOLLOWER);
  }

}
