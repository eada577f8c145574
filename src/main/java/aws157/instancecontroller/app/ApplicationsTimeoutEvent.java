/*
 * Reports that the named applications hit the APPLICATIONS_TIMEOUT condition, carrying the start
 * wait period that was exceeded so consumers can report how long was allowed.
 */
package aws157.instancecontroller.app;

import aws157.instancecontroller.common.record.ApplicationsEventType;

import org.joda.time.Duration;

public class ApplicationsTimeoutEvent extends ApplicationsEvent {

    private Duration startWaitPeriod;

    public ApplicationsTimeoutEvent(String applicationName, Duration startWaitPeriod) {

        super(applicationName, ApplicationsEventType.APPLICATIONS_TIMEOUT);
        this.startWaitPeriod = startWaitPeriod;
    }

    public Duration getStartWaitPeriod() {
        return startWaitPeriod;
    }
}
