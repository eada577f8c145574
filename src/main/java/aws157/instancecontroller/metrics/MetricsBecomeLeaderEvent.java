/*
 * Metrics event whose type is always BECOME_LEADER; its constructor takes no arguments.
 */
package aws157.instancecontroller.metrics;

public class MetricsBecomeLeaderEvent extends MetricsEvent {

  public MetricsBecomeLeaderEvent() {
    super(MetricsEventType.BECOME_LEADER);
  }

}
