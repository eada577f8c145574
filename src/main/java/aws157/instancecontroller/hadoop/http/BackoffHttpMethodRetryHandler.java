/*
 * Decides whether commons-httpclient retries a failed request and waits before each retry. A retry
 * is allowed while the execution count has not passed retryCount. The wait is backOffDelayExpBase
 * raised to that count in seconds, capped at ten minutes. The connection is released before
 * sleeping, and an interrupt during the wait stops retrying.
 */
package aws157.instancecontroller.hadoop.http;

import java.io.IOException;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.URIException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retry handler customized into method retry processing. It releases connection
 * for Get request so connection could be reused. The delay between retry
 * increases exponentially.
 */

public class BackoffHttpMethodRetryHandler implements HttpMethodRetryHandler {
    private static final Logger LOG = LoggerFactory.getLogger(BackoffHttpMethodRetryHandler.class);
    private static final int DEFAULT_MAX_BACKOFF_IN_MILLISECONDS = 10 * 60 * 1000;
    private static final int DEFAULT_MAX_RETRY_COUNT = 3;
    private static final int DEFAULT_BACKOFF_DELAY_EXP_BASE = 5;

    private int retryCount;
    private int backOffDelayExpBase;

    public BackoffHttpMethodRetryHandler(
            int retryCount,
            int backOffDelayExpBase) {
        this.retryCount = retryCount;
        this.backOffDelayExpBase = backOffDelayExpBase;
    }


    public static BackoffHttpMethodRetryHandler createDefaultBackoffHttpMethodRetryHandler() {
        return new BackoffHttpMethodRetryHandler(DEFAULT_MAX_RETRY_COUNT, DEFAULT_BACKOFF_DELAY_EXP_BASE);
    }

    @Override
    public boolean retryMethod(HttpMethod method, IOException exception, int executionCount) {
        boolean shouldRetry = true;

        // executionCount starts at 1. With the default retryCount of 3, failures on attempts 1 to
        // 3 are retried and a fourth failure is final.
        if (executionCount > retryCount) {
            shouldRetry = false;
        }

        //Retry as long as retryCount has not been exceeded.
        if (shouldRetry) {
            // Frees the connection back to the pool for the duration of the wait instead of
            // holding it while sleeping.
            method.releaseConnection();
            // With base 5: attempt 1 waits 5 s, attempt 2 waits 25 s, attempt 3 waits 125 s.
            // Attempt 4 would compute 625 s and be capped to 600 s by the next line.
            long delay = (long) (Math.pow(backOffDelayExpBase, executionCount) * 1000);
            delay = Math.min(delay, DEFAULT_MAX_BACKOFF_IN_MILLISECONDS);
            try {
                LOG.warn("Delay for {} seconds before attempting retry {} for {} times.",
                        delay / 1000, method.getURI(), executionCount);
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                LOG.warn("Interrupted when delaying http request.", e);
                // Restores the interrupt flag so callers can still see it, and returns false so no
                // retry follows the interrupted wait.
                Thread.currentThread().interrupt();
                shouldRetry = false;
            } catch (URIException e) {
                LOG.warn("Catch URIException. ", e);
            }
        }
        return shouldRetry;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getBackOffDelayExpBase() {
        return backOffDelayExpBase;
    }

    public void setBackOffDelayExpBase(int backOffDelayExpBase) {
        this.backOffDelayExpBase = backOffDelayExpBase;
    }
}
