package aws157.instancecontroller.master.server;

import static org.junit.Assert.fail;

import org.apache.commons.httpclient.protocol.DefaultProtocolSocketFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aws157.instancecontroller.Node;
import aws157.instancecontroller.TestCertificates;
import aws157.instancecontroller.client.InstanceControllerInternalClient;
import aws157.instancecontroller.util.SslConfigurer;
import aws157.protocolbuffersclient.HttpRpcChannel;
import aws157.protocolbuffersclient.ProtocolBufferClientException;

/**
 * The master's internal service (8444) as InstanceController wires it: mutual TLS with the stores
 * that SslConfigurer builds from the node TLS context. Only slaves whose certificate chains to the
 * cluster's CA get an answer.
 */
public class InternalServiceTlsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private MasterProtoBufServer server;

  @After
  public void stop() {
    if (server != null) {
      server.stop(false);
    }
  }

  private SslConfigurer node(boolean isMaster) throws Exception {
    return TestCertificates.node(isMaster, tmp.newFolder());
  }

  @Test
  public void answersOnlySlavesWithACertificateOfTheClusterOverTls() throws Exception {
    int port = Node.freePort();
    SslConfigurer master = node(true);
    server = new MasterProtoBufServer(InternalInterfaceServlet.class, port, master.getSslCredentialsForICMasterSlaveServer());
    server.start();

    // The master's own certificate is the cluster's: a slave holding it is answered.
    new InstanceControllerInternalClient("127.0.0.1", port, master.getSslCredentialsForSlaveClient()).ping();
    try {
      new InstanceControllerInternalClient("127.0.0.1", port, node(false).getSslCredentialsForSlaveClient()).ping();
      fail("a slave of another CA was answered");
    } catch (ProtocolBufferClientException expected) {
    }
    try {
      new InstanceControllerInternalClient("127.0.0.1", port, new DefaultProtocolSocketFactory(),
          HttpRpcChannel.createMultiThreadedConnectionManager(5000, 5000)).ping();
      fail("plain HTTP was answered");
    } catch (ProtocolBufferClientException expected) {
    }
  }
}
