/*
 * Base for events about one attempt of a component instance, converting between such events and
 * ComponentInstanceAttempt records. Subclasses supply the attempt id and a fixed state.
 * getComponentInstanceAttempt combines these with the event's version and timestamp, and
 * fromComponentAttempt chooses the subclass from an attempt's state.
 */
package aws157.instancecontroller.app;

import aws157.instancecontroller.common.record.ApplicationsEventType;
import aws157.instancecontroller.common.record.ComponentInstanceAttempt;
import aws157.instancecontroller.common.record.ComponentInstanceAttemptId;
import aws157.instancecontroller.common.record.ComponentState;

public abstract class ApplicationsComponentEvent extends ApplicationsEvent {
    private final long version;

    protected ApplicationsComponentEvent(String name, long version, ApplicationsEventType applicationsEventType) {
        super(name, applicationsEventType);
        this.version = version;
    }

    protected ApplicationsComponentEvent(String name, long version, ApplicationsEventType applicationsEventType, long timestamp) {
        super(name, applicationsEventType, timestamp);
        this.version = version;
    }

    public long getVersion() {
        return this.version;
    }

    public abstract ComponentInstanceAttemptId getComponentInstanceAttemptId();

    public abstract ComponentState getComponentState();

    /**
     * Built anew on each call from the subclass's id and state plus this event's version and
     * timestamp.
     */
    public ComponentInstanceAttempt getComponentInstanceAttempt() {
        return ComponentInstanceAttempt.newInstance(getComponentInstanceAttemptId(), getComponentState(), getVersion(), getTimestamp());
    }

    public static ApplicationsComponentEvent fromComponentAttempt(String applicationsName, ComponentInstanceAttempt attempt) {
        ComponentInstanceAttemptId attemptId = attempt.getComponentInstanceAttemptId();
        // Only CONFIGURED, RECONFIGURED and FAILED have event classes; any other state throws
        // UnsupportedOperationException. The attempt's version and timestamp carry over: a FAILED
        // attempt at version 3 becomes an ApplicationsComponentFailedEvent with version 3 and the
        // attempt's timestamp.
        switch (attempt.getState()) {
            case CONFIGURED:
                return new ApplicationsComponentConfiguredEvent(applicationsName, attempt.getVersion(), attemptId, attempt.getTimestamp());
            case RECONFIGURED:
                return new ApplicationsComponentReconfiguredEvent(applicationsName, attempt.getVersion(), attemptId, attempt.getTimestamp());
            case FAILED:
                return new ApplicationsComponentFailedEvent(applicationsName, attempt.getVersion(), attemptId, attempt.getTimestamp());
            default:
                throw new UnsupportedOperationException("Unable to create ApplicationsComponentEvent for attempt state: " + attempt.getState());
        }
    }

    @Override
    public String toString() {
        // The state shown comes from a freshly built attempt, so it is the subclass's fixed state.
        return String.format("ApplicationsComponentEvent: { type: %s, name: %s, attemptId: %s, state: %s, version: %d, timestamp: %d }",
                getType(), getName(), getComponentInstanceAttemptId().toID(), getComponentInstanceAttempt().getState(), getVersion(), getTimestamp());
    }
}
