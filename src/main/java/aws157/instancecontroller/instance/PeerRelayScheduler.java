/*
 * Fans relay requests out to every peer in the current view except this instance. relay() puts
 * requests on a queue. run() is a long-lived loop on the shared executor; it takes each request,
 * reads the PeerViewManager's instances at that moment and submits one PeerRelayer task per remote
 * peer to the same executor. relaySynchronously skips the queue and talks to one named peer on the
 * caller's thread.
 */
package aws157.instancecontroller.instance;

import aws157.instancecontroller.client.InstanceControllerExternalClient;
import aws157.instancecontroller.client.InstanceControllerInternalClient;
import aws157.instancecontroller.common.record.Instance;

import com.google.protobuf.GeneratedMessage;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relay requests among all peers including Master instance.
 *
 * Receives relay requests from other instances through peer manager.
 * and schedule a relay of it with peer instances.
 */
public class PeerRelayScheduler implements Runnable {
  private static final Logger logger = LoggerFactory.getLogger(PeerRelayScheduler.class);
  /**
   * Created without a capacity, so its bound is Integer.MAX_VALUE and offer in practice does not
   * wait for space.
   */
  private final LinkedBlockingQueue<GeneratedMessage> source = new LinkedBlockingQueue<GeneratedMessage>();
  private final PeerViewManager peerViewManager;
  private final ScheduledExecutorService executor;

  public PeerRelayScheduler(final ScheduledExecutorService executor, final PeerViewManager peerViewManager) {
    this.peerViewManager = peerViewManager;
    this.executor = executor;
  }

  /**
   * Enqueue @param request for relaying.
   */
  public void relay(final String sourceInstanceId, final GeneratedMessage request) {
    // The request is only queued here and is sent later by run(); an interrupt during offer drops
    // it with an error log.
    try {
      this.source.offer(request, 100L, TimeUnit.MILLISECONDS);
      logger.debug("Enqueued {} for relay from {}", request.getClass().getSimpleName(), sourceInstanceId);
    } catch (InterruptedException e) {
      logger.error("Failed to relay {} from {}", request.getClass().getSimpleName(), sourceInstanceId);
    }
  }

  /**
   * Package-private access to the pending requests for code in this package.
   */
  LinkedBlockingQueue<GeneratedMessage> getSource() {
    return this.source;
  }

  @Override
  public void run() {
    GeneratedMessage request = null;
    // take() blocks until a request arrives. An interrupt ends the loop and with it all queued
    // relaying, while any other failure is logged and the loop moves on, so one bad request does
    // not stop the scheduler.
    while (true) {
      try {
        request = source.take();
        // The peer list is read per request, so a peer that appears in the view after this point
        // does not receive this request.
        scheduleRelay(this.peerViewManager.getInstances(), request);
      } catch (InterruptedException ie) {
        logger.error("Interrupted while waiting schedule relay requests", ie);
        break;
      } catch (Throwable t) {
        logger.error("Failed to schedule relay requests", t);
      }
    }
  }

  private boolean isCurrentInstance(final String instanceId) {
    return this.peerViewManager.getCurrentInstanceId().equals(instanceId);
  }

  /**
   * @param peerInstances is the remote peers including myself. Filters
   *        the current instance out and sends the request to the others.
   * @param request the request to relay
   */
  void scheduleRelay(final List<Instance> peerInstances, final GeneratedMessage request) {
    // Tasks are submitted, not awaited: a view of four instances including this one yields three
    // PeerRelayer tasks, each with its own retries, and this method returns before any completes.
    for (Instance i : peerInstances) {
      final String remoteInstanceId = i.getInstanceId();
      if (isCurrentInstance(remoteInstanceId)) continue;
      // don't use master proxy here!!
      final InstanceControllerExternalClient externalClient = this.peerViewManager.getExternalClient(remoteInstanceId);
      final InstanceControllerInternalClient internalClient = this.peerViewManager.getInternalClient(remoteInstanceId);
      final PeerRelayer relayerTask = new PeerRelayer(
          this.peerViewManager.getCurrentInstanceId(), remoteInstanceId, externalClient, internalClient, request);
      this.executor.submit(relayerTask);
    }
  }

  /**
   * Calls PeerRelayer.relaySynchronously directly, unlike scheduleRelay, so there are no retries
   * and no self check; failures reach the caller, and the peer's response is returned, or null for
   * types that have none.
   */
  GeneratedMessage relaySynchronously(final String remoteInstanceId, final GeneratedMessage request) {
    final InstanceControllerExternalClient externalClient = this.peerViewManager.getExternalClient(remoteInstanceId);
    final InstanceControllerInternalClient internalClient = this.peerViewManager.getInternalClient(remoteInstanceId);
    final PeerRelayer relayerTask = new PeerRelayer(
        this.peerViewManager.getCurrentInstanceId(), remoteInstanceId, externalClient, internalClient, request);
    return relayerTask.relaySynchronously(request);
  }
}
