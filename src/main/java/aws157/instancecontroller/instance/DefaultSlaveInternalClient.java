/*
 * Client that a slave instance uses to reach the master's instance controller, delegating to
 * InstanceControllerInternalClient. The two data calls turn a reply that carries an error reason
 * into an RpcException, so a returned response never has one; ping passes straight through. The
 * delegate is either built from the master host, port and slave SSL credentials, or injected.
 */
package aws157.instancecontroller.instance;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.client.InstanceControllerInternalClient;
import aws157.instancecontroller.rpc.RpcException;
import aws157.instancecontroller.util.SslConfigurer;

import java.util.Collection;

public class DefaultSlaveInternalClient implements SlaveInternalClient {
  private final SslConfigurer sslConfigurer;
  private final InstanceControllerInternalClient delegate;

  public DefaultSlaveInternalClient(SslConfigurer sslConfigurer, String masterHost, int port) {
    this.sslConfigurer = sslConfigurer;
    this.delegate = createInternalClient(masterHost, port);
  }

  /**
   * Reads sslConfigurer, so the constructor must assign that field before calling this.
   */
  private InstanceControllerInternalClient createInternalClient(String masterHost, int port) {
    return new InstanceControllerInternalClient(masterHost, port,
        sslConfigurer.getSslCredentialsForSlaveClient());
  }

  /**
   * Accepts a ready delegate instead of building one.
   */
  public DefaultSlaveInternalClient(SslConfigurer sslConfigurer,
      InstanceControllerInternalClient delegate) {
    this.sslConfigurer = sslConfigurer;
    this.delegate = delegate;
  }

  /**
   * Sends the instance id, hostname and ip; an error reason in the reply is thrown as an
   * RpcException carrying that reason.
   */
  @Override
  public InstanceControllerProtos.GetRemoteInstanceConfigurationResponse getRemoteInstanceConfiguration(String
      instanceId, String hostname, String ip) {
    InstanceControllerProtos.GetRemoteInstanceConfigurationResponse response =
        delegate.getRemoteInstanceConfiguration(instanceId, hostname, ip);
    if (response.hasErrorReason()) {
      throw new RpcException(response.getErrorReason());
    }
    return response;
  }

  /**
   * Reports the instance record, version and monitor metrics; as with the configuration fetch, an
   * error reason is thrown as an RpcException instead of being returned.
   */
  @Override
  public InstanceControllerProtos.UpdateRemoteInstanceStateResponse updateRemoteInstanceState(String instanceId,
      InstanceControllerProtos.CommonInstanceRecord cir, String hostname, String ip,
      long version, Collection<InstanceControllerProtos.MonitorMetric> monitorMetrics) {
    InstanceControllerProtos.UpdateRemoteInstanceStateResponse response =
        delegate.updateRemoteInstanceState(instanceId, cir, hostname, ip, version, monitorMetrics);
    if (response.hasErrorReason()) {
      throw new RpcException(response.getErrorReason());
    }
    return response;
  }

  @Override
  public void ping() {
    delegate.ping();
  }
}
