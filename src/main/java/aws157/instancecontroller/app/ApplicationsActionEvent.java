/*
 * Base for action events that attach an instance id and a version to an applications event.
 * Subclasses fix only the event type. toString reports these two fields together with the parent's
 * type, name and timestamp.
 */
package aws157.instancecontroller.app;

import aws157.instancecontroller.common.record.ApplicationsEventType;

public abstract class ApplicationsActionEvent extends ApplicationsEvent {
    private final String instanceId;
    private final long version;

    public ApplicationsActionEvent(String name, ApplicationsEventType type, String instanceId, long version) {
        super(name, type);
        this.instanceId = instanceId;
        this.version = version;
    }

    public String getInstanceId() {
        return this.instanceId;
    }

    public long getVersion() {
        return this.version;
    }

    @Override
    public String toString() {
        return String.format("ApplicationsActionEvent: { type: %s, name: %s, instanceId: %s, version: %d, timestamp: %d }", getType(), getName(), instanceId, version, getTimestamp());
    }
}
