/*
 * Base applications event: an AbstractEvent typed by ApplicationsEventType, plus a name. One
 * constructor takes an explicit timestamp, which component events use when rebuilt from stored
 * attempts; the other leaves the timestamp to AbstractEvent.
 */
package aws157.instancecontroller.app;

import aws157.instancecontroller.common.record.ApplicationsEventType;
import aws157.instancecontroller.event.AbstractEvent;

public class ApplicationsEvent extends AbstractEvent<ApplicationsEventType> {
    private final String name;
    
    public ApplicationsEvent(String name, ApplicationsEventType applicationsEventType,
            long timestamp) {
        super(applicationsEventType, timestamp);
        this.name = name;
    }

    public ApplicationsEvent(String name, ApplicationsEventType applicationsEventType) {
        super(applicationsEventType);
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return String.format("ApplicationsEvent: { type: %s, name: %s, timestamp: %d }", getType(), getName(), getTimestamp());
    }

}
