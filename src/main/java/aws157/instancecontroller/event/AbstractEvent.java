package aws157.instancecontroller.event;

/**
 * Base of the project's events: a type and the time the event was made.
 */
public abstract class AbstractEvent<TYPE extends Enum<TYPE>> implements Event<TYPE> {

    private final TYPE type;
    private final long timestamp;

    /**
     * The timestamp is the current time in milliseconds since epoch.
     */
    public AbstractEvent(TYPE type) {
        this(type, System.currentTimeMillis());
    }

    public AbstractEvent(TYPE type, long timestamp) {
        this.type = type;
        this.timestamp = timestamp;
    }

    @Override
    public TYPE getType() {
        return type;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "EventType: " + getType();
    }
}
