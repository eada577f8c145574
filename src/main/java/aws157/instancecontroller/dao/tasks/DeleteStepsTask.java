/*
 * Runs one SQL delete on the StepEntity table and returns the affected row count. The delete
 * removes either every row or only the rows whose encodedStepId is in the given list.
 */
package aws157.instancecontroller.dao.tasks;

import aws157.instancecontroller.util.HibernateConnector.Task;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Deletes the given steps or all steps
 */

public class DeleteStepsTask implements Task<Integer> {

  private List<String> stepIds;
  private boolean deleteAll;

  public DeleteStepsTask(List<String> stepIds) {
    this.stepIds = stepIds;
  }

  public DeleteStepsTask() {
    // Only this constructor sets the flag, so a delete-all task has a null id list and never uses
    // it.
    deleteAll = true;
  }

  @Override
  public Integer execute(Session session) {
    return runDeleteQuery(session);
  }

  private int runDeleteQuery(Session session) {
    Query deleteQuery = null;
    if (deleteAll) {
      deleteQuery = session.createSQLQuery("Delete from StepEntity");
    } else if (stepIds != null && !stepIds.isEmpty()) {
      deleteQuery = session
        .createSQLQuery(
          "Delete from StepEntity where encodedStepId in (:encodedStepIds)")
        .setParameterList("encodedStepIds", stepIds);
    }

    // A null or empty id list builds no query, so 0 is returned without touching the database.
    if (deleteQuery == null) {
      return 0;
    }

    return deleteQuery.executeUpdate();
  }
}
