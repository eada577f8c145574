package aws157.instancecontroller.coordinator;

import java.util.concurrent.TimeUnit;

/**
 * Convenience interface for generic lock interfaces
 */
public interface Lock {

  /**
   * Acquire lock for task. Will wait until lock is acquired.
   *
   * @throws Exception
   */
  void acquire() throws Exception;

  /**
   * Attempt to acquire lock for task, try for given timeout
   *
   * @param time amount of time to wait
   * @param unit time unit for time
   * @return true if the lock was acquired false if not
   * @throws Exception
   */
  boolean acquire(long time, TimeUnit unit) throws Exception;

  /**
   * Release lock
   *
   * @throws Exception
   */
  void release() throws Exception;
}
