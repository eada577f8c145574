/*
 * Defines the contract for a node's stored coordination state: a sequence id, named counters,
 * generic string and byte values, serialized application and step records, the leader, signed
 * policies, cluster configuration, and per-key change watchers. A caller writes a value with a
 * save or set method and reads it back with the matching getter, which in LocalStateStore returns
 * null, 0 or false when nothing has been stored.
 */
package aws157.instancecontroller.statestore;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.app.ApplicationsEvent;
import aws157.instancecontroller.common.record.ApplicationsAction;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.ApplicationsAttempt;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceAttempt;
import aws157.instancecontroller.quorum.CandidateSetCallback;

import java.util.List;

public interface StateStore {

    // This will allow us to know if we can initiate subsequent operations on state store like
    // retrieve instance attempts.
    public abstract boolean isReady();

    /**
     * One watcher per key; in LocalStateStore a later registration for the same key replaces the
     * earlier one.
     */
    public abstract void registerStateStoreWatcher(String key, StateStoreWatcher watcher) throws Exception;

    /**
     * LocalStateStore removes by key alone and does not compare id.
     */
    public abstract void unregisterStateStoreWatcher(String key, String id);

    /**
     * Adds one to the stored sequence id, counting from 0 when unset, and returns the new value.
     */
    public abstract long increaseAndGetSequenceId() throws Exception;

    public abstract long getSequenceId() throws Exception;

    public abstract void saveApplicationsAllocation(
        ApplicationsAllocation applicationsAllocation
    ) throws Exception;

    public abstract ApplicationsAllocation getApplicationsAllocation() throws Exception;

    /**
     * LocalStateStore keeps only the instance-group list of the configuration.
     */
    public abstract void saveClusterConfiguration(InstanceControllerProtos.ClusterConfiguration clusterConfig) throws Exception;

    public abstract InstanceControllerProtos.ClusterConfiguration getClusterConfiguration() throws Exception;

    public abstract void setIsDebuggingEnabled(boolean isEnabled) throws Exception;

    public abstract boolean isDebuggingEnabled() throws Exception;

    /**
     * Must be non-empty; getSignedPolicies returns null instead of an empty list.
     */
    public abstract void saveSignedPolicies(List<InstanceControllerProtos.SignedPolicy> signedPolicies) throws Exception;

    public abstract List<InstanceControllerProtos.SignedPolicy> getSignedPolicies() throws Exception;

    public abstract void saveApplicationsAttempt(
        ApplicationsAttempt applicationsAttempt
    ) throws Exception;

    public abstract ApplicationsAttempt getApplicationsAttempt() throws Exception;

    // Named counters.
    public abstract long increaseCount(String name) throws Exception;

    /**
     * Throws rather than go below zero, leaving the stored value unchanged in that case.
     */
    public abstract long decreaseCount(String name) throws Exception;

    public abstract long getCount(String name) throws Exception;

    /**
     * Overwrites the counter with any value, including negatives, without the zero floor that
     * decreaseCount keeps.
     */
    public abstract void setCount(String name, long count) throws Exception;

    // Generic data
    public abstract void saveData(String name, String value) throws Exception;

    public abstract String getData(String name) throws Exception;

    // Generic byte save and get methods.
    public abstract void saveBytes(String key, byte[] bytes) throws Exception;

    public abstract byte[] getBytes(String key) throws Exception;

    public abstract void saveApplicationsActionForMaster(
        ApplicationsAction applicationsAction
    ) throws Exception;

    public abstract ApplicationsAction getApplicationsActionForMaster() throws Exception;

    public abstract void saveApplicationsActionForSlave(
        ApplicationsAction applicationsAction
    ) throws Exception;

    public abstract ApplicationsAction getApplicationsActionForSlave() throws Exception;

    public abstract void saveApplicationsEvent(
        ApplicationsEvent applicationsEvent
    ) throws Exception;

    public abstract ApplicationsEvent getApplicationsEvent() throws Exception;

    // Whether shutdown is enabled or not.
    public abstract boolean isShutdownEnabled() throws Exception;

    /**
     * LocalStateStore sets the SHUTDOWN_FLAG counter to 1; this interface has no matching disable
     * method.
     */
    public abstract void enableShutdown() throws Exception;

    public abstract InstanceControllerProtos.StepRunnerMetadata getStepRunnerMetadata() throws Exception;

    public abstract InstanceControllerProtos.StepsRunningState getStepsRunningState() throws Exception;

    public abstract void setStepRunnerMetadata(InstanceControllerProtos.StepRunnerMetadata data) throws Exception;

    public abstract void setStepsRunningState(InstanceControllerProtos.StepsRunningState state) throws Exception;

    public abstract void setLeader(Instance leader) throws Exception;

    public abstract Instance getLeader() throws Exception;

    /**
     * LocalStateStore ignores registrations and never calls the callback.
     */
    public abstract void registerCandidateSetCallback(CandidateSetCallback callback);

    public abstract void unregisterCandidateSetCallback();

    public abstract void saveInstanceAttempt(InstanceAttempt attempt) throws Exception;

    public abstract InstanceAttempt getInstanceAttempt() throws Exception;

    /**
     * LocalStateStore returns a list built from its one in-memory attempt.
     */
    public abstract List<InstanceAttempt> getCandidateInstanceAttempts()  throws Exception;
}
