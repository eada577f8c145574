/*
 * Unchecked exception that carries the start wait period that ran out, so a caller catching it can
 * report how long startup was allowed.
 */
package aws157.instancecontroller.app;

import org.joda.time.Duration;

public class ApplicationsTimeoutException extends RuntimeException {
    private final Duration startWaitPeriod;

    public ApplicationsTimeoutException(String msg, Duration startWaitPeriod) {
        super(msg);

        this.startWaitPeriod = startWaitPeriod;
    }

    public Duration getStartWaitPeriod() {
        return startWaitPeriod;
    }
}
