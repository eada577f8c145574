package aws157.instancecontroller.util;

import java.util.Random;
import java.util.concurrent.Callable;

import org.joda.time.Duration;

/**
 * A simple class to run a Callable c and retry with exponentially increasing backoff if it generates a
 * exception for some specified number of times.
 *
 */
public class Retryer {

  /**
   * Returning null means retry. A non-null result is thrown immediately with no further attempts.
   * failCount is the zero-based index of the failed attempt.
   */
  public interface ExceptionHandler {
    public Exception handleException(Exception e, int failCount);
  }

  private final Random random;

  private final Duration initialDelay;
  private final int maxRetries;
  private final Duration maxDelay;

  /**
   * Creates a new Retryer with the given initial delay and maximum number of retries.
   * @param initialDelay Delay (exclusive) for the first retry
   * @param maxRetries Maximum number of retries.
   */
  public Retryer(Duration initialDelay, int maxRetries) {
    // A null maxDelay leaves the backoff uncapped.
    this(initialDelay, maxRetries, null);
  }

  /**
   * Creates a new Retryer with the given initial delay and maximum number of retries.
   * @param initialDelay Delay (exclusive) for the first retry
   * @param maxRetries Maximum number of retries.
   */
  public Retryer(Duration initialDelay, int maxRetries, Duration maxDelay) {
    // Seeding from the clock means two Retryers built in the same millisecond produce the same
    // delay sequence.
    this(initialDelay, maxRetries, maxDelay, new Random(System.currentTimeMillis()));
  }

  Retryer(Duration initialDelay, int maxRetries, Duration maxDelay, Random random) {
    this.initialDelay = initialDelay;
    this.maxRetries = maxRetries;
    this.maxDelay = maxDelay;
    this.random = random;
  }

  /**
   * Returns a new ExceptionHandler that retries on all exceptions.
   * @return an ExceptionHandler that retries on all exceptions.
   */
  static public ExceptionHandler retryAllExceptionHandler() {
    return new ExceptionHandler() {
      @Override
      public Exception handleException(Exception e, int failCount) {
        return null;
      }
    };
  }

  /**
   * Called at the beginning of {@link #runWithRetry(Callable, ExceptionHandler)}.
   * Intended for setup and initialization.
   * By default, this does nothing. You can override this in a sub-class.
   */
  protected void setUp() {
    // Overridable.
  }

  /**
   * Called by runWithRetry when a new attempt is about to be made.
   * By default, this does nothing. You can override this in a sub-class.
   */
  protected void onAttempt() {
    // Overridable.
  }

  /**
   * Called by runWithRetry when an attempt is successful.
   * By default, this does nothing. You can override this in a sub-class.
   */
  protected void onSuccess() {
    // Overridable.
  }

  /**
   * Called by runWithRetry when an attempt has failed.
   * By default, this does nothing. You can override this in a sub-class.
   */
  protected void onFailure() {
    // Overridable.
  }

  /**
   * Called at the end of {@link #runWithRetry(Callable, ExceptionHandler)}, the same number of times as setUp even
   * if an exception is thrown. Intended for tearing down and cleaning up.
   * By default, this does nothing. You can override this in a sub-class.
   */
  protected void tearDown() {
    // Overridable.
  }

  /**
   * Runs a callable with retry
   * @param c - callable, note that this is executed on current thread
   * @param exceptionHandler - exception handler to decide what exceptions can be retried
   * @throws Exception
   * Throws an exception unless the call successfully completes in maxRetries attempts
   */
  public <T> T runWithRetry(Callable<T> c, ExceptionHandler exceptionHandler) throws Exception {
    setUp();
    try {
      for (int i = 0;; i++) {
        try {
          onAttempt();
          T ret = c.call();
          onSuccess();
          return ret;
        } catch (Exception e) {
          Exception resultantException = exceptionHandler.handleException(e, i);
          if (resultantException == null) {
            onFailure();
            // With maxRetries 5, attempts run at i = 0..4, and the fifth failure rethrows the
            // original exception. With maxRetries of 1 or less, there is a single attempt.
            if (i + 1 >= maxRetries) {
              throw e;
            } else {
              // The bound doubles per attempt: with 1000 ms it is 1000, 2000, 4000, then 8000. The
              // actual sleep is uniform in [0, bound). nextInt needs a bound of at least 1 ms that
              // also fits in an int.
              long sleep = initialDelay.getMillis() * (long) Math.pow(2, i);
              if (maxDelay != null) {
                sleep = Math.min(sleep, maxDelay.getMillis());
              }
              sleep((int) random.nextInt((int) sleep));
            }
          } else {
            // Mark Success. This is OK - at least code isn't retrying
            onSuccess();
            throw resultantException;
          }
        }
      }
    } finally {
      // Runs exactly once per runWithRetry call, on success, on rethrow or on a handler-rejected
      // exception.
      tearDown();
    }
  }

  /**
   * Sleeps for ms milliseconds. Overridable to allow tests to override this behavior and not actually sleep.
   */
  protected void sleep(long ms) throws InterruptedException {
    Thread.sleep((int) ms);
  }

}
