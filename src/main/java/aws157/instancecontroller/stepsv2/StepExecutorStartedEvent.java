/*
 * A step executor event fixed to the STARTED type.
 */
package aws157.instancecontroller.stepsv2;

public class StepExecutorStartedEvent extends StepExecutorEvent {

  public StepExecutorStartedEvent() {
      super(StepExecutorEventType.STARTED);
  }
 }
