package aws157.rpc;

import static org.junit.Assert.assertEquals;

import aws157.instancecontroller.master.ProtobufRpcServlet;
import aws157.rpc.HadoopEmrConnectorProto.GetHadoopNodeStatusRequest;
import aws157.rpc.HadoopEmrConnectorProto.GetHadoopNodeStatusResponse;
import aws157.rpc.HadoopEmrConnectorProto.HadoopNodeStatus;

import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.MethodDescriptorProto;
import com.google.protobuf.DescriptorProtos.ServiceDescriptorProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;

import java.net.URL;

import org.junit.Test;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.ServletHandler;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * The connector client against the project's RPC servlet, serving a connector service at the
 * agent's path on a loopback Jetty.
 */
public class HadoopEmrConnectorClientTest {

  @Test
  public void callReachesTheServiceAtTheUrlPathAndReturnsItsAnswer() throws Exception {
    Server server = new Server();
    SelectChannelConnector connector = new SelectChannelConnector();
    connector.setHost("127.0.0.1");
    // Port 0 lets Jetty choose a free port, which is read back with getLocalPort after start.
    connector.setPort(0);
    server.addConnector(connector);
    ServletHandler handler = new ServletHandler();
    ServletHolder holder = handler.addServletWithMapping(ProtobufRpcServlet.class, "/hadoopEmrConnector/*");
    // The servlet is told by class name which service to host.
    holder.setInitParameter(ProtobufRpcServlet.CONFIG_RPC_SERVICES, ConnectorService.class.getName());
    server.addHandler(handler);
    server.start();
    try {
      HadoopEmrConnectorClient client = new HadoopEmrConnectorClient(
          new URL("http://127.0.0.1:" + connector.getLocalPort() + "/hadoopEmrConnector/"));
      // An empty request is enough, because the service ignores its input.
      GetHadoopNodeStatusResponse response = client.getHadoopNodeStatus(GetHadoopNodeStatusRequest.newBuilder().build());
      assertEquals("node-1", response.getNodeStatuses(0).getHost());
    } finally {
      // Stopping in finally frees the port even when the call or the assertion fails.
      server.stop();
    }
  }

  /**
   * Answers getHadoopNodeStatus of a service declared beside the connector's messages.
   */
  public static class ConnectorService implements Service {
    /**
     * Built once when the class loads, so a bad descriptor fails class initialisation instead of a
     * later call.
     */
    private static final Descriptors.ServiceDescriptor DESCRIPTOR = describe();

    private static Descriptors.ServiceDescriptor describe() {
      Descriptors.FileDescriptor messages = HadoopEmrConnectorProto.getDescriptor();
      // A file made at runtime in the messages' package that depends on the connector file, so the
      // method's types resolve to the existing messages. The leading dots make the type names
      // fully qualified.
      FileDescriptorProto file = FileDescriptorProto.newBuilder()
          .setName("connector_service.proto")
          .setPackage(messages.getPackage())
          .addDependency(messages.getName())
          .addService(ServiceDescriptorProto.newBuilder().setName("HadoopEmrConnectorService")
              .addMethod(MethodDescriptorProto.newBuilder().setName("getHadoopNodeStatus")
                  .setInputType("." + GetHadoopNodeStatusRequest.getDescriptor().getFullName())
                  .setOutputType("." + GetHadoopNodeStatusResponse.getDescriptor().getFullName())))
          .build();
      try {
        // buildFrom resolves every type reference against the given dependency. The file declares
        // exactly one service, taken at index 0.
        return Descriptors.FileDescriptor.buildFrom(file, new Descriptors.FileDescriptor[] {messages})
            .getServices().get(0);
      } catch (Descriptors.DescriptorValidationException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public Descriptors.ServiceDescriptor getDescriptorForType() {
      return DESCRIPTOR;
    }

    @Override
    public void callMethod(Descriptors.MethodDescriptor method, RpcController controller, Message request,
        RpcCallback<Message> done) {
      // Ignores the method and the request, so any call returns one node status for node-1, which
      // the test reads back.
      done.run(GetHadoopNodeStatusResponse.newBuilder()
          .addNodeStatuses(HadoopNodeStatus.newBuilder().setHost("node-1")).build());
    }

    @Override
    public Message getRequestPrototype(Descriptors.MethodDescriptor method) {
      // The same prototype is returned for any method, matching the single method the descriptor
      // declares.
      return GetHadoopNodeStatusRequest.getDefaultInstance();
    }

    @Override
    public Message getResponsePrototype(Descriptors.MethodDescriptor method) {
      return GetHadoopNodeStatusResponse.getDefaultInstance();
    }
  }
}
