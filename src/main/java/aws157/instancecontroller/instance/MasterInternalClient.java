/*
 * Client interface with two calls: send an instance's peer view and get an UpdatePeerViewResponse
 * back, or report current and target instance counts keyed by string.
 */
package aws157.instancecontroller.instance;

import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.UpdatePeerViewResponse;

import java.util.List;
import java.util.Map;

public interface MasterInternalClient {
  UpdatePeerViewResponse updatePeerView(String instanceId, List<Instance> instances);
  void updateShrinkPlan(String instanceId, Map<String, Integer> currentInstanceCounts, Map<String, Integer> targetInstanceCounts);
}
