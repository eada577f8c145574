package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.InstanceControllerProtos.CandidateRecord;
import aws157.instancecontroller.InstanceControllerProtos.ClusterConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.ClusterMetrics;
import aws157.instancecontroller.InstanceControllerProtos.CommonInstanceRecord;
import aws157.instancecontroller.InstanceControllerProtos.DebuggingSignedPolicy;
import aws157.instancecontroller.InstanceControllerProtos.InstanceTerminationNotice;
import aws157.instancecontroller.InstanceControllerProtos.MasterInstanceRecord;
import aws157.instancecontroller.InstanceControllerProtos.MonitorMetric;
import aws157.instancecontroller.InstanceControllerProtos.MonitorReaction;
import aws157.instancecontroller.InstanceControllerProtos.RemoteInstanceRecord;
import aws157.instancecontroller.InstanceControllerProtos.SignedPolicy;
import aws157.instancecontroller.InstanceControllerProtos.SlaveRecord;
import aws157.instancecontroller.InstanceControllerProtos.Step;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord;
import aws157.instancecontroller.InstanceControllerProtos.StepRunnerMetadata;
import aws157.instancecontroller.InstanceControllerProtos.Topology;
import aws157.instancecontroller.InstanceControllerProtos.TopologyNodeBinding;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.ApplicationsState;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceState;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Operations that can be performed on the master in the process of instance configuration and management.
 */
public interface MasterRpcHandler {

    /**
     * Signed policies are replaced as a whole list and read back through the getter below.
     */
    public abstract void setSignedPolicies(List<SignedPolicy> signedPolicies);

    public List<SignedPolicy> getSignedPolicies();

    /**
     * Debugging policies are kept separate from the signed policies above.
     */
    public abstract void setDebuggingSignedPolicies(List<DebuggingSignedPolicy> debuggingSignedPolicies);

    public abstract List<DebuggingSignedPolicy> getDebuggingSignedPolicies();

    /**
     * Candidates, cluster configuration, topology and node bindings are passed in one call, so
     * callers supply all four together.
     */
    public abstract void updateCandidatesAndConfiguration(List<CandidateRecord> candidates,
            ClusterConfiguration clusterConfiguration, Topology topology,
            List<TopologyNodeBinding> topologyNodeBindings);

    public abstract List<Instance> getCandidates();

    /**
     * This method can throw, unlike the policy setters, so callers must handle a failed save.
     */
    public abstract void saveDebuggingFlag(boolean debuggingFlag) throws Exception;

    public abstract void addSteps(List<Step> slaveSteps);

    /**
     * Returns the step records queued for the given instance ID.
     */
    public abstract List<StepRecord> getStepQueue(String instanceId) throws Exception;

    public abstract List<SlaveRecord> getSlaveRecords();

    /**
     * Unlike the other record getters, this one returns a Collection and may throw.
     */
    public abstract Collection<MasterInstanceRecord> getMasterInstanceRecords() throws Exception;

    public abstract List<RemoteInstanceRecord> getRemoteInstanceRecords();

    public abstract Instance getInstance();

    /**
     * getInstance returns the instance record, and this returns its state.
     */
    public abstract InstanceState getInstanceState();

    /**
     * Register a new slave with the slave ID, slave name, and associated instance ID.
     *
     * @param slaveId
     * @param slaveName
     * @param instanceId
     */
    public abstract void slaveRegistration(String slaveId, String slaveName, String instanceId);

    /**
     * Update an existing slave record with the specified slave record values.
     *
     * @param slaveId
     * @param slaveName
     * @param instanceId
     * @param commonInstanceRecord
     */
    public abstract void updateSlaveInstanceRecords(String slaveId, String slaveName, String instanceId,
            CommonInstanceRecord commonInstanceRecord);

    /**
     * Get the applications configuration for a slave instance.
     *
     * @param instanceIdentity
     * @param version
     *            the expected version of the ApplicationsConfiguration.
     * @return the applications configuration
     * @throws Exception
     */
    public abstract ApplicationsConfiguration getApplicationsConfigurationForSlave(String instanceIdentity,
            long version) throws Exception;

    /**
     * Members of an interface are implicitly public, so leaving out the modifier here does not
     * narrow access.
     */
    abstract ClusterConfiguration getClusterConfiguration();

    abstract public ApplicationsAllocation getApplicationsAllocation();

    /**
     * This is public like line 354, even without the modifier.
     */
    abstract ApplicationsConfiguration getApplicationsConfiguration();

    /**
     * Shut down the master rpc handler.
     *
     * @throws Exception
     */
    public abstract void shutdown() throws Exception;

    /**
     * Whether an orderly shut down should be performed.
     */
    public abstract boolean shouldDoShutDown();

    /**
     * Removes StepRecords from the master's steps table.
     *
     * @param logicalStepIds
     * @throws Exception
     */
    public abstract void cleanupSteps(List<String> logicalStepIds) throws Exception;

    /**
     * Cancel the given slave steps.
     *
     * @param slaveSteps
     * @throws Exception
     */
    public abstract void cancelSteps(List<Step> slaveSteps) throws Exception;

    /**
     * Update site configs.
     *
     * @param siteConfig
     */
    public abstract void updateSiteConfigs(Map<String, String> siteConfig);

    /**
     * Fetch the latest snapshots of the cluster metrics as they have been reported by the nodes in the cluster.
     *
     * @param clusterId
     *            The id of the cluster.
     * @return The metrics for the specified cluster.
     */
    public abstract ClusterMetrics getMetrics(long clusterId);

    /**
     * Fetch the monitors for the entire cluster.
     *
     * @return collection of monitors.
     */
    public abstract List<MonitorMetric> getMonitorMetrics();

    /**
     * Fetch the reactions to the monitors for the entire cluster.
     *
     * @return collection of monitor reactions.
     */
    abstract List<MonitorReaction> getMonitorReactions();

    /**
     * Update the instance termination notices.
     *
     * @param terminationNotices
     */
    public abstract void updateTerminationNotices(List<InstanceTerminationNotice> terminationNotices);

    /**
     * Check if all nodes in the cluster have pushed logs.
     *
     * @return true if all nodes reported success when pushing logs
     */
    public abstract boolean hasPushedCriticalLogsOnAllNodes();

    /**
     * This is the local view of the instance state, separate from getInstanceState.
     */
    public abstract LocalInstanceState getLocalInstanceState();

    /**
     * Get the last updated state of all applications.
     *
     * @return
     * @throws Exception
     */
    public ApplicationsState getApplicationsState() throws Exception;

    /**
     * This can throw, so callers must handle failure when reading step runner metadata.
     */
    public abstract StepRunnerMetadata getStepRunnerMetadata() throws Exception;

    /**
     * Check if master instance has completed logpusher tasks.
     *
     * @return true if master instance has completed logpusher tasks
     */
    boolean getLogPusherDone();

}
