/*
 * Checks that a state machine built by StateMachineFactory refuses two kinds of event. The first
 * is an event with no arc from the current state. The second is a multiple-arc event whose hook
 * returns a state outside the declared targets. In both cases the machine must stay in its current
 * state.
 */
package aws157.instancecontroller.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import aws157.instancecontroller.common.record.InstanceState;
import aws157.instancecontroller.instance.InstanceEventType;

import java.util.EnumSet;

import org.junit.Test;

public class StateMachineFactoryTest {

  @Test
  public void unknownEventAndUndeclaredMultipleArcStateAreRefused() {
    // The machine starts in REBOOTED, the state given to make, and the catch block checks for it.
    // REBOOTED's only arc is a multiple arc on the REBOOTED event, allowing only INIT or
    // RECOVERING.
    StateMachine<InstanceState, InstanceEventType, Object> machine =
        new StateMachineFactory<Object, InstanceState, InstanceEventType, Object>(InstanceState.INIT)
            .addTransition(InstanceState.REBOOTED, EnumSet.of(InstanceState.INIT, InstanceState.RECOVERING),
                InstanceEventType.REBOOTED, (operand, event) -> InstanceState.RUNNING)
            .make(null, InstanceState.REBOOTED);
    // No arc is declared for JOINED from REBOOTED.
    assertRefused(machine, InstanceEventType.JOINED);
    // The hook returns RUNNING, which is not among the declared states.
    assertRefused(machine, InstanceEventType.REBOOTED);
  }

  private static void assertRefused(StateMachine<InstanceState, InstanceEventType, Object> machine,
      InstanceEventType eventType) {
    // A refusal must throw InvalidStateTransitionException; any other exception propagates and
    // fails the test.
    try {
      machine.doTransition(eventType, null);
      fail(eventType + " should be refused");
    } catch (InvalidStateTransitionException expected) {
      assertEquals(InstanceState.REBOOTED, machine.getCurrentState());
    }
  }
}
