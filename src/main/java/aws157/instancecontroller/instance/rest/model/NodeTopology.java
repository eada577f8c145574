/*
 * Mutable bean for one node: setters store values unchecked and getters return them, so every
 * field is null until set and the component list is the caller's own object, not a copy.
 */
package aws157.instancecontroller.instance.rest.model;

import java.util.List;

/**
 * One node of the cluster topology and the components allocated to it.
 */
public class NodeTopology {
    /**
     * Held as a string; its address format is never checked.
     */
    private String privateIp;
    private String instanceId;
    private String nodeId;
    private List<String> components;

    public String getPrivateIp() {
        return privateIp;
    }

    public void setPrivateIp(String privateIp) {
        this.privateIp = privateIp;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public List<String> getComponents() {
        return components;
    }

    public void setComponents(List<String> components) {
        this.components = components;
    }
}
