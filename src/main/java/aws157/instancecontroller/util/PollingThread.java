package aws157.instancecontroller.util;

import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides an abstraction for any thread that waits for an `interval` then goes and does something.
 * 
 * On success, the polling thread will always wait for a constant interval of `successSleepTime`.
 * If an error occurs, an interval will be chosen from a uniform random distribution from 0 to maxFailSleepTime.
 * 
 * For the first failure attempt, the sleep time will be from 0 to `initialFailSleepTime`. For each consecutive
 * failure, that interval is doubled, until hitting `maxFailSleepTime`. After that point, the maximum sleep time
 * will stay constant.
 * 
 * You should implement doWork() with the pause-and-shutdown behavior you desire
 * 
 */
public abstract class PollingThread implements Stoppable {

  private static Log log = LogFactory.getLog(PollingThread.class);

  private final long successSleepTime;
  private final long initialFailSleepTime;
  private final long maxFailSleepTime;
  private final Random random = new Random();

  protected volatile boolean shutdown = false;

  /**
   * Guarded by lock. runImmediately sets it, and the polling thread clears it after its wait.
   */
  boolean immediateTry = false;
  final Lock lock = new ReentrantLock();
  Condition immediateTryCondition = lock.newCondition();

  public final static long MILLS_1_MINUTE = 60 * 1000;
  public final static long MILLS_5_SECONDS = 5 * 1000;
  public final static long MILLS_5_MINUTES = 5 * 60 * 1000;

  private final Thread thread;

  /**
   * Attempt to do work. Will be repeatedly called by the thread until {@link #stop(boolean)} is called.
   * 
   * This is not called directly by the stop method so that the thread can be shut down cleanly.
   * 
   * Will be re-called after the wait time specified in the constructor or super constructor (see {@link PollingThread} for details).
   * 
   * If an Exception is thrown, we assume that the work failed and will retry after a wait time.
   * However, the thread does not die and will eventually attempt to do work again, depending on the wait times.
   * 
   * It is recommended to respect the wait time before checking for shutdowns, but it is not mandatory.
   */
  protected abstract void doWork() throws Exception;

  /**
   * Override this if you need your thread setup or cleaned up for handling some out of the ordinary things.
   * 
   * It is recommended to make your Thread class an anon class in this method,
   * so that its instance variables are statically shared.
   *
   * @return A thread that calls doWork() periodically
   */
  Thread createThread(String name) {
    // This runs from the PollingThread constructor, before any subclass fields are initialised. An
    // override must not depend on subclass state.
    return new Thread(name) {
      @Override
      public void run() {
        log.info("Thread starting");
        int failCount = 0;
        while (!shutdown) {
          // Starts at the success interval on every pass, and is replaced by a backoff value only
          // when doWork fails.
          long currentSleepTime = successSleepTime;
          try {
            doWork();
            // If the doWork succeeded, then reset the failure count
            failCount = 0;
          } catch (Exception e) {
            // An interrupt raised inside doWork ends the thread, even if shutdown was never set.
            if (ExceptionUtils.isOf(e, InterruptedException.class)) {
              log.info("InterruptedException received", e);
              break;
            }
            log.warn("Exception in polling thread", e);
            currentSleepTime =
                getCurrentSleepTime(initialFailSleepTime, maxFailSleepTime, failCount);
            failCount++;
          }

          // Compute the remaining sleep time in loop to avoid spurious wake ups from await()
          long endTime = System.currentTimeMillis() + currentSleepTime;
          lock.lock();
          try {
            long thisSleep = endTime - System.currentTimeMillis();
            // The wait ends at the deadline, when shutdown is set, or on a runImmediately signal.
            // stop does not signal the condition; it ends the wait by interrupting.
            while (thisSleep > 0 && !shutdown && !immediateTry) {
              log.info("Sleeping for '" + currentSleepTime + "'");
              immediateTryCondition.await(thisSleep, TimeUnit.MILLISECONDS);
              thisSleep = endTime - System.currentTimeMillis();
            }
            // Clearing the flag makes one runImmediately call cause one early run. If it was set
            // while doWork was running, the next wait is skipped entirely.
            if (immediateTry) {
              immediateTry = false;
            }
          } catch (InterruptedException e) {
            log.info("InterruptedException received");
            // The outer loop re-checks shutdown
          } finally {
            lock.unlock();
          }
        }
        log.info("Thread shut down");
      }
    };
  }

  /**
   * Get the sleep time that we should do after the current fail count.
   * 
   * Fail count is expected to be monotonically increasing from 0 for which it is expected to return a number
   * between 0 and `initialTime`. For each failCount after that, the upper bound doubles, and the returned number
   * is randomly distributed between 0 (inclusive) and that bound, capped at maxTime (exclusive).
   * 
   * @param initialTime The initial max sleep time
   * @param maxTime The longest sleep time bound
   * @param failCount The number of times that we have failed thus far.
   * @return A sleep time following the guidelines explained above
   */
  protected long getCurrentSleepTime(long initialTime, long maxTime, int failCount) {
    // A non-positive maximum falls back to five minutes.
    if (maxTime <= 0) maxTime = MILLS_5_MINUTES;
    long sleep = initialTime;
    if (failCount > 0) {
      for (int i = 0; i < failCount; i++) {
        // The bound doubles once per failure and is capped at maxTime. With initial 1000 and max
        // 8000: failCount 2 gives 4000, and failCount 3 gives 8000.
        sleep *= 2;
        if (sleep >= maxTime) {
          sleep = maxTime;
          break;
        }
      }
    }
    sleep = Math.min(sleep, maxTime);
    // nextLong() % sleep lies in (-sleep, sleep), and adding sleep to negatives maps the result
    // into [0, sleep). The bound must be positive, because % by zero throws ArithmeticException.
    long val = random.nextLong() % sleep;
    if (val < 0) val += sleep;
    return val;
  }

  /**
   * Construct a Polling Thread
   * @param name - The desired name for the thread that will be constructed
   * @param successSleepTimeMs - After a successful doWork method call, consistently wait for this many milliseconds until the next doWork call
   * @param initialFailSleepTimeMs - After a failed doWork method call, wait somewhere for this max number of milliseconds until the next doWork call.
   * @param maxFailSleepTimeMs - After repeated failed doWork calls, wait somewhere up to this max number of milliseconds until the next doWork call.
   */
  public PollingThread(String name, long successSleepTimeMs, long initialFailSleepTimeMs,
      long maxFailSleepTimeMs) {
    successSleepTime = successSleepTimeMs;
    initialFailSleepTime = initialFailSleepTimeMs;
    maxFailSleepTime = maxFailSleepTimeMs;
    // The thread is only created here; nothing runs until start().
    thread = createThread(name);
  }

  /**
   * Signal to this thread that we want it to try doWork immediately,
   * interrupting the normal sleep & retry logic that it normally follows
   * (unless the thread is not currently sleeping).
   */
  public void runImmediately() {
    // Use a lock to update the immediateTry to prevent this interrupt interfering with
    // ongoing doWork
    lock.lock();
    try {
      immediateTry = true;
      immediateTryCondition.signalAll();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Start running doWork on a separate thread.
   */
  public void start() {
    thread.start();
  }


  @Override
  public void stop(boolean join) throws InterruptedException {
    // shutdown is set before the interrupt, so the thread sees it once the interrupt wakes it.
    shutdown = true;
    thread.interrupt();
    if (join) thread.join();
  }
}
