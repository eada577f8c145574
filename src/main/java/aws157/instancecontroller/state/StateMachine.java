package aws157.instancecontroller.state;

/**
 * A state machine made by {@link StateMachineFactory} for one operand.
 */
public interface StateMachine<STATE extends Enum<STATE>, EVENTTYPE extends Enum<EVENTTYPE>, EVENT> {

  public STATE getCurrentState();

  /**
   * Runs the hook of the transition the current state takes for eventType, then moves to the
   * resulting state.
   * @return the new current state.
   * @throws InvalidStateTransitionException if the current state takes no such event, or a
   * multiple arc hook returns a state it did not declare; the state is then unchanged.
   */
  public STATE doTransition(EVENTTYPE eventType, EVENT event) throws InvalidStateTransitionException;
}
