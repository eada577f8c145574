/*
 * Wraps one named coordinator lock, which is created lazily on the first acquire once both the
 * state store and the coordinator report ready. acquireLockWithTimeout returns false immediately
 * when they aren't ready, and otherwise waits up to STEP_RUNNER_LOCK_TIMEOUT milliseconds.
 * acquireLockBlock polls readiness and then waits for the lock without limit.
 */
package aws157.instancecontroller.stepsv2;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.coordinator.Coordinator;
import aws157.instancecontroller.coordinator.Lock;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepExecutorLock {

  private static final Logger logger = LoggerFactory.getLogger(StepExecutorLock.class);
  private static final int COORDINATOR_READINESS_CHECK_INTERVAL_MS = 5000;
  private static final int COORDINATOR_READINESS_WARN_FREQUENCY = 12;

  private Lock stepRunnerLock;
  private Context context;
  private String lockName;

  StepExecutorLock(Context context, String lockName) {
    this.context = context;
    this.lockName = lockName;
  }

  public boolean acquireLockWithTimeout() throws Exception {
    if (!isCoordinatorReady()) {
      logger.warn("StateStore not ready yet. Returning");
      return false;
    }

    if (this.stepRunnerLock == null) {
      this.stepRunnerLock = this.context.getCoordinator().createLock(lockName);
    }

    return this.stepRunnerLock.acquire(Constants.STEP_RUNNER_LOCK_TIMEOUT, TimeUnit.MILLISECONDS);
  }

  public void acquireLockBlock() throws Exception {
    int attempts = 0;
    while (!isCoordinatorReady()) {
      Thread.sleep(COORDINATOR_READINESS_CHECK_INTERVAL_MS);
      // With 5000 ms checks, every 12th check logs, which is about once a minute.
      if ((++attempts % COORDINATOR_READINESS_WARN_FREQUENCY) == 0) {
        logger.warn("StateStore not ready yet. Returning");
      }
    }

    if (this.stepRunnerLock == null) {
      this.stepRunnerLock = this.context.getCoordinator().createLock(lockName);
    }

    this.stepRunnerLock.acquire();
  }

  public void releaseLock() {
    // Does nothing if no lock was ever created. Release errors are logged only at debug level and
    // are not rethrown.
    if (this.stepRunnerLock != null) {
      try {
        this.stepRunnerLock.release();
      } catch (Exception ex) {
        logger.debug("Failed to release steprunner lock", ex);
      }
    }
  }

  private boolean isCoordinatorReady() {
    // An unready state store returns false without logging, unlike an unready coordinator.
    if (!context.getStateStore().isReady()) {
      return false;
    }
    Coordinator coord = context.getCoordinator();
    if (!coord.isReady()) {
      logger.warn("Coordinator not ready yet. Returning");
      return false;
    }
    return true;
  }

}
