/*
 * Decides from a failed call's exception, counters and idempotency whether to fail, retry or fail
 * over.
 */
package aws157.instancecontroller.proxy;

public interface RetryPolicy {
    public enum RetryDecision {
        FAIL,
        RETRY,
        FAILOVER_AND_RETRY
    }

    RetryDecision shouldRetry(Exception e, int retries, int failovers, boolean isIdempotentOrAtMostOnce) throws Exception;
}
