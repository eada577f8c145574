/*
 * Wraps the external service's blocking stub over an HttpRpcChannel bound to one host and port,
 * with one method per call it supports. Each method passes the caller's request through unchanged
 * with a fresh HttpRpcController and maps a ServiceException through the internal client's
 * toClientException, so both clients report failures the same way. The socket factory and
 * connection manager come from the caller, which thereby decides TLS and connection pooling.
 */
package aws157.instancecontroller.client;

import static aws157.instancecontroller.client.InstanceControllerInternalClient.toClientException;

import aws157.instancecontroller.InstanceControllerProtos.AddStepResponse;
import aws157.instancecontroller.InstanceControllerProtos.AddStepsRequest;
import aws157.instancecontroller.InstanceControllerProtos.CancelStepsRequest;
import aws157.instancecontroller.InstanceControllerProtos.CancelStepsResponse;
import aws157.instancecontroller.InstanceControllerProtos.CleanupStepsRequest;
import aws157.instancecontroller.InstanceControllerProtos.CleanupStepsResponse;
import aws157.instancecontroller.InstanceControllerProtos.ConfigureMasterRequest;
import aws157.instancecontroller.InstanceControllerProtos.ConfigureMasterResponse;
import aws157.instancecontroller.InstanceControllerProtos.GetStatusRequest;
import aws157.instancecontroller.InstanceControllerProtos.GetStatusResponse;
import aws157.instancecontroller.InstanceControllerProtos.GetStepsStatusRequest;
import aws157.instancecontroller.InstanceControllerProtos.GetStepsStatusResponse;
import aws157.instancecontroller.InstanceControllerProtos.InstanceControllerExternalService;
import aws157.instancecontroller.InstanceControllerProtos.PingRequest;
import aws157.instancecontroller.InstanceControllerProtos.SetAdditionalConfigRequest;
import aws157.instancecontroller.InstanceControllerProtos.SetAdditionalConfigResponse;
import aws157.instancecontroller.InstanceControllerProtos.SetSignedPolicyRequest;
import aws157.instancecontroller.InstanceControllerProtos.SetSignedPolicyResponse;
import aws157.instancecontroller.InstanceControllerProtos.ShutdownRequest;
import aws157.instancecontroller.InstanceControllerProtos.ShutdownResponse;
import aws157.protocolbuffersclient.HttpRpcChannel;
import aws157.protocolbuffersclient.HttpRpcController;

import com.google.protobuf.ServiceException;

import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/**
 * Client of the external service of an instance controller (/rpc), as the cluster's control
 * service calls it. Every call is synchronous; any failure is thrown as
 * ProtocolBufferClientException.
 */
public class InstanceControllerExternalClient {
  /**
   * Built once in the constructor and shared by all calls; the channel it wraps holds the target
   * host and port.
   */
  private final InstanceControllerExternalService.BlockingInterface stub;

  /**
   * The channel is created here, so one client instance always talks to the same host and port;
   * nothing in this class closes the caller's connection manager.
   */
  public InstanceControllerExternalClient(String host, int port, ProtocolSocketFactory socketFactory,
      HttpConnectionManager connectionManager) {
    this.stub = InstanceControllerExternalService.newBlockingStub(
        new HttpRpcChannel(host, port, socketFactory, connectionManager));
  }

  public AddStepResponse addSteps(AddStepsRequest request) {
    try {
      // A new controller per call, so no two calls share one.
      return stub.addSteps(new HttpRpcController(), request);
    } catch (ServiceException e) {
      // toClientException keeps the underlying cause when the channel supplied one.
      throw toClientException(e);
    }
  }

  public CleanupStepsResponse cleanupSteps(CleanupStepsRequest request) {
    try {
      return stub.cleanupSteps(new HttpRpcController(), request);
    } catch (ServiceException e) {
      throw toClientException(e);
    }
  }

  public CancelStepsResponse cancelSteps(CancelStepsRequest request) {
    try {
      return stub.cancelSteps(new HttpRpcController(), request);
    } catch (ServiceException e) {
      throw toClientException(e);
    }
  }

  public GetStepsStatusResponse getStepsStatus(GetStepsStatusRequest request) {
    try {
      return stub.getStepsStatus(new HttpRpcController(), request);
    } catch (ServiceException e) {
      throw toClientException(e);
    }
  }

  public ConfigureMasterResponse configureMaster(ConfigureMasterRequest request) {
    try {
      return stub.configureMaster(new HttpRpcController(), request);
    } catch (ServiceException e) {
      throw toClientException(e);
    }
  }

  public GetStatusResponse getStatus(GetStatusRequest request) {
    try {
      return stub.getStatus(new HttpRpcController(), request);
    } catch (ServiceException e) {
      throw toClientException(e);
    }
  }

  public SetAdditionalConfigResponse setAdditionalConfig(SetAdditionalConfigRequest request) {
    try {
      return stub.setAdditionalConfig(new HttpRpcController(), request);
    } catch (ServiceException e) {
      throw toClientException(e);
    }
  }

  public SetSignedPolicyResponse setSignedPolicy(SetSignedPolicyRequest request) {
    try {
      return stub.setSignedPolicy(new HttpRpcController(), request);
    } catch (ServiceException e) {
      throw toClientException(e);
    }
  }

  public ShutdownResponse shutdown(ShutdownRequest request) {
    try {
      return stub.shutdown(new HttpRpcController(), request);
    } catch (ServiceException e) {
      throw toClientException(e);
    }
  }

  /**
   * Sends the default request instance and discards the reply; returning normally means the
   * service answered.
   */
  public void ping() {
    try {
      stub.ping(new HttpRpcController(), PingRequest.getDefaultInstance());
    } catch (ServiceException e) {
      // Same mapping as the other calls, so a failed ping surfaces as
      // ProtocolBufferClientException.
      throw toClientException(e);
    }
  }
}
