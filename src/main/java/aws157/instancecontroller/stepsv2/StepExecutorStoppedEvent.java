/*
 * Event of type STOPPED, carrying no further data.
 */
package aws157.instancecontroller.stepsv2;

public class StepExecutorStoppedEvent extends StepExecutorEvent {
    public StepExecutorStoppedEvent() {
        super(StepExecutorEventType.STOPPED);
    }
}
