/*
 * Mutable bean for one instance: each setter stores its argument as given and each getter returns
 * it unchanged, with no checks, so every field stays null until set and null may be set again
 * later.
 */
package aws157.instancecontroller.instance.rest.model;

import aws157.instancecontroller.config.ConfigGroup;

import java.util.List;

/**
 * Description of one instance and its configuration, as built by RestHelper.buildConfiguration.
 * The topology stays null when it was not ready; lists are stored by reference.
 */
public class Configuration {
    /**
     * Plain string, not checked against the ids of the instances in the topology.
     */
    private String instanceId;
    private String privateDnsName;
    /**
     * Free text; no allowed values are enforced here.
     */
    private String nodeType;
    private String releaseLabel;
    private String instanceType;
    private String clusterId;
    /**
     * Component names for this instance, kept apart from the per-component allocations held in the
     * topology.
     */
    private List<String> componentNames;
    /**
     * Kept in the order given; nothing here merges, sorts or removes duplicate groups.
     */
    private List<ConfigGroup> configurations;
    private Topology topology;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getPrivateDnsName() {
        return privateDnsName;
    }

    public void setPrivateDnsName(String privateDnsName) {
        this.privateDnsName = privateDnsName;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getReleaseLabel() {
        return releaseLabel;
    }

    public void setReleaseLabel(String releaseLabel) {
        this.releaseLabel = releaseLabel;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public void setInstanceType(String instanceType) {
        this.instanceType = instanceType;
    }

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public List<String> getComponentNames() {
        return componentNames;
    }

    public void setComponentNames(List<String> componentNames) {
        this.componentNames = componentNames;
    }

    public List<ConfigGroup> getConfigurations() {
        return configurations;
    }

    public void setConfigurations(List<ConfigGroup> configurations) {
        this.configurations = configurations;
    }

    public Topology getTopology() {
        return topology;
    }

    /**
     * Null is accepted and is how the topology ends up absent.
     */
    public void setTopology(Topology topology) {
        this.topology = topology;
    }
}
