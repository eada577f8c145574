/*
 * Chooses at most one step for an executor and claims it by writing the executor id and the
 * current time as heartbeat into its StepRecord. Candidates are tried in a fixed order. First
 * comes a step this executor already holds in SCHEDULED, STARTING or RUNNING state. Next comes
 * such a step held by another executor whose heartbeat has expired. Last comes a PENDING step.
 * Within each group the lowest stepId wins. A null result means no step was available.
 */
package aws157.instancecontroller.dao.tasks;

import aws157.instancecontroller.InstanceControllerProtos.StepRecord;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord.StepState;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.util.HibernateConnector.Task;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * Assigns the next step to the given executor
 */

public class TakeStepsTask implements Task<StepEntity> {

  private int executorId;

  public TakeStepsTask(int executorId) {
    this.executorId = executorId;
  }

  /**
   * Both the self and other-executor searches use this, so they treat the same three states as
   * held.
   */
  private Criterion createCriteriaForAssignedSteps() {
    Criterion underProcessingSteps = Restrictions.or(
      Restrictions.eq("encodedStepRecordState",
        StepState.STARTING), Restrictions.eq("encodedStepRecordState",
      StepState.RUNNING));
    return Restrictions.or(Restrictions.eq("encodedStepRecordState",
      StepState.SCHEDULED), underProcessingSteps);
  }

  @SuppressWarnings("unchecked")
  List<StepEntity> findAssignedSteps(Session session,
                                     int execId, int limit) {
    // This search runs first, so an executor gets back the step it already holds instead of taking
    // a second one.
    Criterion searchAssignedStepsForThisWorker = Restrictions.and(
      Restrictions.eq("executorId", execId),
      createCriteriaForAssignedSteps());
    @SuppressWarnings("unchecked")
    List<StepEntity> stepEntities = session.createCriteria(
      StepEntity.class).add(searchAssignedStepsForThisWorker)
      .addOrder(org.hibernate.criterion.Order.asc("stepId"))
      .setFirstResult(0).setMaxResults(limit).list();
    return stepEntities;
  }

  @SuppressWarnings("unchecked")
  List<StepEntity> findOthersAssignedStepsThatHaveExpired(Session session,
                                                          int execId, int limit) {
    // Only steps owned by some other executor qualify; rows with no executor are excluded.
    Criterion searchStepsForOtherWorkers = Restrictions.and(Restrictions.ne
        ("executorId", execId),
      Restrictions.isNotNull("executorId"));
    /**
     * this SQL criteria for steps that are still allocated to some other
     * worker
     */
    Criterion searchAssignedStepsForOtherWorkers = Restrictions.and(
      searchStepsForOtherWorkers,
      createCriteriaForAssignedSteps());
    /**
     * Starting,Scheduled or running steps for other workers that have
     * not been updated heartbeat time
     */
    Criterion searchExpiredByHeartbeatTime =
      Restrictions.and(
        Restrictions.isNotNull("heartbeatInstant"),
        Restrictions.lt("heartbeatInstant",
          // 15 minutes without heartbeat
          System.currentTimeMillis() -
            900000L));
    // A null heartbeatInstant is never reclaimed, however old the step is. The cutoff is taken
    // once, when the criterion is built.
    return session.createCriteria(StepEntity.class)
      .add(Restrictions.and(searchAssignedStepsForOtherWorkers,
        searchExpiredByHeartbeatTime))
      .addOrder(org.hibernate.criterion.Order.asc("stepId"))
      .setFirstResult(0).setMaxResults(limit).list();
  }

  /**
   * No owner is checked for pending steps, so the lowest stepId is handed out first.
   */
  @SuppressWarnings("unchecked")
  List<StepEntity> findPendingSteps(Session session, int limit) {
    /**
     * this SQL criteria for pending steps
     */
    Criterion pendingStepsCriteria = Restrictions.eq("encodedStepRecordState",
      StepState.PENDING);
    @SuppressWarnings("unchecked")
    List<StepEntity> stepEntities = session.createCriteria(
      StepEntity.class).add(pendingStepsCriteria)
      .addOrder(org.hibernate.criterion.Order.asc("stepId"))
      .setFirstResult(0).setMaxResults(limit).list();
    return stepEntities;
  }

  private void updateOwnerShip(Session session, StepEntity stepEntity) {
    // The protobuf message is immutable, so it is rebuilt. Only PENDING moves to SCHEDULED; a
    // reclaimed STARTING or RUNNING step keeps its state.
    StepRecord.Builder stepRecord = StepRecord
      .newBuilder(stepEntity.getStepRecord());
    if (stepRecord.getState() == StepState.PENDING) {
      stepRecord.setState(StepState.SCHEDULED);
    }
    stepRecord.setExecutorId(executorId);
    // A fresh heartbeat restarts the 15-minute window, so the step does not look expired to other
    // executors right after it is claimed.
    stepRecord.setHeartbeatInstant(System.currentTimeMillis());
    stepEntity.setStepRecord(stepRecord.build());
    session.update(stepEntity);
  }

  StepEntity takeNextStep(Session session) {
    StepEntity stepEntity = null;

    // Each search asks for one row, and a later search runs only when the earlier ones found
    // nothing.
    List<StepEntity> selfAssignedSteps = findAssignedSteps(session,
      executorId, 1);
    if (!selfAssignedSteps.isEmpty()) {
      stepEntity = selfAssignedSteps.get(0);
    } else {
      List<StepEntity> othersAssignedStepsButExpired =
        findOthersAssignedStepsThatHaveExpired(
          session, executorId, 1);
      if (!othersAssignedStepsButExpired.isEmpty()) {
        stepEntity = othersAssignedStepsButExpired.get(0);
      } else {
        List<StepEntity> pendingSteps = findPendingSteps(session,
          1);
        if (!pendingSteps.isEmpty()) {
          stepEntity = pendingSteps.get(0);
        }
      }
    }
    // Self-held steps go through this too, so their heartbeat and executor id are refreshed on
    // every call.
    if (stepEntity != null) {
      updateOwnerShip(session, stepEntity);
    }

    return stepEntity;
  }

  @Override
  public StepEntity execute(Session session) {
    return takeNextStep(session);
  }
}
