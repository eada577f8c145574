/*
 * Contract between the slave-side state updater and whatever holds the slave's local state. The
 * updater pushes in the signed policies, candidates, applications configuration and termination
 * time it receives from the master. It pulls the local instance state and current version to send
 * back, and calls shutdown when the master asks for it.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.Instance;

import java.util.List;

public interface SlaveRpcHandler
{
    public void setSignedPolicies(List<InstanceControllerProtos.SignedPolicy> signedPolicies);

    public List<InstanceControllerProtos.SignedPolicy> getSignedPolicies();

    public void updateCandidates(List<Instance> candidates);

    public void updateApplicationsConfiguration(ApplicationsConfiguration applicationsConfiguration);

    public List<Instance> getCandidates();

    public InstanceControllerProtos.ClusterConfiguration getClusterConfiguration();

    public ApplicationsAllocation getApplicationsAllocation();

    /**
     * SlaveInstanceStateUpdater sends this value with each heartbeat to the master.
     */
    public long getCurrentVersion();

    public void shutdown();

    public boolean shouldDoShutDown();

    public LocalInstanceState fetchLocalInstanceState();

    public LocalInstanceState fetchLocalInstanceStateWithVersionChange();

    public void updateTerminationTime(long terminationTime);

    public boolean  getLogPusherDone() ;
}
