/*
 * Contract for querying a YARN ResourceManager's applications, nodes and cluster metrics. It
 * extends AutoCloseable but redeclares close without a checked exception, so try-with-resources
 * needs no catch. The varargs state filters may be empty.
 */
package aws157.instancecontroller.hadoop.yarn.resourcemanager;

import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.AppsResponse;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.ClusterMetricsResponse;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.NodeState;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.NodesResponse;

import java.util.List;

public interface ResourceManagerWebService extends AutoCloseable {
  List<AppsResponse.App> getApps(AppsResponse.AppState... states);
  List<AppsResponse.App> getFinishedApps(long finishedTimeBeginMillisFromEpoch,
      long finishedTimeEndMillisFromEpoch);
  List<NodesResponse.Node> getNodes(NodeState... states);
  ClusterMetricsResponse.ClusterMetrics getClusterMetrics();
  void close();
}
