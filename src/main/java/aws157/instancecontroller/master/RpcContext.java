/*
 * A process-wide static registry through which the RPC layer reaches core components such as the
 * RPC handlers, DAO, health monitor, state store, coordinator and peer manager. Each component has
 * a setter and a getter over a package-visible static field. A getter returns null until its
 * matching setter has run, so wiring must finish before any request needs that component.
 */
package aws157.instancecontroller.master;

import aws157.instancecontroller.collector.MetricConnector;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.GracefulShrink;
import aws157.instancecontroller.coordinator.Coordinator;
import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.instance.PeerManager;
import aws157.instancecontroller.instance.manager.MasterRpcHandler;
import aws157.instancecontroller.instance.manager.SlaveRpcHandler;
import aws157.instancecontroller.monitor.HealthMonitor;
import aws157.instancecontroller.statestore.StateStore;

/**
 * Static context holders, this allows the core system to configure components as necessary so that the RPC
 * servlet can invoke handler methods with minimal plumbing.
 */
public class RpcContext {
    
    /**
     * These are plain statics. A value set on one thread is guaranteed visible to request threads
     * only through some other happens-before edge, such as being set before the server starts.
     * Because they are package-visible, classes in this package can also read them directly,
     * bypassing the getters.
     */
    static MasterRpcHandler masterRpcHandler;
    static SlaveRpcHandler slaveRpcHandler;
    static InstanceControllerDAO icDao;
    static HealthMonitor healthMonitor;
    static StateStore stateStore;
    static Coordinator coordinator;
    static PeerManager peerManager;
    static Context context;
    static GracefulShrink shrinker;
    /**
     * Volatile, so a connector swapped in while requests are running is seen by later reads on
     * other threads.
     */
    static volatile MetricConnector metricConnector;
    
    public static void setMasterRpcHandler(MasterRpcHandler handler) {
        masterRpcHandler = handler;
    }
    
    public static MasterRpcHandler getMasterRpcHandler() {
        return masterRpcHandler;
    }
    
    public static InstanceControllerDAO getIcDao() {
        return icDao;
    }
    
    public static void setIcDao(InstanceControllerDAO dao) {
        icDao = dao;
    }
    
    public static HealthMonitor getHealthMonitor() {
        return healthMonitor;
    }
    
    public static void setHealthMonitor(HealthMonitor m) {
        healthMonitor = m;
    }
    
    public static void setPeerManager(PeerManager p) {
        peerManager = p;
    }
    
    public static PeerManager getPeerManager() {
        return peerManager;
    }
    
    public static void setCoordinator(Coordinator coordinator) {
        RpcContext.coordinator = coordinator;
    }
    
    public static Coordinator getCoordinator() {
        return coordinator;
    }
    
    public static void setStateStore(StateStore stateStore) {
        RpcContext.stateStore = stateStore;
    }
    
    public static StateStore getStateStore() {
        return stateStore;
    }
    
    public static void setContext(Context context) {
        RpcContext.context = context;
    }
    
    public static Context getContext() {
        return context;
    }

    public static void setMetricConnector(MetricConnector mc) {
        metricConnector = mc;
    }
    
    public static MetricConnector getMetricConnector() {
        return metricConnector;
    }
    
    public static SlaveRpcHandler getSlaveRpcHandler() {
        return slaveRpcHandler;
    }
    
    public static void setSlaveRpcHandler(SlaveRpcHandler s) {
        slaveRpcHandler = s;
    }
    
    /**
     * The accessor is named for the graceful shrinker but reads the shrinker field; it returns
     * null until setGracefulShrinker runs.
     */
    public static GracefulShrink getGracefulShrinker() {
        return shrinker;
    }
    
    public static void setGracefulShrinker(GracefulShrink s) {
        shrinker = s;
    }
}
