/*
 * Carries the data for an APPLICATIONS_REALLOCATED event: the candidate instances, the allocation
 * that maps them to components, the cluster configuration and an optional topology. Both
 * constructors fix the event type through the ApplicationsEvent superclass. The shorter
 * constructor delegates to the full one with no topology, so consumers read everything back
 * through the getters and must allow for a null topology.
 */
package aws157.instancecontroller.app;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.ApplicationsEventType;
import aws157.instancecontroller.common.record.Instance;

import java.util.List;

/**
 * Reallocates a set of instances to be running an applications
 */
public class ApplicationsReallocatedEvent extends ApplicationsEvent {

    /**
     * All instances available to be allocated
     */
    private final List<Instance> instances;

    /**
     * Allocation specifying which instances to be used for a particular Component
     */
    private final ApplicationsAllocation allocation;

    /**
     * Cluster configuration
     */
    private final InstanceControllerProtos.ClusterConfiguration clusterConfiguration;

    /**
     * Optional Topology
     */
    private final InstanceControllerProtos.Topology topology;

    public ApplicationsReallocatedEvent(String name, List<Instance> instances, ApplicationsAllocation allocation,
                                        InstanceControllerProtos.ClusterConfiguration clusterConfiguration,
                                        InstanceControllerProtos.Topology topology) {
        // The type is fixed here rather than passed in, so every instance of this class reports
        // APPLICATIONS_REALLOCATED.
        super(name, ApplicationsEventType.APPLICATIONS_REALLOCATED);
        // The list is kept as the caller gave it, not copied.
        this.instances = instances;
        this.allocation = allocation;
        this.clusterConfiguration = clusterConfiguration;
        this.topology = topology;
    }

    public ApplicationsReallocatedEvent(String name, List<Instance> instances, ApplicationsAllocation allocation,
                                        InstanceControllerProtos.ClusterConfiguration clusterConfiguration) {
        // Delegates with a null topology, which getTopology then returns.
        this(name, instances, allocation, clusterConfiguration, null);
    }

    public List<Instance> getInstances() {
        return instances;
    }

    public ApplicationsAllocation getAllocation() {
        return allocation;
    }

    public InstanceControllerProtos.ClusterConfiguration getClusterConfiguration() {
        return clusterConfiguration;
    }

    public InstanceControllerProtos.Topology getTopology() {
        return topology;
    }
}
