/*
 * A component event whose type is COMPONENT_FAILED and whose state is always FAILED, holding the
 * id of the failed attempt.
 */
package aws157.instancecontroller.app;

import aws157.instancecontroller.common.record.ApplicationsEventType;
import aws157.instancecontroller.common.record.ComponentInstanceAttemptId;
import aws157.instancecontroller.common.record.ComponentState;

public class ApplicationsComponentFailedEvent extends ApplicationsComponentEvent {
    private final ComponentInstanceAttemptId componentInstanceAttemptId;

    public ApplicationsComponentFailedEvent(String name, long version, ComponentInstanceAttemptId componentInstanceAttemptId) {
        super(name, version, ApplicationsEventType.COMPONENT_FAILED);
        this.componentInstanceAttemptId = componentInstanceAttemptId;
    }

    /**
     * Takes an explicit timestamp, which fromComponentAttempt uses to keep a stored attempt's
     * time. The other constructor leaves the timestamp to the base event.
     */
    public ApplicationsComponentFailedEvent(String name, long version, ComponentInstanceAttemptId componentInstanceAttemptId, long timestamp) {
        super(name, version, ApplicationsEventType.COMPONENT_FAILED, timestamp);
        this.componentInstanceAttemptId = componentInstanceAttemptId;
    }

    @Override
    public ComponentInstanceAttemptId getComponentInstanceAttemptId() {
        return componentInstanceAttemptId;
    }

    /**
     * The state is constant, so the attempt this event builds is always FAILED.
     */
    @Override
    public ComponentState getComponentState() {
        return ComponentState.FAILED;
    }
}
