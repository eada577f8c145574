package aws157.instancecontroller.event;

/**
 * The self-referencing bound makes getType return the concrete enum type.
 */
public interface Event<TYPE extends Enum<TYPE>> {

	/**
	 * Get type of the event.
	 */
	TYPE getType();

	/**
	 * Get timestamp of the event in milliseconds since epoch.
	 */
	long getTimestamp();

	/**
	 * Redeclaring toString adds no requirement, because Object already implements it.
	 */
	@Override
    public String toString();
}
