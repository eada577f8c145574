/*
 * Wraps a ReentrantLock as an in-process lock, so one thread may acquire it repeatedly but must
 * release it once per acquire.
 */
package aws157.instancecontroller.coordinator;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class LocalLock implements Lock {

  private final ReentrantLock internalLock;

  public LocalLock() {
    internalLock = new ReentrantLock();
  }

  @Override
  public void acquire() throws Exception {
    internalLock.lock();
  }

  @Override
  public boolean acquire(long time, TimeUnit unit) throws Exception {
    return internalLock.tryLock(time, unit);
  }

  @Override
  public void release() throws Exception {
    // ReentrantLock.unlock throws IllegalMonitorStateException if the calling thread does not hold
    // the lock.
    internalLock.unlock();
  }

  public boolean isLocked() {
    return internalLock.isLocked();
  }
}
