/*
 * Marks every PENDING step CANCELLED, passes each one to JobFlowStateUpdater.updateStep with a
 * null second argument, and returns the encoded ids of those steps in query order.
 */
package aws157.instancecontroller.dao.tasks;

import aws157.instancecontroller.InstanceControllerProtos.StepRecord.StepState;
import aws157.instancecontroller.common.JobFlowStateUpdater;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.util.HibernateConnector.Task;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Updates all pending steps to cancelled
 */

public class CancelPendingStepsTask implements Task<List<String>> {

  List<String> cancelPendingTasks(Session session) {
    // Holds the ids of the cancelled steps; it stays empty when no step is pending.
    List<String> failedStepIds = new ArrayList<String>();
    List<StepEntity> steps = session.createCriteria(StepEntity.class)
      .add(Restrictions.eq("encodedStepRecordState", StepState.PENDING))
      .list();
    for (StepEntity step : steps) {
      step.setProcessCancel(StepState.CANCELLED);
      JobFlowStateUpdater.updateStep(step, null);
      failedStepIds.add(step.getEncodedStepId());

    }

    return failedStepIds;
  }

  @Override
  public List<String> execute(Session session) {
    return cancelPendingTasks(session);
  }
}
