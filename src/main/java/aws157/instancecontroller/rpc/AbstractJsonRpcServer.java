/*
 * Runs an embedded Jetty HTTP server that answers RPC calls. The constructor builds a bounded
 * thread pool and a single non-blocking connector from a Configuration, then installs one
 * RpcHandler that maps request paths to RpcMethod objects. Callers register methods with
 * addMethod, then call start(), and later stop(). The server, connector and handler live as long
 * as this object.
 */
package aws157.instancecontroller.rpc;

import aws157.instancecontroller.util.Stoppable;

import java.util.concurrent.TimeUnit;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.thread.QueuedThreadPool;

public class AbstractJsonRpcServer implements Stoppable {
	
	/**
	 * Mutable settings bean. The constructor copies its values into Jetty objects and keeps no
	 * reference to it, so changes made later do not affect a server that is already built.
	 */
	public static class Configuration {
		int jettyMaxThreadIdleTimeMs = 60000;
		int jettyMaxThreads = 10;
		int jettyMinThreads = 1;
		/**
		 * Converts 10 seconds to milliseconds, giving 10000.
		 */
		int jettyThrottleBlockTimeMs = (int) TimeUnit.MILLISECONDS
				.convert(10, TimeUnit.SECONDS);
		int jettyThrottleQueueSize = 100;
		int port = 8321;
		/**
		 * Backlog handed to the connector for connections still waiting to be accepted.
		 */
		int acceptQueueSize = 20;
		private boolean useThrottle;

		public int getJettyMaxThreadIdleTimeMs() {
			return jettyMaxThreadIdleTimeMs;
		}

		public void setJettyMaxThreadIdleTimeMs(int jettyMaxThreadIdleTimeMs) {
			this.jettyMaxThreadIdleTimeMs = jettyMaxThreadIdleTimeMs;
		}

		public int getJettyMaxThreads() {
			return jettyMaxThreads;
		}

		public void setJettyMaxThreads(int jettyMaxThreads) {
			this.jettyMaxThreads = jettyMaxThreads;
		}

		public int getJettyMinThreads() {
			return jettyMinThreads;
		}

		public void setJettyMinThreads(int jettyMinThreads) {
			this.jettyMinThreads = jettyMinThreads;
		}

		public boolean getUseThrottle() {
			return useThrottle;
		}

		public void setUseThrottle(boolean useThrottle) {
			this.useThrottle = useThrottle;
		}

		public int getJettyThrottleBlockTimeMs() {
			return jettyThrottleBlockTimeMs;
		}

		public void setJettyThrottleBlockTimeMs(int jettyThrottleBlockTimeMs) {
			this.jettyThrottleBlockTimeMs = jettyThrottleBlockTimeMs;
		}

		public int getJettyThrottleQueueSize() {
			return jettyThrottleQueueSize;
		}

		public void setJettyThrottleQueueSize(int jettyThrottleQueueSize) {
			this.jettyThrottleQueueSize = jettyThrottleQueueSize;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		/**
		 * Fluent form of setPort that returns this bean, e.g.
		 * newDefaultConfiration().withPort(9000).
		 */
		public Configuration withPort(int port) {
			this.port = port;
			return this;
		}

		public int getAcceptQueueSize() {
			return acceptQueueSize;
		}

		public void setAcceptQueueSize(int acceptQueueSize) {
			this.acceptQueueSize = acceptQueueSize;
		}
	}

	private final Server server = new Server();

	private final RpcHandler servletHandler;

	public AbstractJsonRpcServer(Configuration configuration) {
		// Thread limits come from the configuration. With the defaults the pool keeps between 1
		// and 10 threads and retires idle ones after 60000 ms.
		QueuedThreadPool pool = new QueuedThreadPool();
		pool.setMaxIdleTimeMs((int) configuration.getJettyMaxThreadIdleTimeMs());
		pool.setMaxThreads(configuration.getJettyMaxThreads());
		pool.setMinThreads(configuration.getJettyMinThreads());
		pool.setName("arpc");
		server.setThreadPool(pool);
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setPort(configuration.getPort());
		connector.setAcceptQueueSize(configuration.getAcceptQueueSize());
		server.addConnector(connector);
		servletHandler = new RpcHandler();
		server.addHandler(servletHandler);
	}

	public void addMethod(String path, RpcMethod method) {
		servletHandler.addMethod(path, method);
	}

	public void start() {
		try {
			server.start();
		} catch (Exception e) {
			throw new RuntimeException(
					"Exception raised while starting instance controller json rpc server",
					e);
		}

	}

	@Override
	public void stop(boolean join) {
		try {
			server.stop();
			if (join)
				server.join();
		} catch (Exception e) {
			throw new RuntimeException(
					"Exception raised while starting instance controller server",
					e);
		}
	}

	public static Configuration newDefaultConfiration() {
		return new Configuration();
	}

	/**
	 * Reads the port from the only connector added in the constructor, so it reports the listening
	 * port once start() has succeeded.
	 */
	public int getPort() {
		return server.getConnectors()[0].getLocalPort();
	}

}
