/*
 * Decides whether this instance leads step execution, using the coordinator lock named
 * STEP_RUNNER_LEADER_LOCK. electLeader resets the status to FAIL, briefly takes the lock, and
 * records NEW or RENEW if the state store registers this instance as leader. heartbeatToStateStore
 * is meant to follow a successful election: it takes the lock again, drops leadership if the lock
 * can't be had, and refreshes the runner metadata. The status is read and written from several
 * methods and is guarded by leaderStatusLock.
 */
package aws157.instancecontroller.stepsv2;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.Context;

public class StepExecutorLeaderElector {

  private Context context;
  private StepExecutorLock stepRunnerLeaderLock;
  private StepExecutorStateStoreUpdater stepExecutorStateStoreUpdater;
  private LeaderStatus leaderStatus;
  private Object leaderStatusLock;

  public enum LeaderStatus {
    FAIL, // NOT A LEADER
    NEW, // JUST ELECTED
    RENEW; //RE-ELECTED
  }

  public  StepExecutorLeaderElector(Context context, StepExecutorStateStoreUpdater stepExecutorStateStoreUpdater) {
    this.context = context;
    this.stepRunnerLeaderLock =
        new StepExecutorLock(context, Constants.STEP_RUNNER_LEADER_LOCK);
    this.stepExecutorStateStoreUpdater = stepExecutorStateStoreUpdater;
    this.leaderStatus = LeaderStatus.FAIL;
    this.leaderStatusLock = new Object();
  }

  public Context getContext() {
    return context;
  }

    /**
     * Waits until the coordinator is ready and the lock is held, with no time limit.
     * releaseLeaderLock is the matching release.
     */
    public void acquireLeaderLockBlock() throws Exception {
    this.stepRunnerLeaderLock.acquireLockBlock();
  }

  public void releaseLeaderLock() throws Exception {
    this.stepRunnerLeaderLock.releaseLock();
  }

  /**
   * The lock is held only for this call and released in finally. The old metadata is read before
   * registerLeader so that it still names the previous leader.
   */
  public void electLeader() throws Exception {
    clear();
    boolean lockAcquired = false;
    try {
      lockAcquired = stepRunnerLeaderLock.acquireLockWithTimeout();
      if (lockAcquired) {

        InstanceControllerProtos.StepRunnerMetadata oldStepRunnerMetadata =
            context.getStateStore().getStepRunnerMetadata();
        boolean registeredLeader = stepExecutorStateStoreUpdater.registerLeader();
        if (registeredLeader) {
          synchronized (leaderStatusLock) {
            // RENEW only when the previous metadata named this instance's id; no metadata, or
            // another instance's id, gives NEW.
            if (oldStepRunnerMetadata != null && isThisInstance(oldStepRunnerMetadata.getMasterInstanceId())) {
              leaderStatus = LeaderStatus.RENEW;
            } else {
              leaderStatus =  LeaderStatus.NEW;
            }
          }
        }
      }
    } finally {
      if (lockAcquired) {
        stepRunnerLeaderLock.releaseLock();
      }
    }
  }

  public void heartbeatToStateStore() throws Exception {
    boolean lockAcquired = false;
    try {
      lockAcquired = stepRunnerLeaderLock.acquireLockWithTimeout();
      // Only a lock failure clears the status. When the status is already FAIL, the method throws
      // without changing anything.
      if (!lockAcquired) {
        clear();
        throw new IllegalStateException("Failed to take a reentrant lock on stepstatus, we've lost the lock");
      }
      if (!isLeader()) {
        throw new IllegalStateException("Not leader any more");
      }
      stepExecutorStateStoreUpdater.updateStepRunnerMetadata();
    } finally {
      if (lockAcquired) {
        stepRunnerLeaderLock.releaseLock();
      }
    }
  }


  public void onLeaderLockLost() {
    clear();
  }

  private boolean isThisInstance(String runnerInstanceId) {
    return context.getEc2Metadata().getInstanceId().equals(runnerInstanceId);
  }

  public void clear() {
    synchronized (leaderStatusLock) {
      leaderStatus = LeaderStatus.FAIL;
    }
  }

  public boolean isLeader() {
    synchronized (leaderStatusLock) {
      return leaderStatus != LeaderStatus.FAIL;
    }
  }

  public boolean isNewLeader() {
    synchronized (leaderStatusLock) {
      return leaderStatus == LeaderStatus.NEW;
    }
  }

  public boolean isRenewLeader() {
    synchronized (leaderStatusLock) {
      return leaderStatus == LeaderStatus.RENEW;
    }
  }
}
