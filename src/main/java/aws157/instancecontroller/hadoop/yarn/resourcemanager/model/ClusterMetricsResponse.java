/*
 * JSON mapping for the ResourceManager /metrics reply, whose body nests every counter inside a
 * clusterMetrics object. Application and memory counters are long, while container and node counts
 * are int. ResourceManagerClient returns only the inner object.
 */
package aws157.instancecontroller.hadoop.yarn.resourcemanager.model;

public class ClusterMetricsResponse {
  public static class ClusterMetrics {
    public long appsSubmitted;
    public long appsCompleted;
    public long appsPending;
    public long appsRunning;
    public long appsFailed;
    public long appsKilled;
    public long reservedMB;
    public long availableMB;
    public long allocatedMB;
    public long totalMB;
    public int containersAllocated;
    public int containersReserved;
    public int containersPending;
    public int totalNodes;
    public int lostNodes;
    public int unhealthyNodes;
    public int decommissionedNodes;
    public int rebootedNodes;
    public int activeNodes;
  }

  public ClusterMetrics clusterMetrics;
}
