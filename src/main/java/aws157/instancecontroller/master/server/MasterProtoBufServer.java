/*
 * Builds a Jetty server whose request threads come from a pool named "mrpc" holding 1 to 10
 * threads, with idle threads reclaimed after 6000 ms. It has one connector on the given port: a
 * TLS connector that requires client certificates when credentials are supplied, and a plain one
 * otherwise. The given servlet class is mapped at /rpc. start and stop wrap Jetty's checked
 * exceptions in RuntimeException.
 */
package aws157.instancecontroller.master.server;

import aws157.instancecontroller.util.Stoppable;
import aws157.protocolbuffersclient.SSLCredentialsInterface;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.security.SslSelectChannelConnector;
import org.mortbay.jetty.servlet.ServletHandler;
import org.mortbay.thread.QueuedThreadPool;

public class MasterProtoBufServer implements Stoppable {

	private final Server server = new Server();
	private static final int DEFAULT_JETTY_MAX_THREAD_IDLE_TIME_MS = 6000;
	private static final int DEFAULT_JETTY_MAX_THREADS = 10;
	private static final int DEFAULT_JETTY_MIN_THREADS = 1;
	private static final int DEFAULT_ACCEPT_QUEUE_SIZE=20;

	/**
	 * The servlet is passed as a class, so Jetty instantiates it and calls its init method, which
	 * is where the service gets registered.
	 */
	public MasterProtoBufServer(final Class<? extends MutualRpcServlet> servlet,
	        int port, SSLCredentialsInterface credentials) {

		QueuedThreadPool pool = new QueuedThreadPool();
		pool.setMaxIdleTimeMs(DEFAULT_JETTY_MAX_THREAD_IDLE_TIME_MS);
		pool.setMaxThreads(DEFAULT_JETTY_MAX_THREADS);
		pool.setMinThreads(DEFAULT_JETTY_MIN_THREADS);
		pool.setName( "mrpc" );
		server.setThreadPool(pool);


		// A null credentials object is the only thing that selects the unencrypted connector.
		if (credentials == null) {
			setupNonSslConnector(server, port);
		} else {
			setupSslConnector(server, port, credentials);
		}

		ServletHandler servletHandler = new ServletHandler();
		// Clients have to send their RPC requests to the /rpc path; other paths are not mapped to
		// the servlet.
		servletHandler.addServletWithMapping(servlet, "/rpc");
		server.addHandler(servletHandler);
	}

	private static int getVal(Integer value, int deflt) {
		return value != null ? value : deflt;
	}

	private static int setupSslConnector(Server server, int port,
	        SSLCredentialsInterface credentials) {
		SslSelectChannelConnector connector = new SslSelectChannelConnector();
		connector.setPort(port);
		// Requiring client authentication makes the connection mutual TLS: a client must present a
		// certificate that the truststore accepts.
		connector.setNeedClientAuth(true);
		connector.setKeystore(credentials.getKeyStore());
		// The same password from the credentials unlocks both the key and the truststore.
		connector.setKeyPassword(credentials.getPassword());
		connector.setTruststore(credentials.getTrustStore());
		connector.setTrustPassword(credentials.getPassword());
		// Up to 20 pending connections can wait in the accept backlog while all pool threads are
		// busy.
		connector.setAcceptQueueSize(DEFAULT_ACCEPT_QUEUE_SIZE);
		server.addConnector(connector);
		return port;
	}

	private static int setupNonSslConnector(Server server, int port) {
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setPort(port);
		connector.setAcceptQueueSize(DEFAULT_ACCEPT_QUEUE_SIZE);
		server.addConnector(connector);
		return port;
	}

	public void start() {
		try {
			server.start();
		} catch (Exception e) {
			throw new RuntimeException(
			        "Exception raised while starting instance controller server", e);
		}
	}

	@Override
	public void stop(boolean waitUntilShutdown) {
		try {
			server.stop();
			// Without waitUntilShutdown, stop returns after Jetty's stop call without joining the
			// server.
			if (waitUntilShutdown)
				server.join();
		} catch (Exception e) {
			throw new RuntimeException(
			        "Exception raised while starting instance controller server", e);
		}
	}
}
