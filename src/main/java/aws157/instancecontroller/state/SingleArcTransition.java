package aws157.instancecontroller.state;

/**
 * @param <OPERAND> type of the entity that takes this transition
 * @param <EVENT> type of the event that causes this transition
 * A transition hook that can transition the state of the entity on
 * the entity's state machine. 
 * To use, define a class that implements the hook method
 */
public interface SingleArcTransition<OPERAND, EVENT> {
  /**
   * Transition hook.
   * @param operand the entity attached to the FSM, whose internal
   * state may change.
   * @param event causal event
   */
  public void transition(OPERAND operand, EVENT event);
}
