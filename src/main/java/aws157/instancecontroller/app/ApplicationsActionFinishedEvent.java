/*
 * Fixes the event type to ACTION_FINISHED; the name, instance id and version come through the base
 * class.
 */
package aws157.instancecontroller.app;

import aws157.instancecontroller.common.record.ApplicationsEventType;

public class ApplicationsActionFinishedEvent extends ApplicationsActionEvent {
    public ApplicationsActionFinishedEvent(String name, String instanceId, long version) {
        super(name, ApplicationsEventType.ACTION_FINISHED, instanceId, version);
    }
}
