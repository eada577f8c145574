package aws157.instancecontroller.app;

/**
 * Source of long ids; uniqueness and ordering are up to the implementation.
 */
public interface SequenceIdGenerator {

    /**
     * Returns a sequence id
     */
    long generateId();
}
