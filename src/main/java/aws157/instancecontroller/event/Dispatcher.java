package aws157.instancecontroller.event;

/**
 * Handlers are registered per event-type enum class, not per single enum constant.
 */
public interface Dispatcher {

	/**
	 * Get the EventHandler object.
	 *
	 * @return The EventHandler object.
	 */
	EventHandler getEventHandler();

	/**
	 * Register handler for a specific event.
	 *
	 * @param eventType
	 *            The type of event.
	 * @param handler
	 *            The handler object.
	 */
	void register(Class<? extends Enum> eventType, EventHandler handler);

	/**
	 * Get the size of the event queue.
	 */
	int getEventQueueSize();
}
