/*
 * PASS_APPS_CONFIG event that carries the cluster configuration, the topology and the instances
 * together, so a handler receives all three as one unit.
 */
package aws157.instancecontroller.app.manager;

import aws157.instancecontroller.InstanceControllerProtos.ClusterConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.Topology;
import aws157.instancecontroller.common.record.Instance;

import java.util.List;

public class ApplicationsManagerPassAppsConfigEvent extends ApplicationsManagerEvent {
  private final ClusterConfiguration clusterConfiguration;
  private final Topology topology;
  private final List<Instance> instances;

  public ApplicationsManagerPassAppsConfigEvent(ClusterConfiguration clusterConfiguration,
                                                Topology topology, List<Instance> instances) {
    super(ApplicationsManagerEventType.PASS_APPS_CONFIG);
    this.clusterConfiguration = clusterConfiguration;
    this.topology = topology;
    // All three values are stored as passed, with no null check and no copy of the list.
    this.instances = instances;
  }

  public ClusterConfiguration getClusterConfiguration() {
    return clusterConfiguration;
  }

  public Topology getTopology() {
    return topology;
  }

  public List<Instance> getInstances() {
    return instances;
  }
}
