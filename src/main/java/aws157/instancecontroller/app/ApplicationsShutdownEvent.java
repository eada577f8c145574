/*
 * Marks the named applications for shutdown as an ApplicationsEvent of type SHUTDOWN, carrying no
 * other data.
 */
package aws157.instancecontroller.app;

import aws157.instancecontroller.common.record.ApplicationsEventType;

public class ApplicationsShutdownEvent extends ApplicationsEvent {

    public ApplicationsShutdownEvent(String applicationName) {

        super(applicationName, ApplicationsEventType.SHUTDOWN);
    }

}
