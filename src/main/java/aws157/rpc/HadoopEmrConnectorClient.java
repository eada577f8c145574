package aws157.rpc;

import aws157.protocolbuffersclient.HttpRpcChannel;
import aws157.protocolbuffersclient.ProtocolBufferClientException;
import aws157.rpc.HadoopEmrConnectorProto.GetHadoopNodeStatusRequest;
import aws157.rpc.HadoopEmrConnectorProto.GetHadoopNodeStatusResponse;

import com.google.protobuf.ServiceException;

import java.net.URL;

/**
 * Client of the local Hadoop connector agent, which reports the node status of the Hadoop daemons.
 * The calls use the same protobuf-over-HTTP format as the instance controller's own services, sent
 * to the agent's URL.
 */
public class HadoopEmrConnectorClient {
  /**
   * The .proto of the agent's messages declares no service, so its names are given here, in the
   * proto package of those messages.
   */
  static final String SERVICE_NAME =
      HadoopEmrConnectorProto.getDescriptor().getPackage() + ".HadoopEmrConnectorService";
  static final String GET_HADOOP_NODE_STATUS_METHOD = SERVICE_NAME + ".getHadoopNodeStatus";

  private final HttpRpcChannel channel;

  public HadoopEmrConnectorClient(URL url) {
    this.channel = new HttpRpcChannel(url, HttpRpcChannel.createMultiThreadedConnectionManager(5000, 90000));
  }

  public GetHadoopNodeStatusResponse getHadoopNodeStatus(GetHadoopNodeStatusRequest request) {
    try {
      return (GetHadoopNodeStatusResponse) channel.call(SERVICE_NAME, GET_HADOOP_NODE_STATUS_METHOD, request,
          GetHadoopNodeStatusResponse.getDefaultInstance());
    } catch (ServiceException e) {
      throw new ProtocolBufferClientException(e.getMessage(), e.getCause() != null ? e.getCause() : e);
    }
  }
}
