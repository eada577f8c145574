package aws157.instancecontroller.instance;

import aws157.instancecontroller.common.record.Instance;

import com.google.protobuf.GeneratedMessage;

import java.util.List;
import java.util.Set;

/**
 * Collect peer views from the non-masters and provide them to Master instance.
 * And relay requests among all peers including Master instance.
 */
public interface PeerManager {

  /** @return the online instance's id */
  String getInstanceId();

  /** @return the online instance as Instance record. */
  Instance myself();

  /** @return the latest peer view. */
  List<Instance> getInstances();

  /**@return updated peer view with @param instances for @param instanceId */
  List<Instance> updatePeerView(final String instanceId, final List<Instance> instances);

  /** update the candidate set of peers to watch for peer views */
  void updateCandidates(final Set<String> candidates);

  /**
   * Schedules a relay request which will be relayed to each peer
   * instance in the peer view.
   */
  void relayRequest(final String sourceInstanceId, final GeneratedMessage request);

  /**
   * Relays a request to the destination instance and waits for an answer.
   */
  GeneratedMessage relaySynchronously(final String sourceInstanceId, final String destInstanceId, final GeneratedMessage request);
}
