/*
 * Metrics event whose type is always FOLLOWER_TRANSITION_END; its constructor takes no arguments.
 */
package aws157.instancecontroller.metrics;

public class MetricsFollowerTransitionEndEvent extends MetricsEvent {

  public MetricsFollowerTransitionEndEvent() {
    super(MetricsEventType.FOLLOWER_TRANSITION_END);
  }

}
