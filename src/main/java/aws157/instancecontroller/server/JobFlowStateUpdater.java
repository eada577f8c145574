/*
 * Contract for recording a step's outcome together with its error messages, and for reading back
 * the current job flow state record.
 */
package aws157.instancecontroller.server;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.master.model.StepEntity;

import java.util.List;

public interface JobFlowStateUpdater {

  void updateStep(StepEntity stepEntity, List<String> errors);

  InstanceControllerProtos.JobFlowStateRecord getJobFlowState();

}
