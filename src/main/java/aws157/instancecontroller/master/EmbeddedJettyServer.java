/*
 * Wraps an embedded Jetty server as a lifecycle service. serviceInit builds the worker thread pool
 * and a root servlet context, optionally guarded by QoS and DoS filters, and the add methods then
 * attach connectors and servlets to them. serviceInit must run before any add call or
 * serviceStart, because those methods dereference the server and context it creates. Per-instance
 * settings come from the context's ExtraInstanceData, and each null field falls back to its
 * Constants value. serviceStop does nothing when the server was never built.
 */
package aws157.instancecontroller.master;

import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.service.AbstractService;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.DoSFilter;
import org.eclipse.jetty.servlets.QoSFilter;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedJettyServer extends AbstractService {
    private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddedJettyServer.class);
    
    private Server server;
    private ServletContextHandler rootContext;

    public EmbeddedJettyServer(String name) {
        super(name);
    }

    @Override
    public void serviceInit(Context context) {
        final ExtraInstanceData eid = context.getExtraInstanceData();
        // With no ExtraInstanceData, every pool setting takes its Constants default; otherwise
        // each null field falls back on its own. For example, jettyMaxThreads null with
        // jettyMinThreads 5 gives a pool of 5 to 20 threads.
        int idleTimeout = eid == null ? Constants.MAX_JETTY_THREAD_IDLE_TIMEOUT
                : getVal(eid.jettyMaxThreadIdleTimeMs, Constants.MAX_JETTY_THREAD_IDLE_TIMEOUT);
        
        int maxThreads = eid == null ? Constants.MAX_JETTY_THREADS
                : getVal(eid.jettyMaxThreads, Constants.MAX_JETTY_THREADS);
        
        int minThreads = eid == null ? Constants.MIN_JETTY_THREADS
                : getVal(eid.jettyMinThreads, Constants.MIN_JETTY_THREADS);
        
        final QueuedThreadPool pool = new QueuedThreadPool();
        pool.setIdleTimeout(idleTimeout);
        pool.setMaxThreads(maxThreads);
        pool.setMinThreads(minThreads);
        // Worker thread names carry the service name, e.g. external-rpc-server-jetty-worker.
        pool.setName(this.name + "-jetty-worker");
        
        this.server = new Server(pool);
        rootContext = new ServletContextHandler();
        rootContext.setContextPath("/");
        
        // Throttling is enabled only when jettyUseThrottle is explicitly true; a null value counts
        // as off.
        if (eid != null && eid.jettyUseThrottle != null && eid.jettyUseThrottle) {
            FilterHolder qosSetup = new FilterHolder(new QoSFilter());
            // QoSFilter limits concurrent requests to the pool's max thread count, so with the
            // defaults at most 20 requests are processed at once.
            qosSetup.setInitParameter("maxRequests", Integer.toString(pool.getMaxThreads()));
            rootContext.addFilter(qosSetup, "/*", EnumSet.allOf(DispatcherType.class));

            // Throttle the number of requests
            FilterHolder dosSetup = new FilterHolder(new DoSFilter());
            // The throttle wait and throttled-queue size default to the constants when unset.
            dosSetup.setInitParameter("maxWaitMs", Integer.toString(getVal(eid.jettyThrottleBlockTimeMs, 
                    Constants.MAX_WAIT_TIME_IN_REQUEST_QUEUE_SEC)));
            dosSetup.setInitParameter("throttledRequests", Integer.toString(getVal(eid.jettyThrottleQueueSize, 
                    Constants.MAX_REQUEST_QUEUE_SIZE)));
            rootContext.addFilter(dosSetup, "/*", EnumSet.allOf(DispatcherType.class));
        }
        
        server.setHandler(rootContext);
    }

    @Override
    public void serviceStart() throws Exception {
        server.start();
        LOGGER.info("{} started", getName());
    }

    @Override
    public void serviceStop() throws Exception {
        // The null check lets stop run safely when serviceInit was never called.
        if (server != null) {
            server.stop();
            LOGGER.info("{} stopped", getName());
        }
    }

    /**
     * Unboxes an optional override and returns the default when it is null.
     */
    private static int getVal(Integer value, int deflt) {
        return value != null ? value : deflt;
    }
    
    /**
     * Adds a TLS connector that requires client certificates, which makes it mutual TLS; one
     * password unlocks both the key store and the trust store.
     */
    public void addHttpsEndpoint(int port, String keyStore, String trustStore, String password) {
        SslContextFactory sslCtxtFactory = new SslContextFactory.Server();
        sslCtxtFactory.setKeyStorePath(keyStore);
        sslCtxtFactory.setKeyStorePassword(password);
        sslCtxtFactory.setTrustStorePath(trustStore);
        sslCtxtFactory.setTrustStorePassword(password);
        sslCtxtFactory.setNeedClientAuth(true);
        
        HttpConfiguration tlsConfig = new HttpConfiguration();
        tlsConfig.setSecurePort(port);
        tlsConfig.setSecureScheme("https");
        
        // The SslConnectionFactory decrypts the connection and hands plain HTTP/1.1 to the
        // HttpConnectionFactory.
        ServerConnector httpsEndpoint = new ServerConnector(this.server,
                new SslConnectionFactory(sslCtxtFactory, HttpVersion.HTTP_1_1.asString()),
                new HttpConnectionFactory(tlsConfig));
        
        // The OS accept backlog is capped at 20 pending connections for this connector.
        httpsEndpoint.setAcceptQueueSize(Constants.REQUESTS_ACCEPT_SIZE);
        httpsEndpoint.setPort(port);
        this.server.addConnector(httpsEndpoint);
    }

    public void addHttpEndpoint(int port) {
        ServerConnector httpEndpoint = new ServerConnector(this.server);
        httpEndpoint.setAcceptQueueSize(Constants.REQUESTS_ACCEPT_SIZE);
        httpEndpoint.setPort(port);
        this.server.addConnector(httpEndpoint);
    }
    
    /**
     * Registers a servlet class at a path spec with no init parameters; Jetty instantiates the
     * class itself.
     */
    public void addServlet(String context, Class<? extends HttpServlet> servlet) {
        addServlet(context, servlet, Collections.emptyMap());
    }
    
    public void addServlet(String context, Class<? extends HttpServlet> servlet,
            Map<String, String> initParameters) {
        ServletHolder servletHolder = new ServletHolder(servlet);
        servletHolder.setInitParameters(initParameters);
        this.rootContext.addServlet(servletHolder, context);
    }
    
    /**
     * Mounts a Jersey container at the path spec, which scans packageName for resource classes.
     */
    public void addRestContext(String context, String packageName) {
        ServletHolder srvltHolder = new ServletHolder(new ServletContainer());
        srvltHolder.setInitParameter("jersey.config.server.provider.packages", packageName);
        this.rootContext.addServlet(srvltHolder, context);
    }
}
