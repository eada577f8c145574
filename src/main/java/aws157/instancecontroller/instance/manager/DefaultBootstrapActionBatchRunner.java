/*
 * Runs system bootstrap actions, then script ones, through two runners in that fixed order.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.dao.InstanceControllerDAO;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

/**
 * Runs the system bootstrap actions, then the script bootstrap actions.
 */
public class DefaultBootstrapActionBatchRunner implements BootstrapActionBatchRunner {
  
  private final List<BootstrapActionBatchRunner> runners = Lists.newArrayList();
  
  public DefaultBootstrapActionBatchRunner(Context context, InstanceControllerDAO dao) {
    runners.add(new SystemBootstrapActionBatchRunner(context, dao));
    runners.add(new ScriptBootstrapActionBatchRunner(context, dao));
  }

  @Override
  public void runBootstrapActions() throws IOException, InterruptedException {
    // Stops at the first runner that throws, so script actions do not run after a system action
    // fails.
    for(BootstrapActionBatchRunner runner : runners)
      runner.runBootstrapActions();
  }
}
