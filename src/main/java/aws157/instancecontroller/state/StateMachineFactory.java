package aws157.instancecontroller.state;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Table of the transitions (state, event type) -> transition, filled by a chain of addTransition
 * calls, from which {@link #make} builds a state machine for each operand.
 *
 * @param <OPERAND> type of the entity that the machines drive
 * @param <STATE> enum of its states
 * @param <EVENTTYPE> enum of the event types
 * @param <EVENT> type of the event passed to the hooks
 */
public final class StateMachineFactory
    <OPERAND, STATE extends Enum<STATE>, EVENTTYPE extends Enum<EVENTTYPE>, EVENT> {

  private final Map<STATE, Map<EVENTTYPE, Transition<OPERAND, STATE, EVENT>>> transitions;

  /**
   * @param defaultInitialState any state of the enum; its class keys the table.
   */
  public StateMachineFactory(STATE defaultInitialState) {
    this.transitions = new EnumMap<>(defaultInitialState.getDeclaringClass());
  }

  /**
   * In preState, eventType runs hook and leads to postState.
   */
  public StateMachineFactory<OPERAND, STATE, EVENTTYPE, EVENT> addTransition(
      STATE preState, STATE postState, EVENTTYPE eventType,
      SingleArcTransition<OPERAND, EVENT> hook) {
    return add(preState, eventType, (operand, oldState, event) -> {
      hook.transition(operand, event);
      return postState;
    });
  }

  /**
   * In preState, eventType runs hook, which returns the next state; it must be one of postStates.
   */
  public StateMachineFactory<OPERAND, STATE, EVENTTYPE, EVENT> addTransition(
      STATE preState, Set<STATE> postStates, EVENTTYPE eventType,
      MultipleArcTransition<OPERAND, EVENT, STATE> hook) {
    return add(preState, eventType, (operand, oldState, event) -> {
      STATE postState = hook.transition(operand, event);
      if (!postStates.contains(postState)) {
        throw new InvalidStateTransitionException(oldState, eventType);
      }
      return postState;
    });
  }

  private StateMachineFactory<OPERAND, STATE, EVENTTYPE, EVENT> add(
      STATE preState, EVENTTYPE eventType, Transition<OPERAND, STATE, EVENT> transition) {
    transitions.computeIfAbsent(preState, s -> new HashMap<>()).put(eventType, transition);
    return this;
  }

  public StateMachine<STATE, EVENTTYPE, EVENT> make(OPERAND operand, STATE initialState) {
    return new InternalStateMachine(operand, initialState);
  }

  private interface Transition<OPERAND, STATE extends Enum<STATE>, EVENT> {
    STATE doTransition(OPERAND operand, STATE oldState, EVENT event) throws InvalidStateTransitionException;
  }

  private class InternalStateMachine implements StateMachine<STATE, EVENTTYPE, EVENT> {
    private final OPERAND operand;
    private STATE currentState;

    InternalStateMachine(OPERAND operand, STATE initialState) {
      this.operand = operand;
      this.currentState = initialState;
    }

    @Override
    public synchronized STATE getCurrentState() {
      return currentState;
    }

    @Override
    public synchronized STATE doTransition(EVENTTYPE eventType, EVENT event)
        throws InvalidStateTransitionException {
      Map<EVENTTYPE, Transition<OPERAND, STATE, EVENT>> fromState = transitions.get(currentState);
      Transition<OPERAND, STATE, EVENT> transition = fromState == null ? null : fromState.get(eventType);
      if (transition == null) {
        throw new InvalidStateTransitionException(currentState, eventType);
      }
      currentState = transition.doTransition(operand, currentState, event);
      return currentState;
    }
  }
}
