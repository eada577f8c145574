/*
 * Stores each incoming step as cancelled if its id is not already in the StepEntity table, and
 * appends the id of each saved step to the caller's record list. One query loads the existing rows
 * by encodedStepId into a map. The loop then skips any id found in that map. Every id it saves is
 * added to the same map, so an id repeated in the input is stored only once. The returned count
 * equals the number of ids appended to record.
 */
package aws157.instancecontroller.dao.tasks;

import aws157.instancecontroller.InstanceControllerProtos.Step;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.util.HibernateConnector.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds cancelled steps that are not stored yet
 */

public class AddCancelledStepsTask implements Task<Integer> {

  private static Logger log =
    LoggerFactory.getLogger(AddCancelledStepsTask.class);

  private List<Step> steps;
  /**
   * Caller-owned list that this task mutates; nothing is removed from it, and ids are only
   * appended.
   */
  private List<String> record;

  public AddCancelledStepsTask(List<Step> steps, List<String> record) {
    this.steps = steps;
    this.record = record;
  }

  @Override
  public Integer execute(Session session) {
    return addCancelledSteps(session);
  }

  private int addCancelledSteps(Session session) {
    List<String> esids = extractEncryptedStepIds(steps);

    int addedCancelledSteps = 0;
    HashMap<String, StepEntity> esidToStepMap =
      new HashMap<String, StepEntity>();

    // With no steps the lookup is skipped, the loop does nothing, and 0 is returned.
    if (esids.size() > 0) {
      List<StepEntity> existingSteps = session.createCriteria(StepEntity.class)
        .add(Restrictions.in("encodedStepId", esids)).list();
      for (StepEntity s : existingSteps) {
        esidToStepMap.put(s.getEncodedStepId(), s);
      }
    }

    for (Step step : steps) {
      if (esidToStepMap.containsKey(step.getId())) {
        continue;
      }

      StepEntity cancelledStepEntity = new StepEntity(step);
      // The state is forced to CANCELLED after construction, whatever state the incoming step
      // carried.
      cancelledStepEntity.setProcessCancel(StepRecord.StepState.CANCELLED);
      session.save(cancelledStepEntity);
      esidToStepMap.put(step.getId(), cancelledStepEntity);
      record.add(step.getId());
      ++addedCancelledSteps;
    }
    log.info("Added {} new cancelled steps", addedCancelledSteps);
    return addedCancelledSteps;
  }

  private ArrayList<String> extractEncryptedStepIds(List<Step> steps) {
    ArrayList<String> uidList = new ArrayList<String>();
    for (Step step : steps) {
      uidList.add(step.getId());
    }
    return uidList;
  }
}
