/*
 * Shared timing values, a batch size, and coordination item and lock names used by the step
 * executor, the step runner heartbeats and step garbage collection.
 */
package aws157.instancecontroller.stepsv2;

public class Constants {
  /**
   * Intervals and durations are in milliseconds, so 1000 * 30 is 30 seconds and 1000 * 60 * 15 is
   * 15 minutes.
   */
  public static final long STEPS_EXECUTOR_SLEEP_INTERVAL = 1000 * 30;
  public static final long STEP_HEARTBEAT_EXPIRY_INTERVAL = 1000 * 60 * 15;

  public static final long STEP_RUNNER_HEARTBEAT_INTERVAL = 1000 * 60 * 2;
  public static final long STEP_RUNNER_INITIALIZATION_WAIT_INTERVAL = 1000 * 5;
  public static final long STEP_RUNNER_HEARTBEAT_EXPIRY_INTERVAL = 1000 * 60 * 5;

  public static final long STEPS_GARBAGE_COLLECTION_INTERVAL = 1000 * 60 * 15;
  public static final long STEPS_GARBAGE_COLLECTION_EXEMPTION_DURATION = 1000 * 60 * 60;
  public static final int STEPS_GARBAGE_COLLECTION_BATCH_SIZE = 100;

  // Coordination item names
  public static final String NUM_CONCURRENT_STEPS_KEY = "NumConcurrentSteps";
  public static final String STEPS_RUNNING_STATE = "StepsRunningState";
  public static final String STEP_RUNNER_METADATA = "StepRunnerMetadata";
  public static final String STEP_RUNNER_RW_LOCK = "StepRunnerRWLock";
  public static final String STEP_RUNNER_LEADER_LOCK = "StepRunnerLeaderLock";
  /**
   * Milliseconds; StepExecutorLock.acquireLockWithTimeout waits at most this long for its lock.
   */
  public static final long STEP_RUNNER_LOCK_TIMEOUT = 500;
}
