/*
 * Fixes the event type to ACTION_STARTED; the name, instance id and version come through the base
 * class.
 */
package aws157.instancecontroller.app;

import aws157.instancecontroller.common.record.ApplicationsEventType;

public class ApplicationsActionStartedEvent extends ApplicationsActionEvent {
    public ApplicationsActionStartedEvent(String name, String instanceId, long version) {
        super(name, ApplicationsEventType.ACTION_STARTED, instanceId, version);
    }
}
