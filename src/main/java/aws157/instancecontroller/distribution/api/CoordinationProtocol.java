/*
 * Declares storage operations that nodes share for coordination: named locks, named strings, named
 * counters, per-component running-instance counts and one sequence id.
 */
package aws157.instancecontroller.distribution.api;

/**
 * This represents the interface for setting up coordination storage
 * between nodes.
 */
public interface CoordinationProtocol {
    /**
     * Returns a lock id; releaseLock needs both this id and the same lock name.
     */
    String acquireLock(String lockName) throws Exception;

    void releaseLock(String lockName, String lockId) throws Exception;

    void saveData(String dataName,
                  String data) throws Exception;

    String getData(String dataName) throws Exception;

    long increaseCount(String countName) throws Exception;

    long decreaseCount(String countName) throws Exception;

    long getCount(String countName) throws Exception;

    int getComponentRunningInstanceCount(String componentName) throws Exception;

    long getSequenceId() throws Exception;

    long increaseAndGetSequenceId() throws Exception;
}
