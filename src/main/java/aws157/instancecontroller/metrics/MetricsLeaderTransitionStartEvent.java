/*
 * Metrics event whose type is always LEADER_TRANSITION_START; its constructor takes no arguments.
 */
package aws157.instancecontroller.metrics;

public class MetricsLeaderTransitionStartEvent extends MetricsEvent {

  public MetricsLeaderTransitionStartEvent() {
    super(MetricsEventType.LEADER_TRANSITION_START);
  }

}
