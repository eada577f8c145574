/*
 * Manages the local Zookeeper daemon and a Curator client connected to it, as a single-threaded
 * service whose work method is the status check. configureZk writes the configuration through the
 * configurator and records the quorum as peers. Only then, and while the daemon reports running,
 * does serviceWork lazily build the client from those peers and copy its connection state into
 * ready. Quorum updates reach the configurator's reconfigure only while ready. stopZk and
 * serviceStop close the client and clear both flags, so configureZk must succeed again before a
 * client is rebuilt.
 */
package aws157.instancecontroller.quorum;

import static aws157.instancecontroller.quorum.ZookeeperDefaults.*;

import aws157.instancecontroller.ApplicationProperties;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.Candidate;
import aws157.instancecontroller.service.SingleThreadedService;
import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.ServiceNannyController;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.BoundedExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZookeeperManagerService extends SingleThreadedService
        implements ZookeeperManager, CuratorQuorumProvider {
    private static Logger log = LoggerFactory.getLogger(ZookeeperManagerService.class);

    private ZookeeperConfiguration zkConfig;
    private ZookeeperConfigurator zkConfigurator;
    /**
     * Created by initializeClient and nulled by stopZkClient. It is touched only inside
     * synchronized methods or from initializeClient, which serviceWork calls under the lock.
     */
    private CuratorFramework zkClient;
    /**
     * Mirrors the Curator connection state. It is written by serviceWork, cleared by stopZkClient
     * and read without locking through isReady, hence volatile.
     */
    private volatile boolean ready;
    /**
     * Set true only after configureZk completes both of its steps, and cleared by stopZkClient.
     */
    private volatile boolean zkConfigured;
    /**
     * Null until configureZk runs. It is replaced by configureZk or setConnectionString and is the
     * source of the Curator connect string.
     */
    private volatile List<ZKPeer> currentQuorum;

    /**
     * Only the ports and directories come from application properties, and every other setting is
     * a ZookeeperDefaults constant. No client exists and no quorum is known until configureZk
     * runs.
     */
    public ZookeeperManagerService(ApplicationProperties appProperties) {
        super("zk-manager-service", ZK_STATUS_CHECK_INTERVAL);

        this.zkConfig = getIcZookeeperConfiguration(appProperties.getZKClientPort(),
                appProperties.getZKQuorumPort(),
                appProperties.getZKElectionPort(),
                appProperties.getZKConfDir(),
                appProperties.getZKDataDir());

        this.zkConfigurator = new DefaultZookeeperConfigurator(this.zkConfig);
        this.zkConfigured = false;
        this.currentQuorum = null;
    }


    private ZookeeperConfiguration getIcZookeeperConfiguration(int clientPort, int quorumPort, int electionPort,
                                                               String confDir, String dataDir) {
        return new ZookeeperConfiguration.Builder()
                .withTickTime(DEFAULT_TICK_TIME)
                .withInitLimit(DEFAULT_INIT_LIMIT)
                .withSyncLimit(DEFAULT_SYNC_LIMIT)
                .withMinSessionTimeout(DEFAULT_MIN_SESSION_TIMEOUT)
                .withMaxSessionTimeout(DEFAULT_MAX_SESSION_TIMEOUT)
                .withMaxClientConnections(DEFAULT_MAX_CLIENT_CONNECTIONS)
                .withClientPort(clientPort)
                .withQuorumPort(quorumPort)
                .withElectionPort(electionPort)
                .withAutoPurgeIntervalHours(DEFAULT_ZK_AUTO_PURGE_INTERVAL_HOURS)
                .withRetainedSnapshotCount(DEFAULT_ZK_AUTO_PURGE_SNAPSHOT_COUNT)
                .withAdminServerEnabled(DEFAULT_ZK_ADMIN_SERVER_ENABLED)
                .withAdminServerPort(DEFAULT_ZK_ADMIN_SERVER_PORT)
                .withConfigDir(confDir)
                .withConfigFileName(CONFIG_FILE_NAME)
                .withDynamicConfigFileName(DYNAMIC_CONFIG_FILE_NAME)
                .withDataDir(dataDir)
                .withSelfIdentityFileName(SELF_IDENTITY_FILE_NAME)
                .build();
    }

    public boolean isZkConfigured() {
        return this.zkConfigured;
    }

    public boolean isZkRunning() {
        // serviceWork treats a daemon that is not running like an unconfigured one and does
        // nothing.
        return ServiceNannyController.isRunning(ZK_DAEMON_NAME);
    }

    /**
     * Start Zookeeper daemon service
     */
    @Override
    public void startZk() {
        try {
            ServiceNannyController.enableProcess(ZK_DAEMON_NAME);
        } catch (IOException ex) {
            throw new RuntimeException("Failed to update service-nanny control files for " + ZK_DAEMON_NAME);
        }
    }

    /**
     * Stop Zookeeper daemon service
     */
    @Override
    public void stopZk() {
        // Closing the client first also clears ready and zkConfigured, so updateCandidates and
        // serviceWork stop acting before the daemon is disabled.
        try {
            // stop zookeeper client first
            stopZkClient();
            ServiceNannyController.disableProcess(ZK_DAEMON_NAME);
        } catch (IOException ex) {
            throw new RuntimeException("Failed to update service-nanny control files for " + ZK_DAEMON_NAME);
        }
    }


    /**
     * Clearing zkConfigured as well as ready means that after any stop, serviceWork stays idle
     * until configureZk succeeds again.
     */
    public synchronized void stopZkClient() {
        this.ready = false;
        zkConfigured = false;
        if (this.zkClient != null) {
            this.zkClient.close();
            // let the next configuration start a fresh client
            this.zkClient = null;
        }
    }

    @Override
    public synchronized void configureZk(List<Candidate> zkQuorum) {
        try {
            // The configurator runs first, so if it throws, currentQuorum and zkConfigured keep
            // their old values. Each candidate becomes a participant peer on this node's own
            // quorum, election and client ports, in candidate order.
            zkConfigurator.configure(getContext(), Candidate.transformToInstanceList(zkQuorum));
            this.currentQuorum = buildZkQuorumBasedOnCandidate(zkQuorum,
                    zkConfig.getQuorumPort(), zkConfig.getElectionPort(), zkConfig.getClientPort());
            zkConfigured = true;
        } catch (Exception ex) {
            throw new RuntimeException("Failed to configure " + ZK_DAEMON_NAME);
        }
    }

    @Override
    public synchronized void reconfigureZk(List<Candidate> zkQuorum) throws Exception {
        // Only the configurator is called. currentQuorum is not touched here and changes only
        // through configureZk or setConnectionString.
        zkConfigurator.reconfigure(getContext(), Candidate.transformToInstanceList(zkQuorum));
    }

    @Override
    public synchronized void updateCandidates(List<Candidate> candidates) {
        // Does nothing before the client has connected, or for a null or empty list.
        // Reconfiguration errors are logged and not rethrown, so callers get no failure signal.
        if (!isReady() || candidates == null || candidates.isEmpty()) return;
        try {
            reconfigureZk(candidates);
        } catch (Exception ex) {
            log.error("Failed to reconfigure Zookeeper", ex);
        }
    }

    List<ZKPeer> buildZkQuorumBasedOnCandidate(List<Candidate> candidates,
                                               int quorumPort, int electionPort, int clientPort) {
        List<ZKPeer> zkPeers = Lists.newArrayList();
        for(Candidate candidate : candidates) {
            zkPeers.add(new ZKPeer(candidate.getId(), candidate.getPrivateDns(),
                    quorumPort, electionPort, clientPort, ZKPeer.Role.PARTICIPANT));
        }

        return zkPeers;
    }

    /**
     * Joins host:clientPort pairs with commas, e.g. peers on host-a and host-b with client port
     * 2181 give "host-a:2181,host-b:2181". A null or empty list returns null, not an empty string.
     */
    String makeConnStrBasedOnZKPeers(List<ZKPeer> zkPeers) {
        if (zkPeers == null || zkPeers.isEmpty()) return null;

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for(ZKPeer zkPeer : zkPeers) {
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            sb.append(zkPeer.getHost()).append(":").append(zkPeer.getClientPort());
        }

        return sb.toString();
    }

    // private methods
    private void initializeClient() {
        // Builds and starts a client only when none exists, so an existing client keeps the
        // connect string it was built with until stopZkClient clears it. Any failure, including
        // the missing-quorum check in getBindInformation, is rethrown with its cause.
        if (this.zkClient == null) {
            try {

                CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder();
                // using bounded exponential back off retry
                builder.connectString(getBindInformation())
                    .connectionTimeoutMs(DEFAULT_ZK_CONNECTION_TIMEOUT)
                    .sessionTimeoutMs(DEFAULT_ZK_SESSION_TIMEOUT)
                    .retryPolicy(new BoundedExponentialBackoffRetry(DEFAULT_ZK_RETRY_INTERVAL,
                            DEFAULT_ZK_RETRY_CEILING, DEFAULT_ZK_RETRY_TIMES));
                this.zkClient = builder.build();
                this.zkClient.start();
            } catch (Exception ex) {
                throw new RuntimeException("Failed to initialize zookeeper client due to exception: " + ex.getMessage(), ex);
            }
        }
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public String getBindInformation() throws IOException {
        // Throws IllegalArgumentException before configureZk has recorded a quorum. An empty
        // recorded quorum passes this check and yields null.
        Preconditions.checkArgument(currentQuorum != null, "Zookeeper quorum cannot be empty");
        String bindInfo = makeConnStrBasedOnZKPeers(currentQuorum);

        log.info("ZK getBindInformation: {}", bindInfo);
        return bindInfo;
    }

    @Override
    protected void serviceInit(Context context) throws Exception {
        super.serviceInit(context);

        // ensure Zk data dir and conf dir are created
        FileUtils.ensureDir(zkConfig.getDataDir().getAbsolutePath());
        FileUtils.ensureDir(zkConfig.getConfigDir().getAbsolutePath());

    }

    @Override
    protected void serviceStart() throws Exception {
        super.serviceStart();
    }

    @Override
    protected void serviceStop() throws Exception {
        super.serviceStop();

        stopZkClient();
    }

    @Override
    protected synchronized boolean serviceWork() throws Exception {

        boolean connected;

        // There is nothing to watch until configuration has succeeded and the daemon is up, and in
        // that case ready keeps its last value.
        if (!zkConfigured || !isZkRunning()) {
            return true;
        }

        // initialize client
        initializeClient();

        // initializeClient has just ensured a client exists. A state change is logged once, when
        // it happens, not on every pass.
        connected = zkClient.getZookeeperClient().isConnected();

        if(connected != ready){
            log.info("{} has changed state to connected={}", ZK_DAEMON_NAME, connected);
            ready = connected;
        }
        return true;
    }

    @Override
    public String getConnectionString() {
        // Only the checked IOException is wrapped. The IllegalArgumentException raised when no
        // quorum is recorded passes through unchanged.
        try {
            return getBindInformation();
        } catch (IOException ex) {
            log.error("Failed to get the connection string", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Called by the Curator client when the connection string changes. The current quorum is
     * refreshed from the ensemble configuration held by Zookeeper.
     *
     * @param connectionString
     */
    @Override
    public synchronized void setConnectionString(String connectionString) {

        log.debug("setConnectionString received {}", connectionString);

        try {
            // The argument is only logged. The quorum is rebuilt from the ensemble configuration
            // bytes Curator reads from the server, decoded with the platform default charset and
            // parsed with this node's client port. Any failure, including a null client, is logged
            // and leaves currentQuorum unchanged.
            byte[] zkConfigBytes = (byte[]) this.zkClient.getConfig().forEnsemble();
            String zkConfigStr = new String(zkConfigBytes);
            this.currentQuorum = DefaultZookeeperConfigurator.parseZookeeperConfiguration(zkConfigStr, this.zkConfig.getClientPort());
        } catch (Exception ex) {
            log.error("Failed to read zookeeper configuration from quorum", ex);
        }
    }

    /**
     * Server list updates by the Curator client are disabled.
     *
     * @return false always
     */
    @Override
    public boolean updateServerListEnabled() {
        return false;
    }
}
