/*
 * An event carrying a StepExecutorEventType, built on the shared AbstractEvent base.
 */
package aws157.instancecontroller.stepsv2;

import aws157.instancecontroller.event.AbstractEvent;

public class StepExecutorEvent extends AbstractEvent<StepExecutorEventType> {

  public StepExecutorEvent(StepExecutorEventType eventType) {
      super(eventType);
  }
}
