/*
 * An APPLICATIONS_ALLOCATED event holding the instances, their allocation, the cluster
 * configuration and an optional topology. Every field is final and set once in the constructor.
 * The list and the messages are stored as the references passed in, so a caller that later changes
 * the list also changes what getInstances returns.
 */
package aws157.instancecontroller.app;

import aws157.instancecontroller.InstanceControllerProtos.ClusterConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.Topology;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.ApplicationsEventType;
import aws157.instancecontroller.common.record.Instance;

import java.util.List;

public class ApplicationsAllocatedEvent extends ApplicationsEvent {
    private final List<Instance> instances;
    private final ApplicationsAllocation allocation;
    private final ClusterConfiguration clusterConfiguration;
    private final Topology topology;

    public ApplicationsAllocatedEvent(String name, List<Instance> instances, ApplicationsAllocation allocation, ClusterConfiguration clusterConfiguration, Topology topology) {
        super(name, ApplicationsEventType.APPLICATIONS_ALLOCATED);
        this.instances = instances;
        this.allocation = allocation;
        this.clusterConfiguration = clusterConfiguration;
        this.topology = topology;
    }

    /**
     * The four-argument form passes null for topology, so getTopology returns null for events
     * built this way.
     */
    public ApplicationsAllocatedEvent(String name, List<Instance> instances, ApplicationsAllocation allocation, ClusterConfiguration clusterConfiguration) {
        this(name, instances, allocation, clusterConfiguration, null);
    }

    public List<Instance> getInstances() {
        return instances;
    }

    public ApplicationsAllocation getAllocation() {
        return allocation;
    }

    public ClusterConfiguration getClusterConfiguration() {
        return clusterConfiguration;
    }

    public Topology getTopology() {
        return topology;
    }
}
