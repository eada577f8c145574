/*
 * Wraps an InstanceControllerInternalClient aimed at a master host and port, converting record
 * objects to protocol buffer messages before each call. updatePeerView sends a list of instance
 * protos and wraps the reply in a record. updateShrinkPlan builds a ShrinkPlan from two host-count
 * maps. Every call goes through the one delegate and its connection manager.
 */
package aws157.instancecontroller.instance;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.client.InstanceControllerInternalClient;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.UpdatePeerViewResponse;
import aws157.instancecontroller.common.record.impl.pb.InstancePBImpl;
import aws157.instancecontroller.common.record.impl.pb.UpdatePeerViewResponsePBImpl;
import aws157.instancecontroller.rpc.RpcHelper;
import aws157.protocolbuffersclient.HttpRpcChannel;
import aws157.protocolbuffersclient.SSLCredentialsInterface;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpConnectionManager;

/**
 * This is a MasterInternalClient.
 * This client fronts the low level InstanceControllerInternalClient.
 */
public class DefaultMasterInternalClient implements MasterInternalClient {
  /**
   * Kept only so that getPort can report it; the host is not retained.
   */
  private final int port;
  private final InstanceControllerInternalClient client;

  /**
   * The default connection manager comes from HttpRpcChannel.createMultiThreadedConnectionManager;
   * the four-argument constructor lets a caller supply its own.
   */
  public DefaultMasterInternalClient(String host, int port, SSLCredentialsInterface sslCredentialsInterface) {
    this(host, port, sslCredentialsInterface, HttpRpcChannel.createMultiThreadedConnectionManager(5000, 90000));
  }

  /**
   * The SSL credentials are turned into a socket factory for the delegate.
   */
  public DefaultMasterInternalClient(String host, int port, SSLCredentialsInterface sslCredentialsInterface,
      HttpConnectionManager connectionManager) {
    this.port = port;
    this.client = new InstanceControllerInternalClient(host, port,
        HttpRpcChannel.getSocketFactory(sslCredentialsInterface), connectionManager);
  }

  public int getPort() {
    return port;
  }

  /**
   * Each Instance is cast to InstancePBImpl to take its proto, so every element must be that
   * implementation or a ClassCastException is thrown. An empty input list sends an empty instance
   * list.
   */
  @Override
  public UpdatePeerViewResponse updatePeerView(String instanceControllerId, List<Instance> instances) {
    List<InstanceControllerProtos.Instance> list = Lists.newArrayList();
    for (Instance instance : instances) {
      list.add(((InstancePBImpl) instance).getProto());
    }
    return new UpdatePeerViewResponsePBImpl(client.updatePeerView(instanceControllerId, list));
  }

  /**
   * RpcHelper converts each host-to-count map into repeated map entries. The plan is built with
   * the component id and sent, and nothing is returned to the caller.
   */
  @Override
  public void updateShrinkPlan(String componentId,
      Map<String, Integer> shrinkCounts, Map<String, Integer> unshrinkCounts) {
    InstanceControllerProtos.ShrinkPlan.Builder r = InstanceControllerProtos.ShrinkPlan.newBuilder();
    r.setComponent(componentId);
    r.addAllHostsToShrink(RpcHelper.convertToMapFieldEntries(shrinkCounts));
    r.addAllHostsToUnShrink(RpcHelper.convertToMapFieldEntries(unshrinkCounts));
    client.updateShrinkPlan(r.build());
  }
}
