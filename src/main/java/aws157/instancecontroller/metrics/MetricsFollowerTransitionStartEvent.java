/*
 * Metrics event whose type is always FOLLOWER_TRANSITION_START; its constructor takes no
 * arguments.
 */
package aws157.instancecontroller.metrics;

public class MetricsFollowerTransitionStartEvent extends MetricsEvent {

  public MetricsFollowerTransitionStartEvent() {
    super(MetricsEventType.FOLLOWER_TRANSITION_START);
  }

}
