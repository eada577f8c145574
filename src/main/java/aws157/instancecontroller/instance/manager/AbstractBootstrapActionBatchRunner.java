/*
 * Runs a list of actions in order and resumes from a completed-action count that the subclass
 * stores and loads. Each action gets its 1-based position as its id. The count is advanced after
 * each action finishes. If an action throws, the count equals the number already done, so the next
 * call starts again at the failed action.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.util.S3Wrapper;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;

public abstract class AbstractBootstrapActionBatchRunner<T> implements BootstrapActionBatchRunner {

  protected final List<T> actions;
  protected final Context context;
  protected final InstanceControllerDAO dao;
  protected final S3Wrapper s3;
  protected final String actionTypeName;

  protected AbstractBootstrapActionBatchRunner(Context context, List<T> actions,
      String actionTypeName, InstanceControllerDAO dao) {
    this.actions = actions;
    this.context = context;
    this.dao = dao;
    // The S3 wrapper is created in the constructor, even when there are no actions.
    this.s3 = S3Wrapper.createInstance(context, true);
    this.actionTypeName = actionTypeName;
  }

  protected abstract void runAction(T action, String actionId) throws IOException, InterruptedException;

  protected abstract int getCompletedActionsCount();

  protected abstract void setCompletedActionsCount(int count);

  protected abstract Logger getLogger();

  @Override
  public void runBootstrapActions() throws IOException, InterruptedException {
    // Only null skips with a log; an empty list runs the loop zero times.
    if (actions == null) {
      getLogger().info("Cluster has no bootstrap actions of type {} to run.", actionTypeName);
      return;
    }

    // resume after the actions already recorded as completed
    int completedCount = getCompletedActionsCount();

    getLogger().info("Completed {} bootstrap action(s) of type {}, running {} ...",
        new Object[] { completedCount, actionTypeName, actions.size() - completedCount });

    // Writes the loaded count back before the loop, even when no action then runs.
    setCompletedActionsCount(completedCount);
    for (int i = completedCount; i < actions.size(); i++) {
      T action = actions.get(i);
      // Index 0 gets id "1", index 4 gets "5".
      String id = Integer.toString(i + 1);
      runAction(action, id);
      // Set only after runAction returns normally; an exception leaves the stored count before
      // this action.
      setCompletedActionsCount(i + 1);
    }
  }
}
