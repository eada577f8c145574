package aws157.instancecontroller.instance.rest.model;

/**
 * One instance of the topology. The node id is null for an instance that has none yet.
 */
public class Instance {
    private String instanceId;
    private String privateDnsName;
    private String nodeId;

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

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }
}
