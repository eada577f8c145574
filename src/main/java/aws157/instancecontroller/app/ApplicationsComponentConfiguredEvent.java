/*
 * A component event whose type is COMPONENT_CONFIGURED and whose state is always CONFIGURED,
 * holding the attempt id it describes.
 */
package aws157.instancecontroller.app;

import aws157.instancecontroller.common.record.ApplicationsEventType;
import aws157.instancecontroller.common.record.ComponentInstanceAttemptId;
import aws157.instancecontroller.common.record.ComponentState;

public class ApplicationsComponentConfiguredEvent extends ApplicationsComponentEvent {
    private final ComponentInstanceAttemptId componentInstanceAttemptId;

    public ApplicationsComponentConfiguredEvent(String name, long version, ComponentInstanceAttemptId componentInstanceAttemptId) {
        super(name, version, ApplicationsEventType.COMPONENT_CONFIGURED);
        this.componentInstanceAttemptId = componentInstanceAttemptId;
    }

    /**
     * Takes an explicit timestamp. fromComponentAttempt uses it to rebuild an event from a stored
     * attempt with that attempt's own time; the other constructor leaves the timestamp to the base
     * event.
     */
    public ApplicationsComponentConfiguredEvent(String name, long version, ComponentInstanceAttemptId componentInstanceAttemptId, long timestamp) {
        super(name, version, ApplicationsEventType.COMPONENT_CONFIGURED, timestamp);
        this.componentInstanceAttemptId = componentInstanceAttemptId;
    }

    @Override
    public ComponentInstanceAttemptId getComponentInstanceAttemptId() {
        return componentInstanceAttemptId;
    }

    /**
     * The state is constant, so getComponentInstanceAttempt on this event always builds a
     * CONFIGURED attempt.
     */
    @Override
    public ComponentState getComponentState() {
        return ComponentState.CONFIGURED;
    }

}
