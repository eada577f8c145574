/*
 * Serves one of the instance controller's RPC servlets on a Jetty bound to loopback at a port the
 * system picks, and calls it with the typed clients over HttpRpcChannel. The plain HTTP case
 * checks a normal call, and that a method the service throws for comes back as
 * ProtocolBufferClientException with status 500. The mutual TLS case builds JKS stores from fresh
 * self-signed certificates, each side trusting only the other's certificate. It checks that a
 * client whose certificate the server does not trust is refused. The server is stopped after each
 * test.
 */
package aws157.instancecontroller.client;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static aws157.instancecontroller.TestCertificates.newKeyPair;
import static aws157.instancecontroller.TestCertificates.selfSigned;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.master.server.ExternalInterfaceServlet;
import aws157.instancecontroller.master.server.InternalInterfaceServlet;
import aws157.instancecontroller.master.server.MutualRpcServlet;
import aws157.protocolbuffersclient.HttpRpcChannel;
import aws157.protocolbuffersclient.ProtocolBufferClientException;
import aws157.protocolbuffersclient.SSLCredentialsInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.protocol.DefaultProtocolSocketFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.security.SslSelectChannelConnector;
import org.mortbay.jetty.servlet.ServletHandler;

/**
 * The typed clients against the instance controller's own RPC servlets on a loopback Jetty.
 */
public class InstanceControllerClientTest {
  private static final String HOST = "127.0.0.1";
  /**
   * One password guards both stores and every private key; start passes it to Jetty as both key
   * and trust password.
   */
  private static final String PASSWORD = "changeit";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final HttpConnectionManager connectionManager = HttpRpcChannel.createMultiThreadedConnectionManager(5000, 90000);
  private Server server;

  @After
  public void stopServer() throws Exception {
    // server stays null when a test throws before start creates it.
    if (server != null) {
      server.stop();
    }
  }

  @Test
  public void plainCallsGetTheServicesAnswerAndAFailingMethodIsRefused() throws Exception {
    int port = start(InternalInterfaceServlet.class, null);
    InstanceControllerInternalClient client =
        new InstanceControllerInternalClient(HOST, port, new DefaultProtocolSocketFactory(), connectionManager);
    client.ping();
    try {
      // The internal service throws for this method, so the servlet answers with an error status.
      client.updateShrinkPlan(InstanceControllerProtos.ShrinkPlan.newBuilder().setComponent("c").build());
      fail("the refused call returned");
    } catch (ProtocolBufferClientException expected) {
      // The check relies on the exception text carrying the HTTP status the servlet answered with.
      assertTrue(expected.getMessage(), expected.getMessage().contains("HTTP status 500"));
    }
  }

  @Test
  public void mutualTlsCallGetsTheServicesAnswerAndAnUntrustedClientIsRefused() throws Exception {
    KeyPair serverKey = newKeyPair();
    X509Certificate serverCert = selfSigned(serverKey, "server");
    KeyPair clientKey = newKeyPair();
    X509Certificate clientCert = selfSigned(clientKey, "client");
    // The server's trust store holds only clientCert and the client's holds only serverCert; each
    // self-signed certificate acts as its own root.
    SSLCredentialsInterface serverCreds = credentials("server", serverKey, serverCert, clientCert);
    int port = start(ExternalInterfaceServlet.class, serverCreds);

    SSLCredentialsInterface clientCreds = credentials("client", clientKey, clientCert, serverCert);
    InstanceControllerExternalClient client = new InstanceControllerExternalClient(HOST, port,
        HttpRpcChannel.getSocketFactory(clientCreds), connectionManager);
    InstanceControllerProtos.GetStatusResponse status =
        client.getStatus(InstanceControllerProtos.GetStatusRequest.getDefaultInstance());
    // An answer whose error reason starts this way still shows the call passed the TLS handshake
    // and reached the service.
    assertTrue(status.getErrorReason(), status.getErrorReason().startsWith("Not yet fully initialized"));

    KeyPair strangerKey = newKeyPair();
    // The stranger trusts serverCert, so its side of the handshake accepts the server. Only the
    // server refuses, since its trust store lacks the stranger's certificate.
    SSLCredentialsInterface strangerCreds =
        credentials("stranger", strangerKey, selfSigned(strangerKey, "stranger"), serverCert);
    InstanceControllerInternalClient stranger = new InstanceControllerInternalClient(HOST, port, strangerCreds);
    try {
      stranger.ping();
      fail("a client the server does not trust got an answer");
    } catch (ProtocolBufferClientException expected) {
      // refused during the TLS handshake
    }
  }

  /**
   * Serves the servlet at /rpc, with TLS and required client certificates as MasterProtoBufServer
   * sets it up when credentials are given; returns the port.
   */
  private int start(Class<? extends MutualRpcServlet> servlet, SSLCredentialsInterface credentials) throws Exception {
    server = new Server();
    SelectChannelConnector connector;
    if (credentials == null) {
      connector = new SelectChannelConnector();
    } else {
      // With client authentication required, the handshake fails for any client that offers no
      // certificate the trust store accepts.
      SslSelectChannelConnector ssl = new SslSelectChannelConnector();
      ssl.setNeedClientAuth(true);
      ssl.setKeystore(credentials.getKeyStore());
      ssl.setKeyPassword(credentials.getPassword());
      ssl.setTruststore(credentials.getTrustStore());
      ssl.setTrustPassword(credentials.getPassword());
      connector = ssl;
    }
    connector.setHost(HOST);
    // Port 0 lets the system choose a free port; getLocalPort returns the real one only after
    // server.start has bound it.
    connector.setPort(0);
    server.setConnectors(new Connector[] {connector});
    ServletHandler handler = new ServletHandler();
    handler.addServletWithMapping(servlet, "/rpc");
    server.addHandler(handler);
    server.start();
    return connector.getLocalPort();
  }

  private SSLCredentialsInterface credentials(String name, KeyPair key, X509Certificate cert,
      X509Certificate trusted) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("JKS");
    // load(null, null) initializes an empty store, which KeyStore requires before entries can be
    // set.
    keyStore.load(null, null);
    // The chain is the self-signed certificate alone, and the key is protected with the same
    // password as the store.
    keyStore.setKeyEntry(name, key.getPrivate(), PASSWORD.toCharArray(), new Certificate[] {cert});
    KeyStore trustStore = KeyStore.getInstance("JKS");
    trustStore.load(null, null);
    trustStore.setCertificateEntry("trusted", trusted);
    // File names start with the side's name, e.g. "client-key.jks" and "client-trust.jks", so
    // server, client and stranger stores don't overwrite each other in the one temporary folder.
    return new SSLCredentialsV2(write(keyStore, name + "-key.jks"), write(trustStore, name + "-trust.jks"), PASSWORD);
  }

  private String write(KeyStore store, String fileName) throws Exception {
    File file = new File(tmp.getRoot(), fileName);
    try (OutputStream out = new FileOutputStream(file)) {
      // The stores are written as files because both the Jetty connector and the credentials take
      // store paths.
      store.store(out, PASSWORD.toCharArray());
    }
    return file.getPath();
  }
}
