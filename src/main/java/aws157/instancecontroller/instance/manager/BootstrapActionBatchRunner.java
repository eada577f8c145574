package aws157.instancecontroller.instance.manager;

import java.io.IOException;

/**
 * Runs a batch of bootstrap actions.
 */
public interface BootstrapActionBatchRunner {

  /**
   * IOException and InterruptedException propagate to the caller. A failed action stops the batch.
   */
  void runBootstrapActions() throws IOException, InterruptedException;

}
