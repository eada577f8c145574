/*
 * Converts stored steps into StepRecord messages in ascending stepId order. Given a marker's
 * encoded id, it returns only the steps whose stepId is greater than the marker's. A null or empty
 * marker, or one that is not found, returns all steps. The entity list is logged through
 * StepsUtils before conversion.
 */
package aws157.instancecontroller.dao.tasks;

import aws157.instancecontroller.InstanceControllerProtos.StepRecord;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.monitor.fetcher.DbErrorTracker;
import aws157.instancecontroller.stepsv2.StepsUtils;
import aws157.instancecontroller.util.HibernateConnector;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns all StepRecords from DB with or without markerStepId
 */
public class GetStepsStatusTask
    implements HibernateConnector.Task<List<StepRecord>> {

  private static Logger log = LoggerFactory.getLogger(GetStepsStatusTask.class);


  private String markerStepId;

  public GetStepsStatusTask(String markerStepId) {
    this.markerStepId = markerStepId;
  }

  @SuppressWarnings("unchecked")
  private List<StepRecord> getStepsStatus(Session session) {
    List<StepEntity> stepEntityList;

    if (!StringUtils.isEmpty(markerStepId)) {
      List<StepEntity> markerEntityList = session.createCriteria(
        StepEntity.class).add(Restrictions.eq("encodedStepId",
        markerStepId)).list();
      if (markerEntityList.size() == 0) {
        // An unknown marker step is tolerated and all steps are returned
        log.info("Tolerate step not found assuming clean-restart");
        stepEntityList = session.createCriteria(
          StepEntity.class).addOrder(Order.asc("stepId")).list();
      } else if (markerEntityList.size() != 1) {
        // More than one row with the same encoded id counts as a database error, and the task ends
        // with DbErrorException.
        throw new DbErrorTracker.DbErrorException(
          "Unable to retrieve stepId from database");
      } else {
        // This local shadows the field and holds the marker's numeric stepId; gt excludes the
        // marker, so marker stepId 7 yields steps 8, 9 and onward.
        Long markerStepId = markerEntityList.get(0).getStepId();
        stepEntityList = session.createCriteria(StepEntity.class)
          .add(Restrictions.gt("stepId", markerStepId))
          .addOrder(Order.asc("stepId")).list();
      }
    } else {
      stepEntityList = session.createCriteria(StepEntity.class)
        .addOrder(Order.asc("stepId")).list();
    }
    StepsUtils.logSteps(stepEntityList);
    // The output keeps the entity order, and each entity contributes exactly one StepRecord.
    List<StepRecord> stepsStatus = new ArrayList<StepRecord>(
      stepEntityList.size());
    for (StepEntity entity : stepEntityList) {
      stepsStatus.add(entity.getStepRecord());
    }
    return stepsStatus;
  }


  @Override
  public List<StepRecord> execute(Session session) {
    return getStepsStatus(session);
  }
}
