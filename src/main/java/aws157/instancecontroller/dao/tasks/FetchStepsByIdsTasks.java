/*
 * Loads the steps whose encoded ids are in the given list, in ascending stepId order; ids with no
 * stored step are simply absent from the result.
 */
package aws157.instancecontroller.dao.tasks;

import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.util.HibernateConnector.Task;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Fetches Steps By encoded ids
 */
public class FetchStepsByIdsTasks implements Task<List<StepEntity>> {

  private List<String> stepIds;

  public FetchStepsByIdsTasks(List<String> stepIds) {
    this.stepIds = stepIds;
  }

  @Override
  public List<StepEntity> execute(Session session) {
    // An empty list returns a new empty list with no query; a null list throws here.
    if (stepIds.isEmpty()) {
      return new ArrayList<StepEntity>();
    }
    return session.createCriteria(StepEntity.class)
      .add(Restrictions.in("encodedStepId", stepIds))
      .addOrder(Order.asc("stepId"))
      .list();
  }
}
