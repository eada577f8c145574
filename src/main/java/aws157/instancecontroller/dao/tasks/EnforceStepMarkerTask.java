/*
 * Deletes the marker step and every step stored before it, and returns the encoded ids of the
 * deleted steps. The marker is found by its encoded id. Its numeric stepId then bounds the delete,
 * so the order comes from stepId and not from the encoded ids.
 */
package aws157.instancecontroller.dao.tasks;

import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.util.HibernateConnector.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Performs EnforceStepMarker transaction
 */
public class EnforceStepMarkerTask implements Task<List<String>> {

  private String markerStepId;

  public EnforceStepMarkerTask(String markerStepId) {
    this.markerStepId = markerStepId;
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<String> execute(Session session) {
    List<StepEntity> list = session.createCriteria(StepEntity.class)
        .add(Restrictions.eq("encodedStepId", markerStepId)).list();
    // An unknown marker deletes nothing.
    if (list.isEmpty()) {
      return Collections.emptyList();
    }

    Long stepId = list.get(0).getStepId();
    // le includes the marker itself; marker stepId 5 removes every step whose stepId is 5 or
    // lower.
    list = session.createCriteria(StepEntity.class)
        .add(Restrictions.le("stepId", stepId))
        .list();
    List<String> deletedStepIds = new ArrayList<String>();
    for (StepEntity e : list) {
      session.delete(e);
      deletedStepIds.add(e.getEncodedStepId());
    }

    return deletedStepIds;
  }
}
