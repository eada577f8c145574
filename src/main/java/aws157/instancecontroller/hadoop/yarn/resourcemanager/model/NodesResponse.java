/*
 * JSON mapping for the /nodes reply, where a nodes object wraps a node array. Two fields take
 * other JSON names through Gson's SerializedName: nodeHostName and nodeHTTPAddress. Any level may
 * be null, and ResourceManagerClient turns that into an empty list.
 */
package aws157.instancecontroller.hadoop.yarn.resourcemanager.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NodesResponse {
  public static class NodeResponse {
    public List<Node> node;
  }

  public static class Node {
    public String rack;
    public NodeState state;
    public String id;
    @SerializedName("nodeHostName") public String hostName;
    @SerializedName("nodeHTTPAddress") public String httpAddress;
    public long lastHealthUpdate;
    public String version;
    public String healthReport;
    public int numContainers;
    public int usedMemoryMB;
    public int availMemoryMB;
  }

  public NodesResponse.NodeResponse nodes;
}
