/*
 * Sends one protobuf request to one peer, tagged with this instance's id. It uses the internal
 * client for UpdateRemoteInstanceStateRequest and the external client for the other supported
 * types. As a Runnable it tries up to MAX_RETRIES times and stops at the first success; it records
 * the attempt count and outcome in its fields and logs the result instead of throwing.
 * relaySynchronously makes a single attempt and lets failures propagate, and each retry calls it.
 * Retry state lives in the object, so running it again makes no further attempts once it has
 * succeeded or used up its tries.
 */
package aws157.instancecontroller.instance;

import aws157.instancecontroller.InstanceControllerProtos.AddStepsRequest;
import aws157.instancecontroller.InstanceControllerProtos.CancelStepsRequest;
import aws157.instancecontroller.InstanceControllerProtos.CleanupStepsRequest;
import aws157.instancecontroller.InstanceControllerProtos.ConfigureMasterRequest;
import aws157.instancecontroller.InstanceControllerProtos.GetStatusRequest;
import aws157.instancecontroller.InstanceControllerProtos.GetStepsStatusRequest;
import aws157.instancecontroller.InstanceControllerProtos.PingRequest;
import aws157.instancecontroller.InstanceControllerProtos.SetAdditionalConfigRequest;
import aws157.instancecontroller.InstanceControllerProtos.SetSignedPolicyRequest;
import aws157.instancecontroller.InstanceControllerProtos.ShutdownRequest;
import aws157.instancecontroller.InstanceControllerProtos.UpdateRemoteInstanceStateRequest;
import aws157.instancecontroller.client.InstanceControllerExternalClient;
import aws157.instancecontroller.client.InstanceControllerInternalClient;
import aws157.instancecontroller.util.ExceptionUtils;

import com.google.protobuf.GeneratedMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeerRelayer implements Runnable {
  private static final Logger logger = LoggerFactory.getLogger(PeerRelayer.class);
  /**
   * Total attempts, first one included: a peer that always fails is tried 3 times, not 4.
   */
  final static int MAX_RETRIES = 3;
  private final String thisInstanceId;
  private final String peerInstanceId;
  private final InstanceControllerExternalClient externalClient;
  private final InstanceControllerInternalClient internalClient;
  private final GeneratedMessage request;
  /**
   * Counts attempts made, the successful one included.
   */
  private int retriesMade;
  /**
   * Starts true and turns false only once a relaySynchronously call returns without throwing.
   */
  private boolean notRelayed;

  public PeerRelayer(final String thisInstanceId,
                     final String peerInstanceId,
                     final InstanceControllerExternalClient externalClient,
                     final InstanceControllerInternalClient internalClient,
                     final GeneratedMessage request) {
    this.thisInstanceId = thisInstanceId;
    this.peerInstanceId = peerInstanceId;
    this.externalClient = externalClient;
    this.internalClient = internalClient;
    this.request = request;
    this.retriesMade = 0;
    this.notRelayed = true;
  }

  @Override
  public void run() {
    // processRelayRequest catches failures of each attempt itself, so this catch covers failures
    // outside the attempts; nothing is rethrown to the executor.
    try {
      processRelayRequest();
    } catch (Throwable t) {
      logger.error("Failed to make relay to {} for {}: {}", this.peerInstanceId, this.request.getClass().getName(), t.getMessage());
    }
  }

  int getRetriesMade() {
    return this.retriesMade;
  }

  boolean isSuccessful() {
    return !this.notRelayed;
  }

  private void processRelayRequest() {
    long startTime = System.currentTimeMillis();
    String lastKnownReason = null;
    // For example, a first attempt that throws and a second that succeeds leaves retriesMade 2 and
    // notRelayed false; three throws leave retriesMade 3, with only the last failure's message
    // kept in lastKnownReason.
    while (this.retriesMade < MAX_RETRIES && this.notRelayed) {
      try {
        relaySynchronously(request);
        this.notRelayed = false;
      } catch (Throwable t) {
        logger.debug("Failed to relay {} to {}", request.getClass().getSimpleName(), this.peerInstanceId, t);
        lastKnownReason = ExceptionUtils.extractMeaningfulMessage(t);
        this.notRelayed = true;
      }
      // Counted after success as well as failure, so a first-try success ends with retriesMade 1.
      ++this.retriesMade;
    }
    // Only the final failure is logged at info, with the last reason; earlier attempts log at
    // debug.
    if (this.notRelayed) {
      logger.info("Failed to relay {} to {}, reason: {}",
          request.getClass().getSimpleName(), this.peerInstanceId, lastKnownReason);
    } else {
      // Elapsed time spans all attempts, failed ones included.
      logger.debug("Successfully relayed {} to {} in {} msec",
          request.getClass().getSimpleName(), this.peerInstanceId, (System.currentTimeMillis() - startTime));
    }
  }

  /**
   * Sends the request to the peer, tagged with this instance's id, and returns
   * the peer's response for the request types that have one, otherwise null.
   */
  GeneratedMessage relaySynchronously(Object request) {
    // Most types are rebuilt with peerInstanceId set to this instance so the receiver can tell the
    // relay source. Ping sends none of the request's content.
    if (request instanceof AddStepsRequest) {
      // The protobuf builder copies the incoming request, and only the built copy carries this
      // instance's id.
      final AddStepsRequest relayedRequest = AddStepsRequest.newBuilder((AddStepsRequest)request)
          .setPeerInstanceId(this.thisInstanceId)
          .build();
      return this.externalClient.addSteps(relayedRequest);
    } else if (request instanceof CleanupStepsRequest) {
      final CleanupStepsRequest relayedRequest = CleanupStepsRequest.newBuilder((CleanupStepsRequest)request)
          .setPeerInstanceId(this.thisInstanceId)
          .build();
      return this.externalClient.cleanupSteps(relayedRequest);
    } else if (request instanceof CancelStepsRequest) {
      CancelStepsRequest relayedRequest = CancelStepsRequest.newBuilder((CancelStepsRequest)request)
          .setPeerInstanceId(this.thisInstanceId)
          .build();
      return this.externalClient.cancelSteps(relayedRequest);
    } else if (request instanceof GetStepsStatusRequest) {
      GetStepsStatusRequest relayedRequest = GetStepsStatusRequest.newBuilder((GetStepsStatusRequest)request)
          .setPeerInstanceId(this.thisInstanceId)
          .build();
      return this.externalClient.getStepsStatus(relayedRequest);
    } else if (request instanceof ConfigureMasterRequest) {
      ConfigureMasterRequest relayedRequest = ConfigureMasterRequest.newBuilder((ConfigureMasterRequest)request)
          .setPeerInstanceId(this.thisInstanceId)
          .build();
      // The call's result is not returned; this branch falls through to return null.
      this.externalClient.configureMaster(relayedRequest);
    } else if (request instanceof GetStatusRequest) {
      GetStatusRequest relayedRequest = GetStatusRequest.newBuilder((GetStatusRequest)request)
          .setPeerInstanceId(this.thisInstanceId)
          .build();
      return this.externalClient.getStatus(relayedRequest);
    } else if (request instanceof SetAdditionalConfigRequest) {
      SetAdditionalConfigRequest relayedRequest = SetAdditionalConfigRequest.newBuilder((SetAdditionalConfigRequest) request)
          .setPeerInstanceId(this.thisInstanceId)
          .build();
      return this.externalClient.setAdditionalConfig(relayedRequest);
    } else if (request instanceof SetSignedPolicyRequest) {
      SetSignedPolicyRequest relayedRequest = SetSignedPolicyRequest.newBuilder((SetSignedPolicyRequest)request)
          .setPeerInstanceId(this.thisInstanceId)
          .build();
      // Falls through to return null like the configure branch.
      this.externalClient.setSignedPolicy(relayedRequest);
    } else if (request instanceof ShutdownRequest) {
      ShutdownRequest relayedRequest = ShutdownRequest.newBuilder((ShutdownRequest)request)
          .setPeerInstanceId(this.thisInstanceId)
          .build();
      return this.externalClient.shutdown(relayedRequest);
    } else if (request instanceof PingRequest) {
      // Falls through to return null as well.
      this.externalClient.ping();
    } else if (request instanceof UpdateRemoteInstanceStateRequest) {
      final UpdateRemoteInstanceStateRequest relayRequest =
          UpdateRemoteInstanceStateRequest.newBuilder((UpdateRemoteInstanceStateRequest)request)
              .setPeerInstanceId(this.thisInstanceId)
              .build();
      // The only branch that goes through the internal client.
      return this.internalClient.updateRemoteInstanceState(relayRequest);
    } else {
      // An unsupported type throws on every attempt, so under run() it is tried MAX_RETRIES times
      // and then logged as failed.
      throw new IllegalArgumentException("Unsupported request type: " + request.getClass().getSimpleName());
    }
    return null;
  }
}
