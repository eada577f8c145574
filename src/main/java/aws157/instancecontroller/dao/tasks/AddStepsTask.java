/*
 * Saves each incoming step whose id is not yet stored in the StepEntity table, and returns how
 * many it saved. Existing rows are found in one query by encodedStepId. Each id saved during the
 * loop joins the same map, so an id that appears twice in the input produces one row. No state is
 * set here; each row gets what the StepEntity constructor builds from the step.
 */
package aws157.instancecontroller.dao.tasks;

import aws157.instancecontroller.InstanceControllerProtos.Step;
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
 * Adds steps that are not stored yet
 */

public class AddStepsTask implements Task<Integer> {

  private static Logger log =
    LoggerFactory.getLogger(AddStepsTask.class);

  private List<Step> steps;

  public AddStepsTask(List<Step> steps) {
    this.steps = steps;
  }

  @Override
  public Integer execute(Session session) {
    return addSteps(session);
  }

  private int addSteps(Session session) {
    List<String> esids = extractEncryptedStepIds(steps);

    int addedSteps = 0;
    HashMap<String, StepEntity> esidToStepMap =
      new HashMap<String, StepEntity>();

    // An empty step list skips the query and returns 0.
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
      StepEntity entity = new StepEntity(step);
      session.save(entity);
      // Recording the new entity makes a later duplicate of this id in the same batch count as
      // existing.
      esidToStepMap.put(step.getId(), entity);
      ++addedSteps;
    }
    log.info("Added {} new step", addedSteps);
    return addedSteps;
  }

  private ArrayList<String> extractEncryptedStepIds(List<Step> steps) {
    ArrayList<String> uidList = new ArrayList<String>();
    for (Step step : steps) {
      uidList.add(step.getId());
    }
    return uidList;
  }
}
