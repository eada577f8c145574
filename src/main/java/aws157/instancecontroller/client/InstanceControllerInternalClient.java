/*
 * Builds each request from plain arguments, sends it through the blocking stub with a fresh
 * HttpRpcController, and maps a ServiceException to ProtocolBufferClientException via
 * toClientException, which the external client reuses. The two updateRemoteInstanceState overloads
 * that take separate fields share newStateRequest and differ only in whether currentVersion is
 * set. Both of them end in the overload that takes a finished request, so the call and its error
 * mapping live in one place.
 */
package aws157.instancecontroller.client;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.InstanceControllerProtos.CommonInstanceRecord;
import aws157.instancecontroller.InstanceControllerProtos.GetRemoteInstanceConfigurationRequest;
import aws157.instancecontroller.InstanceControllerProtos.GetRemoteInstanceConfigurationResponse;
import aws157.instancecontroller.InstanceControllerProtos.InstanceControllerInternalService;
import aws157.instancecontroller.InstanceControllerProtos.MonitorMetric;
import aws157.instancecontroller.InstanceControllerProtos.PingRequest;
import aws157.instancecontroller.InstanceControllerProtos.ShrinkPlan;
import aws157.instancecontroller.InstanceControllerProtos.ShrinkPlanRequest;
import aws157.instancecontroller.InstanceControllerProtos.ShrinkPlanResponse;
import aws157.instancecontroller.InstanceControllerProtos.UpdatePeerViewRequest;
import aws157.instancecontroller.InstanceControllerProtos.UpdatePeerViewResponse;
import aws157.instancecontroller.InstanceControllerProtos.UpdateRemoteInstanceStateRequest;
import aws157.instancecontroller.InstanceControllerProtos.UpdateRemoteInstanceStateResponse;
import aws157.protocolbuffersclient.HttpRpcChannel;
import aws157.protocolbuffersclient.HttpRpcController;
import aws157.protocolbuffersclient.ProtocolBufferClientException;
import aws157.protocolbuffersclient.SSLCredentialsInterface;

import com.google.protobuf.ServiceException;

import java.util.Collection;
import java.util.List;

import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/**
 * Client of the internal service of the master instance controller (/rpc on its internal port).
 * Every call is synchronous; any failure is thrown as ProtocolBufferClientException.
 */
public class InstanceControllerInternalClient {
  /**
   * Created once per client; every call goes through it to the single host and port given at
   * construction.
   */
  private final InstanceControllerInternalService.BlockingInterface stub;

  /**
   * Mutual TLS with the given stores, over a connection manager of its own (5 s connect timeout,
   * 90 s read timeout).
   */
  public InstanceControllerInternalClient(String host, int port, SSLCredentialsInterface credentials) {
    // Delegates to the four-argument constructor, so both paths build the stub the same way.
    this(host, port, HttpRpcChannel.getSocketFactory(credentials),
        HttpRpcChannel.createMultiThreadedConnectionManager(5000, 90000));
  }

  public InstanceControllerInternalClient(String host, int port, ProtocolSocketFactory socketFactory,
      HttpConnectionManager connectionManager) {
    this.stub = InstanceControllerInternalService.newBlockingStub(
        new HttpRpcChannel(host, port, socketFactory, connectionManager));
  }

  public GetRemoteInstanceConfigurationResponse getRemoteInstanceConfiguration(String instanceId,
      String privateDnsName, String privateIp) {
    // Protobuf setters reject null, so all three identifiers must be non-null or a
    // NullPointerException is thrown before any request is sent.
    GetRemoteInstanceConfigurationRequest request = GetRemoteInstanceConfigurationRequest.newBuilder()
        .setInstanceId(instanceId)
        .setPrivateDnsName(privateDnsName)
        .setPrivateIp(privateIp)
        .build();
    try {
      return stub.getRemoteInstanceConfiguration(new HttpRpcController(), request);
    } catch (ServiceException e) {
      throw toClientException(e);
    }
  }

  public void ping() {
    try {
      stub.ping(new HttpRpcController(), PingRequest.getDefaultInstance());
    } catch (ServiceException e) {
      throw toClientException(e);
    }
  }

  public UpdatePeerViewResponse updatePeerView(String instanceControllerId,
      List<InstanceControllerProtos.Instance> instances) {
    // The caller's id goes into the request's instanceId field; instances are added in list order.
    UpdatePeerViewRequest request = UpdatePeerViewRequest.newBuilder()
        .setInstanceId(instanceControllerId)
        .addAllInstances(instances)
        .build();
    try {
      return stub.updatePeerView(new HttpRpcController(), request);
    } catch (ServiceException e) {
      throw toClientException(e);
    }
  }

  public ShrinkPlanResponse updateShrinkPlan(ShrinkPlan shrinkPlan) {
    // The plan is wrapped as given, with no other request fields set.
    ShrinkPlanRequest request = ShrinkPlanRequest.newBuilder().setShrinkPlan(shrinkPlan).build();
    try {
      return stub.updateShrinkPlan(new HttpRpcController(), request);
    } catch (ServiceException e) {
      throw toClientException(e);
    }
  }

  /**
   * Sends no current version, so the master reads it as 0.
   */
  public UpdateRemoteInstanceStateResponse updateRemoteInstanceState(String instanceId,
      CommonInstanceRecord cir, String privateDnsName, String privateIp,
      Collection<MonitorMetric> monitorMetrics) {
    return updateRemoteInstanceState(
        newStateRequest(instanceId, cir, privateDnsName, privateIp, monitorMetrics).build());
  }

  /**
   * currentVersion is the version of the cluster configuration this instance has applied.
   */
  public UpdateRemoteInstanceStateResponse updateRemoteInstanceState(String instanceId,
      CommonInstanceRecord cir, String privateDnsName, String privateIp, long currentVersion,
      Collection<MonitorMetric> monitorMetrics) {
    // currentVersion is added to the builder newStateRequest returns, the only difference from the
    // overload above.
    return updateRemoteInstanceState(
        newStateRequest(instanceId, cir, privateDnsName, privateIp, monitorMetrics)
            .setCurrentVersion(currentVersion)
            .build());
  }

  /**
   * Both field-taking overloads end here, so the RPC call and its error mapping exist once.
   */
  public UpdateRemoteInstanceStateResponse updateRemoteInstanceState(UpdateRemoteInstanceStateRequest request) {
    try {
      return stub.updateRemoteInstanceState(new HttpRpcController(), request);
    } catch (ServiceException e) {
      throw toClientException(e);
    }
  }

  /**
   * Returns the builder unbuilt so one caller can add currentVersion before build; every string
   * and the record must be non-null, as protobuf setters reject null, and monitorMetrics must not
   * contain null.
   */
  private static UpdateRemoteInstanceStateRequest.Builder newStateRequest(String instanceId,
      CommonInstanceRecord cir, String privateDnsName, String privateIp,
      Collection<MonitorMetric> monitorMetrics) {
    return UpdateRemoteInstanceStateRequest.newBuilder()
        .setInstanceId(instanceId)
        .setCir(cir)
        .setPrivateDnsName(privateDnsName)
        .setPrivateIp(privateIp)
        .addAllMonitorMetrics(monitorMetrics);
  }

  /**
   * The channel's ServiceException carries the cause (I/O or parse error) when there is one.
   */
  static ProtocolBufferClientException toClientException(ServiceException e) {
    // Package-private so the external client can use it too; the message is the
    // ServiceException's, and when there is no cause the ServiceException itself becomes the
    // cause, so its stack trace is not lost.
    return new ProtocolBufferClientException(e.getMessage(), e.getCause() != null ? e.getCause() : e);
  }
}
