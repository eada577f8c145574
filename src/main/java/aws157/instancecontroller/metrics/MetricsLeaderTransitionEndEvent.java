/*
 * Metrics event whose type is always LEADER_TRANSITION_END; its constructor takes no arguments.
 */
package aws157.instancecontroller.metrics;

public class MetricsLeaderTransitionEndEvent extends MetricsEvent {

  public MetricsLeaderTransitionEndEvent() {
    super(MetricsEventType.LEADER_TRANSITION_END);
  }

}
