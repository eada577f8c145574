package aws157.instancecontroller.state;

/**
 * Thrown by a state machine for an event that its current state can not take.
 */
public class InvalidStateTransitionException extends Exception {

  private static final long serialVersionUID = 1L;

  public InvalidStateTransitionException(Enum<?> currentState, Enum<?> event) {
    super("Invalid event: " + event + " at " + currentState);
  }
}
