package aws157.instancecontroller.event;

/**
 * Interface to handle dispatcher events.
 */
public interface EventHandler<T extends Event> {
    /**
     * T limits which Event subtype this handler receives without casting.
     */
    void handle(T event);
}
