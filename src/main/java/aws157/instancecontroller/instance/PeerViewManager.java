/*
 * Keeps this instance's view of its peer instances and spreads it by gossip: each remote instance
 * that is queued and unknown, or whose state differs, gets this instance's full view, and the view
 * it sends back is merged in. Merging stores the responder's report about itself and queues any
 * other instance that still needs checking, so one run keeps going until the queue is drained.
 * Clients for each peer are created lazily, cached per instance id and share one HTTP connection
 * manager. When updateCandidates gets a changed candidate set, known instances and cached clients
 * whose ids are not in it are dropped.
 */
package aws157.instancecontroller.instance;

import aws157.instancecontroller.client.InstanceControllerExternalClient;
import aws157.instancecontroller.client.InstanceControllerInternalClient;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.UpdatePeerViewResponse;
import aws157.instancecontroller.util.SslConfigurer;
import aws157.protocolbuffersclient.HttpRpcChannel;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.httpclient.HttpConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each call to run drains the queue once. Instances that fail are queued again only after the
 * drain ends, so a failing peer is not retried within the same run.
 */
public class PeerViewManager implements Runnable {
  private static final Logger logger = LoggerFactory.getLogger(PeerViewManager.class);

  private final String thisInstanceId;
  private final Set<String> candidates;
  private final Map<String, Instance> peerInstances;
  private final ConcurrentLinkedQueue<Instance> remoteInstancesQueue;
  private final Map<String, InstanceControllerInternalClient> internalClientMap;
  private final Map<String, InstanceControllerExternalClient> externalClientMap;
  private final Map<String, MasterInternalClient> masterInternalClientMap;
  private final SslConfigurer sslConfigurer;
  private final Context context;
  private HttpConnectionManager connectionManager;

  /**
   * Seeds the peer map with this instance, so every view sent by checkRemoteInstance includes this
   * instance.
   */
  public PeerViewManager(Context context, Instance thisInstance, SslConfigurer sslConfigurer) {
    this.thisInstanceId = thisInstance.getInstanceId();
    this.peerInstances = new ConcurrentHashMap<>();
    peerInstances.put(thisInstanceId, thisInstance);
    this.remoteInstancesQueue = new ConcurrentLinkedQueue<>();
    this.internalClientMap = new HashMap<>();
    this.externalClientMap = new HashMap<>();
    this.masterInternalClientMap = new HashMap<>();
    this.sslConfigurer = sslConfigurer;
    this.context = context;
    // One multi-threaded connection manager is passed to every client created below.
    this.connectionManager = HttpRpcChannel.createMultiThreadedConnectionManager(5000, 90000);
    this.candidates = Sets.newConcurrentHashSet();
  }

  @Override
  public void run() {
    // Holds ids that were checked without an exception in this run; later queued copies of those
    // ids are skipped.
    Set<String> polledInstancesInCurrentIteration = new HashSet<>();
    List<Instance> failedInstances = new ArrayList<>();
    Instance remoteInstance = null;
    // checkRemoteInstance can add entries to this queue while it is being drained, and those
    // entries are polled in the same loop.
    while ((remoteInstance = remoteInstancesQueue.poll()) != null) {
      String remoteInstanceId = remoteInstance.getInstanceId();

      if (!polledInstancesInCurrentIteration.contains(remoteInstanceId)) {
        // Entries that fail shouldCheck are dropped from the queue, not put back.
        if (shouldCheck(remoteInstance)) {
          try {
            checkRemoteInstance(remoteInstance);
            polledInstancesInCurrentIteration.add(remoteInstanceId);
          } catch (Throwable e) {
            logger.error("PeerViewManager failed to poll instance {} with privateDns {}, reason: {}", remoteInstanceId, remoteInstance.getPrivateDnsName(), e.getMessage());
            logger.debug("PeerViewManager failed to poll {} with privateDns {}", remoteInstanceId, remoteInstance.getPrivateDnsName(), e);
            failedInstances.add(remoteInstance);
          }
        }
      }
    }
    // Failed instances go back on the queue for the next run; an instance that failed several
    // times in this run is added once for each failure.
    remoteInstancesQueue.addAll(failedInstances);
  }

  public String getCurrentInstanceId() {
    return thisInstanceId;
  }

  public List<Instance> getInstances() {
    // Returns a copy, so callers can iterate while the peer map changes.
    return new ArrayList<>(peerInstances.values());
  }

  /**
   * Returns the live queue, not a copy; anything offered to it is polled by the next run.
   */
  ConcurrentLinkedQueue<Instance> getRemoteInstanceQueue() {
    return this.remoteInstancesQueue;
  }

  Map<String, MasterInternalClient> getPeerClientMap() {
    return this.masterInternalClientMap;
  }

  /**
   * Only instances that are already in the peer map can get a client through the get*Client
   * methods; any other id throws IllegalArgumentException.
   */
  private Instance getInstance(String remoteInstanceId) {
    Instance instance = peerInstances.get(remoteInstanceId);
    if (instance == null) {
      throw new IllegalArgumentException("Unknown peer with instanceId: " + remoteInstanceId);
    }
    return instance;
  }

  MasterInternalClient createPeerClient(Instance instance) {
    return new DefaultMasterInternalClient(instance.getPrivateDnsName(), context.getApplicationProperties().getInternalRpcPort(), sslConfigurer.getSslCredentialsForSlaveClient(), connectionManager);
  }

  /**
   * Creates and caches the client while holding the map's lock, so two threads asking for the same
   * id get the same client. checkRemoteInstance and removeNonCandidateInstances lock the same map.
   */
  public MasterInternalClient getPeerClient(String remoteInstanceId) {
    MasterInternalClient masterInternalClient = null;
    synchronized (masterInternalClientMap) {
      masterInternalClient = masterInternalClientMap.get(remoteInstanceId);
      if (masterInternalClient == null) {
        Instance instance = getInstance(remoteInstanceId);
        masterInternalClient = createPeerClient(instance);
        masterInternalClientMap.put(remoteInstanceId, masterInternalClient);
      }
    }
    return masterInternalClient;
  }

  Map<String, InstanceControllerInternalClient> getInternalClientMap() {
    return this.internalClientMap;
  }

  InstanceControllerInternalClient createInternalClient(Instance instance) {
    return new InstanceControllerInternalClient(instance.getPrivateDnsName(), context.getApplicationProperties().getInternalRpcPort(), HttpRpcChannel.getSocketFactory(sslConfigurer.getSslCredentialsForSlaveClient()), connectionManager);
  }

  public InstanceControllerInternalClient getInternalClient(String remoteInstanceId) {
    InstanceControllerInternalClient internalClient = null;
    synchronized (internalClientMap) {
      internalClient = internalClientMap.get(remoteInstanceId);
      if (internalClient == null) {
        Instance instance = getInstance(remoteInstanceId);
        internalClient = createInternalClient(instance);
        internalClientMap.put(remoteInstanceId, internalClient);
      }
    }
    return internalClient;
  }

  Map<String, InstanceControllerExternalClient> getExternalClientMap() {
    return this.externalClientMap;
  }

  /**
   * Uses the master-side SSL credentials, unlike createInternalClient, but still connects to the
   * internal RPC port.
   */
  InstanceControllerExternalClient createExternalClient(Instance instance) {
    return new InstanceControllerExternalClient(instance.getPrivateDnsName(), context.getApplicationProperties().getInternalRpcPort(), HttpRpcChannel.getSocketFactory(sslConfigurer.getSslCredentialsForMasterClient()), connectionManager);
  }

  /**
   * Same lazy, locked caching as getPeerClient, with the external client map.
   */
  public InstanceControllerExternalClient getExternalClient(String remoteInstanceId) {
    InstanceControllerExternalClient externalClient = null;
    synchronized (externalClientMap) {
      externalClient = externalClientMap.get(remoteInstanceId);
      if (externalClient == null) {
        Instance instance = getInstance(remoteInstanceId);
        externalClient = createExternalClient(instance);
        externalClientMap.put(remoteInstanceId, externalClient);
      }
    }
    return externalClient;
  }

  /**
   * Returns true if the remote instance is not known to this instance or its state has changed.
   *
   * @return true if the remote instance is not known to this instance or its state has changed
   */
  protected boolean shouldCheck(Instance instance) {
    Instance existingInstance = peerInstances.get(instance.getInstanceId());
    // True when the id has no record yet or the reported state differs from the stored one. For
    // example, a stored RUNNING record and a queued STOPPED record for the same id give true.
    return existingInstance == null || instance.getState() != existingInstance.getState();
  }

  /**
   * Sends this instance's peer view to a remote instance and merges the view it returns.
   */
  void checkRemoteInstance(Instance remoteInstance) {
    String instanceId = remoteInstance.getInstanceId();
    logger.debug("Checking instance: {}", instanceId);
    List<Instance> myView = getInstances();

    // Builds the client from the queued record instead of calling getPeerClient, because a newly
    // found peer is not in the peer map yet and getInstance would throw for it.
    MasterInternalClient client = null;
    synchronized (masterInternalClientMap) {
      client = masterInternalClientMap.get(instanceId);
      if (client == null) {
        client = createPeerClient(remoteInstance);
        masterInternalClientMap.put(instanceId, client);
      }
    }
    UpdatePeerViewResponse response = client.updatePeerView(thisInstanceId, myView);
    // An error response is logged and not thrown, so run counts it as checked and does not queue
    // the instance again.
    if (response.getError() != null) {
      logger.error("Failed to check remote instance: {}, error: {}", instanceId, response.getError());
      return;
    }
    updateRemotePeerView(response.getInstanceId(), response.getInstances());
  }

  /**
   * Merges a view reported by remoteInstanceId. This instance's own entry is skipped, the
   * responder's report about itself replaces the stored record, and every other instance is queued
   * if shouldCheck says so. For example, with this instance A and a reply from B of [A, B, C]
   * where C is unknown, A is ignored, B is stored and C is queued. A null list changes nothing.
   */
  public void updateRemotePeerView(String remoteInstanceId, List<Instance> instances) {
    if (instances == null) {
      return;
    }

    for (Instance i : instances) {
      if (thisInstanceId.equals(i.getInstanceId())) {
        continue;
      }
      if (remoteInstanceId.equals(i.getInstanceId())) {
        peerInstances.put(remoteInstanceId, i);
        continue;
      }
      // Third-party records are never stored directly; they enter the peer map only once that
      // instance answers a check itself.
      if (shouldCheck(i)) {
        remoteInstancesQueue.offer(i);
      }
    }
  }

  /**
   * A null or empty set is ignored. A set is applied only if it differs, judged by the symmetric
   * difference: replacing {A,B} with {B,C} gives {A,C}, which is not empty, so the candidates
   * change; {A,B} against {B,A} gives an empty difference and nothing happens.
   */
  synchronized void updateCandidates(Set<String> newCandidates) {
    if (newCandidates != null
        && !newCandidates.isEmpty()) {
      if (!Sets.symmetricDifference(candidates, newCandidates).isEmpty()) {
        logger.info("Candidates have been changed from {} to {}", Joiner.on(",").join(candidates), Joiner.on(",").join(newCandidates));
        candidates.clear();
        candidates.addAll(newCandidates);
        // remove the instances that are not in candidates
        removeNonCandidateInstances();
      }
    }
  }

  /**
   * Removes every entry whose id is not a candidate, including this instance's own entry if its id
   * is missing. The peer map is concurrent and is changed without a lock. Each HashMap of clients
   * is cleaned under its own lock, the same lock the client getters use.
   */
  void removeNonCandidateInstances() {
    Iterator<Map.Entry<String, Instance>> it = peerInstances.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Instance> entry = it.next();
      if (!candidates.contains(entry.getKey())) {
        it.remove();
      }
    }

    synchronized (internalClientMap) {
      Iterator<Map.Entry<String, InstanceControllerInternalClient>> it1 = internalClientMap.entrySet().iterator();
      while (it1.hasNext()) {
        Map.Entry<String, InstanceControllerInternalClient> entry = it1.next();
        if (!candidates.contains(entry.getKey())) {
          it1.remove();
        }
      }
    }

    synchronized (externalClientMap) {
      Iterator<Map.Entry<String, InstanceControllerExternalClient>> it2 = externalClientMap.entrySet().iterator();
      while (it2.hasNext()) {
        Map.Entry<String, InstanceControllerExternalClient> entry = it2.next();
        if (!candidates.contains(entry.getKey())) {
          it2.remove();
        }
      }
    }

    synchronized (masterInternalClientMap) {
      Iterator<Map.Entry<String, MasterInternalClient>> it3 = masterInternalClientMap.entrySet().iterator();
      while (it3.hasNext()) {
        Map.Entry<String, MasterInternalClient> entry = it3.next();
        if (!candidates.contains(entry.getKey())) {
          it3.remove();
        }
      }
    }
  }
}
