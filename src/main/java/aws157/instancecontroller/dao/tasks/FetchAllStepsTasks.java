/*
 * Lists steps in ascending stepId order. The list can be filtered to one state or cut to a page by
 * offset and limit, and the constructor chosen decides which of these applies.
 */
package aws157.instancecontroller.dao.tasks;

import aws157.instancecontroller.InstanceControllerProtos.StepRecord;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.util.HibernateConnector.Task;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Fetches All Steps
 */
public class FetchAllStepsTasks implements Task<List<StepEntity>> {
  
  private StepRecord.StepState stepState;
  /**
   * -1 means unset; the state constructor leaves both unset and the paging constructor leaves the
   * state null, so filtering and paging never combine.
   */
  private int offset = -1;
  private int limit = -1;

  public FetchAllStepsTasks() {
  }

  public FetchAllStepsTasks(StepRecord.StepState stepState) {
    this.stepState = stepState;
  }
  
  public FetchAllStepsTasks(int offset, int limit) {
    this.offset = offset;
    this.limit = limit;
}

  @Override
  public List<StepEntity> execute(Session session) {
    Criteria searchCriteria  = session.createCriteria(StepEntity.class);

    if (stepState != null) {
      searchCriteria = searchCriteria.add(
        Restrictions.eq("encodedStepRecordState", stepState));
    }

    searchCriteria = searchCriteria.addOrder(Order.asc("stepId"));
    // Paging applies only when both values were given; after ordering, offset 10 and limit 5
    // return the 11th through 15th steps by stepId.
    if (offset != -1 && limit != -1) {
      searchCriteria = searchCriteria.setFirstResult(offset).setMaxResults(limit);
    }
    return searchCriteria.list();
  }
}
