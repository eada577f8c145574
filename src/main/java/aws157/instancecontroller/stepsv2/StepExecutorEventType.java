/*
 * The kinds of step executor events: started and stopped.
 */
package aws157.instancecontroller.stepsv2;

public enum StepExecutorEventType {

  STARTED,
  STOPPED,
}
