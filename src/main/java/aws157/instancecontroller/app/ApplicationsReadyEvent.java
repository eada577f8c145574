/*
 * An APPLICATIONS_READY event carrying nothing beyond the name and timestamp.
 */
package aws157.instancecontroller.app;

import aws157.instancecontroller.common.record.ApplicationsEventType;

public class ApplicationsReadyEvent extends ApplicationsEvent {
    public ApplicationsReadyEvent(String name) {
        super(name, ApplicationsEventType.APPLICATIONS_READY);
    }
}
