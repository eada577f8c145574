package aws157.protocolbuffersclient;

import com.google.protobuf.BlockingRpcChannel;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcController;
import com.google.protobuf.ServiceException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends protobuf RPCs over HTTP as the servers' RPC servlets expect them: one PUT per call, with
 * the headers "service" and "method" carrying the full descriptor names ("pkg.Svc" and
 * "pkg.Svc.method") and the serialized request as the body. A 200 answer carries the serialized
 * response; any other status carries the error text.
 */
public class HttpRpcChannel implements BlockingRpcChannel {
    private static final Logger logger = LoggerFactory.getLogger(HttpRpcChannel.class);

    /**
     * Path of the RPC servlet on the instance controller servers.
     */
    private static final String RPC_PATH = "/rpc";
    private static final String CONTENT_TYPE = "application/octet-stream";
    private static final String KEY_STORE_TYPE = "JKS";
    private static final String TLS_PROTOCOL = "TLS";

    private final HttpClient httpClient;
    private final HostConfiguration hostConfiguration;
    private final String path;
    /**
     * Where the calls go, for messages.
     */
    private final String target;

    /**
     * Calls host:port/rpc. A SecureProtocolSocketFactory (such as the one of getSocketFactory)
     * makes the calls over HTTPS, any other factory over plain HTTP.
     */
    public HttpRpcChannel(String host, int port, ProtocolSocketFactory socketFactory,
            HttpConnectionManager connectionManager) {
        String scheme = socketFactory instanceof SecureProtocolSocketFactory ? "https" : "http";
        this.httpClient = new HttpClient(connectionManager);
        this.hostConfiguration = new HostConfiguration();
        this.hostConfiguration.setHost(host, port, new Protocol(scheme, socketFactory, port));
        this.path = RPC_PATH;
        this.target = scheme + "://" + host + ":" + port + path;
    }

    /**
     * Calls the given URL (scheme, host, port and path) with the default socket factory of its
     * scheme.
     */
    public HttpRpcChannel(URL url, HttpConnectionManager connectionManager) {
        Protocol protocol = Protocol.getProtocol(url.getProtocol());
        int port = url.getPort() == -1 ? protocol.getDefaultPort() : url.getPort();
        this.httpClient = new HttpClient(connectionManager);
        this.hostConfiguration = new HostConfiguration();
        this.hostConfiguration.setHost(url.getHost(), port, protocol);
        this.path = url.getPath().isEmpty() ? "/" : url.getPath();
        this.target = url.getProtocol() + "://" + url.getHost() + ":" + port + path;
    }

    /**
     * Connection manager shared by channels, pooling connections per host. Timeouts are in ms:
     * connectTimeoutMs to open a connection, soTimeoutMs to wait for data of an answer.
     */
    public static HttpConnectionManager createMultiThreadedConnectionManager(int connectTimeoutMs, int soTimeoutMs) {
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        connectionManager.getParams().setConnectionTimeout(connectTimeoutMs);
        connectionManager.getParams().setSoTimeout(soTimeoutMs);
        return connectionManager;
    }

    /**
     * Socket factory for mutual TLS: this side presents the key of the JKS key store and accepts
     * servers whose certificate chains to the JKS trust store. The one password opens both stores
     * and the key. The stores are read here, so a missing or unreadable store fails at once.
     */
    public static ProtocolSocketFactory getSocketFactory(SSLCredentialsInterface credentials) {
        try {
            char[] password = credentials.getPassword().toCharArray();
            KeyManagerFactory keyManagerFactory =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(loadKeyStore(credentials.getKeyStore(), password), password);
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(loadKeyStore(credentials.getTrustStore(), password));
            SSLContext sslContext = SSLContext.getInstance(TLS_PROTOCOL);
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            return new MutualTlsSocketFactory(sslContext.getSocketFactory());
        } catch (IOException | GeneralSecurityException e) {
            throw new ProtocolBufferClientException("Cannot load key store " + credentials.getKeyStore()
                    + " or trust store " + credentials.getTrustStore(), e);
        }
    }

    private static KeyStore loadKeyStore(String path, char[] password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        return keyStore;
    }

    /**
     * Sends the request to the method's service, parses the answer as the method's response type.
     * On failure the controller (if any) is marked failed with the reason, and ServiceException is
     * thrown.
     */
    @Override
    public Message callBlockingMethod(Descriptors.MethodDescriptor method, RpcController controller,
            Message request, Message responsePrototype) throws ServiceException {
        try {
            return call(method.getService().getFullName(), method.getFullName(), request, responsePrototype);
        } catch (ServiceException e) {
            if (controller != null) {
                controller.setFailed(e.getMessage());
            }
            throw e;
        }
    }

    /**
     * Same as callBlockingMethod, for a service known by its full names only.
     */
    public Message call(String serviceFullName, String methodFullName, Message request,
            Message responsePrototype) throws ServiceException {
        PutMethod put = new PutMethod(path);
        put.setRequestHeader("service", serviceFullName);
        put.setRequestHeader("method", methodFullName);
        put.setRequestEntity(new ByteArrayRequestEntity(request.toByteArray(), CONTENT_TYPE));
        try {
            int status = httpClient.executeMethod(hostConfiguration, put);
            if (status != HttpStatus.SC_OK) {
                throw new ServiceException("Call of " + methodFullName + " on " + target + " failed with HTTP status "
                        + status + ": " + put.getResponseBodyAsString());
            }
            try (InputStream in = put.getResponseBodyAsStream()) {
                Message.Builder builder = responsePrototype.newBuilderForType();
                if (in != null) {
                    builder.mergeFrom(in);
                }
                return builder.build();
            }
        } catch (IOException | RuntimeException e) {
            logger.debug("Call of {} on {} failed", methodFullName, target, e);
            throw new ServiceException("Call of " + methodFullName + " on " + target + " failed: " + e, e);
        } finally {
            put.releaseConnection();
        }
    }

    /**
     * TLS sockets from one SSLContext. The connect timeout of the connection parameters applies.
     */
    private static class MutualTlsSocketFactory implements SecureProtocolSocketFactory {
        private final SSLSocketFactory sslSocketFactory;

        MutualTlsSocketFactory(SSLSocketFactory sslSocketFactory) {
            this.sslSocketFactory = sslSocketFactory;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return sslSocketFactory.createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
            return sslSocketFactory.createSocket(host, port, localAddress, localPort);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
                HttpConnectionParams params) throws IOException {
            int timeout = params == null ? 0 : params.getConnectionTimeout();
            Socket socket = sslSocketFactory.createSocket();
            socket.bind(new InetSocketAddress(localAddress, localPort));
            socket.connect(new InetSocketAddress(host, port), timeout);
            return socket;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return sslSocketFactory.createSocket(socket, host, port, autoClose);
        }
    }
}
