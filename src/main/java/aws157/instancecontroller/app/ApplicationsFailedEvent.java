/*
 * An APPLICATIONS_FAILED event carrying a free-text failure reason with the name. The reason is
 * set in the constructor and only read afterwards.
 */
package aws157.instancecontroller.app;

import aws157.instancecontroller.common.record.ApplicationsEventType;

public class ApplicationsFailedEvent extends ApplicationsEvent {
    private String failureReason;

    public ApplicationsFailedEvent(String name, String failureReason) {
        super(name, ApplicationsEventType.APPLICATIONS_FAILED);
        this.failureReason = failureReason;
    }

    public String getFailureReason() {
        return failureReason;
    }

}
