package aws157.instancecontroller.state;

/**
 * @param <OPERAND> type of the entity that takes this transition
 * @param <EVENT> type of the event that causes this transition
 * @param <STATE> type of the resulting state
 * A transition hook that can transition the state of the entity on
 * the entity's state machine. 
 * To use, define a class that implements the hook method
 */
public interface MultipleArcTransition
        <OPERAND, EVENT, STATE extends Enum<STATE>> {

  /**
   * Transition hook.
   * @param operand the entity attached to the FSM, whose internal
   * state may change.
   * @param event causal event
   * @return the postState.
   */
  public STATE transition(OPERAND operand, EVENT event);

}
