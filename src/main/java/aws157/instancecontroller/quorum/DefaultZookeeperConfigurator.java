/*
 * Prepares and updates a ZooKeeper ensemble from a list of instances. configure finds this host's
 * server id by matching its EC2 instance ID and writes the myid file. It then writes the static
 * settings and the dynamic server list, building each conf in a temp file and moving it into
 * place. reconfigure connects with Curator, reads the live ensemble config and parses it into
 * ZKPeer entries. When ids or counts differ from the instances, it issues a reconfig with the full
 * new membership, retrying while another reconfig is in progress. Paths and ports come from the
 * ZookeeperConfiguration given to the constructor.
 */
package aws157.instancecontroller.quorum;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.Instance;

import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.BoundedExponentialBackoffRetry;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultZookeeperConfigurator implements ZookeeperConfigurator {

    private static final Logger log = LoggerFactory.getLogger(DefaultZookeeperConfigurator.class);
    /**
     * The start-up connection loop logs a warning on attempts 0, 10, 20 and so on, not on every
     * timed-out wait.
     */
    private static final int LOG_THRESHOLD = 10;
    private static final int MAX_RETRIES = 5;
    private static final int RETRY_INTERVAL_SEC = 1;

    /*
     * Final field names in zookeeper conf file.
     */
    private static final String ZK_TICK_TIME = "tickTime"; // initially in milliseconds
    private static final String ZK_INIT_LIMIT = "initLimit";
    private static final String ZK_SYNC_LIMIT = "syncLimit";
    private static final String ZK_MIN_SESSION_TIMEOUT = "minSessionTimeout"; // ms
    private static final String ZK_MAX_SESSION_TIMEOUT = "maxSessionTimeout"; // ms
    private static final String ZK_MAX_CLIENT_CONNECTIONS = "maxClientCnxns";
    private static final String ZK_DATA_DIR = "dataDir";
    private static final String ZK_DYNAMIC_CONFIG_FILE = "dynamicConfigFile";
    private static final String ZK_ADMIN_SERVER_ENABLED = "admin.enableServer";
    private static final String ZK_ADMIN_SERVER_PORT = "admin.serverPort";

    /*
     * Auto purge property names
     */
    private static final String ZK_AUTO_PURGE_SNAPSHOTS_COUNT = "autopurge.snapRetainCount";
    private static final String ZK_AUTO_PURGE_INTERVAL_HOURS = "autopurge.purgeInterval";

    /**
     * Counts attempts, not retries: the reconfig callable runs at most five times in total, one
     * second apart. Only KeeperException.ReconfigInProgress triggers another try.
     */
    private final Retryer<Void> reconfigRetryer = RetryerBuilder.<Void>newBuilder()
            .retryIfExceptionOfType(KeeperException.ReconfigInProgress.class)
            .withStopStrategy(StopStrategies.stopAfterAttempt(MAX_RETRIES))
            .withWaitStrategy(WaitStrategies.fixedWait(RETRY_INTERVAL_SEC, TimeUnit.SECONDS))
            .build();

    // Should be guaranteed not null
    private ZookeeperConfiguration zkConfig;

    public DefaultZookeeperConfigurator(ZookeeperConfiguration zkConfig) {
        this.zkConfig = zkConfig;
    }

    @Override
    public void configure(Context context, List<Instance> instances) throws Exception {
        log.info("Configuring zookeeper using instances: \n{}", Joiner.on(",").join(instances));
        // The id is resolved before anything is written, so a host missing from the list fails
        // without touching disk.
        int myId = findMyId(context, instances);
        writeZkMyID(myId);
        // Static settings go first; they name the dynamic file that the next line fills with
        // server entries.
        writeZkConf(zkConfig.getConfigFile(), buildStaticZkProperties());
        writeZkConf(zkConfig.getDynamicConfigFile(), buildDynamicZkProperties(instances));
    }

    /**
     * Find self host info in the instance list by matching the instanceId.
     */
    int findMyId(Context context, List<Instance> instances) {
        // Returns the id of the first instance whose instance ID equals this host's EC2 instance
        // ID. An empty list or no match throws RuntimeException.
        for (Instance instance : instances) {
            if (context.getEc2Metadata().getInstanceId().equals(instance.getInstanceId())) {
                return instance.getId();
            }
        }
        throw new RuntimeException("Cannot find myId for myself " + context.getEc2Metadata().getInstanceId());
    }

    private void checkAndCreateDirs() throws IOException {
        File configDir = zkConfig.getConfigDir();
        // A path that exists but is not a directory also fails here, because mkdirs returns false
        // for it.
        if (!configDir.isDirectory() && !configDir.mkdirs()) {
            throw new IOException("Unable to create data dir " + configDir);
        }
        File dataDir = zkConfig.getDataDir();
        if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
            throw new IOException("Unable to create data dir " + dataDir);
        }
    }

    /**
     * Zookeeper needs an myid file under dataDir.
     */
    void writeZkMyID(int myId) throws IOException {
        // Only -1 is rejected. The id is written as decimal text, so id 3 gives a file containing
        // "3" with no newline.
        if (myId == -1) {
            throw new IOException("Zookeeper myId should be non negative");
        }
        checkAndCreateDirs();
        Files.write(Long.toString(myId), zkConfig.getSelfIdentityFile(), Charsets.UTF_8);
    }


    /**
     * Using a tmp file to build zookeeper conf and move to the final name.
     *
     * @param targetFile The zookeeper conf file.
     * @param zkProperties Properties to write to the zookeeper conf
     */
    void writeZkConf(File targetFile, Properties zkProperties) throws IOException {
        // Null or empty properties leave the target file untouched, so the dynamic properties of
        // an empty instance list write nothing.
        if (zkProperties == null || zkProperties.isEmpty()) {
            return;
        }
        checkAndCreateDirs();
        // The temp file sits beside the target with a _tmp suffix, e.g. /conf/zoo.cfg becomes
        // /conf/zoo.cfg_tmp. Writing an empty string first truncates anything left from an earlier
        // failed run.
        File tmpConfFile = new File(targetFile.getAbsoluteFile() + "_tmp");
        Files.write("", tmpConfFile, Charsets.UTF_8);
        // Lines follow the Properties key iteration order, which is hash order rather than
        // insertion order. Values are joined via toString, so File values become their path
        // strings.
        for (Object key : zkProperties.keySet()) {
            try {
                log.info("File {}: {} = {}", targetFile.getName(), key, zkProperties.get(key));
                Files.append(key + "=" + zkProperties.get(key) + "\n", tmpConfFile, Charsets.UTF_8);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new IOException(e);
            }
        }
        // Only a fully written temp file replaces the target, so a failure mid-write throws before
        // this line and leaves the previous conf in place.
        Files.move(tmpConfFile, targetFile);
    }

    Properties buildStaticZkProperties() {
        Properties zkProperties = new Properties();
        // Numeric settings are stored as strings, while dataDir and dynamicConfigFile below are
        // stored as File objects and rely on writeZkConf's string concatenation.
        zkProperties.put(ZK_TICK_TIME, String.valueOf(zkConfig.getTickTime()));
        zkProperties.put(ZK_INIT_LIMIT, String.valueOf(zkConfig.getInitLimit()));
        zkProperties.put(ZK_SYNC_LIMIT, String.valueOf(zkConfig.getSyncLimit()));
        zkProperties.put(ZK_MIN_SESSION_TIMEOUT, String.valueOf(zkConfig.getMinSessionTimeout()));
        zkProperties.put(ZK_MAX_SESSION_TIMEOUT, String.valueOf(zkConfig.getMaxSessionTimeout()));
        zkProperties.put(ZK_MAX_CLIENT_CONNECTIONS, String.valueOf(zkConfig.getMaxClientConnections()));
        zkProperties.put(ZK_AUTO_PURGE_SNAPSHOTS_COUNT, String.valueOf(zkConfig.getRetainedSnapshotCount()));
        zkProperties.put(ZK_AUTO_PURGE_INTERVAL_HOURS, String.valueOf(zkConfig.getAutoPurgeIntervalHours()));
        zkProperties.setProperty(ZK_ADMIN_SERVER_ENABLED, Boolean.toString(zkConfig.isAdminServerEnabled()));
        zkProperties.setProperty(ZK_ADMIN_SERVER_PORT, Integer.toString(zkConfig.getAdminServerPort()));
        zkProperties.put(ZK_DATA_DIR, zkConfig.getDataDir());
        // The absolute form is written here, while dataDir above is written as the File's own path
        // string, relative or not.
        zkProperties.put(ZK_DYNAMIC_CONFIG_FILE, zkConfig.getDynamicConfigFile().getAbsoluteFile());
        return zkProperties;
    }

    Properties buildDynamicZkProperties(List<Instance> instances) {
        Properties zkProperties = new Properties();
        // Each instance becomes one server.<id> key, and a duplicate id overwrites the earlier
        // entry. E.g. id 2, host host-b and ports 2888/3888/2181 give
        // server.2=host-b:2888:3888;2181.
        for (Instance instance : instances) {
            String key = "server." + instance.getId();
            // "server" is from ZK conf. Format is "server.POSITION_ID=ADDRESS:QUORUM_PORT:ELECTION_PORT;CLIENT_PORT"
            zkProperties.setProperty(key, String.format("%s:%d:%d;%d",
                    instance.getPrivateDnsName(),
                    zkConfig.getQuorumPort(),
                    zkConfig.getElectionPort(),
                    zkConfig.getClientPort()
            ));
        }
        return zkProperties;
    }

    @Override
    public void reconfigure(Context context, final List<Instance> instances) throws Exception {
        // E.g. hosts host-a and host-b with client port 2181 give host-a:2181,host-b:2181, so the
        // quorum is reached through the listed instances.
        String connStr = makeConnStr(instances, zkConfig.getClientPort());
        log.info("Build zookeeper connection String: {}", connStr);
        // try-with-resources closes the client once the retries finish or fail;
        // startCuratorFramework also closes it itself on a failed start.
        try (final CuratorFramework curator = createCurator(connStr)) {
            startCuratorFramework(curator);
            // Each retry reruns the whole read, compare and reconfig sequence, so a reconfig
            // completed elsewhere while this one waited is seen and skipped.
            reconfigRetryer.call(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // This is reading the data on demand.
                    String zkConf = new String((byte[]) curator.getConfig().forEnsemble());
                    List<ZKPeer> zkPeerList = parseZookeeperConfiguration(zkConf, zkConfig.getClientPort());
                    if (shouldReconfigure(instances, zkPeerList)) {
                        List<String> newServers = buildNewMembers(instances);
                        log.info("Trying to reconfigure zookeeper for {} with new members: {}",
                                Joiner.on(",").join(Instance.transformToInstanceIds(instances)),
                                Joiner.on(",").join(newServers));
                        // The member list replaces the whole ensemble membership rather than
                        // adding or removing single servers.
                        curator.reconfig().withNewMembers(newServers).forEnsemble();
                        Thread.sleep(1000);
                        // Curator sync's for the latest reconfig data from the server when
                        // getConfig is called.
                        byte[] newConfigData = (byte[]) curator.getConfig().forEnsemble();
                        log.info("Zookeeper configuration after reconfiguration: \n{}", new String(newConfigData));
                    } else {
                        log.info("Zookeeper has already been reconfigured, skip this update");
                    }
                    return null;
                }
            });
        }
    }

    private String makeConnStr(List<Instance> instances, int clientPort) {
        // A null or empty list gives a null connect string rather than an empty one.
        if (instances == null || instances.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Instance info : instances) {
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            sb.append(info.getPrivateDnsName()).append(":").append(clientPort);
        }
        return sb.toString();
    }

    private CuratorFramework createCurator(String connStr) throws IOException {
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder();
        // Connection wait is 15 s and session timeout 60 s. Retries back off from 1 s up to at
        // most 60 s between tries, for up to 5 retries.
        builder.connectString(connStr)
                .connectionTimeoutMs(15000)
                .sessionTimeoutMs(60000)
                .retryPolicy(new BoundedExponentialBackoffRetry(1000, 60000, 5));
        return builder.build();
    }

    private void startCuratorFramework(CuratorFramework curator) {
        try {
            curator.start();
            int attempt = 0;
            // Has no attempt limit: it ends only once connected or when an exception is thrown,
            // such as an interrupt.
            while (!curator.getZookeeperClient().blockUntilConnectedOrTimedOut()) {
                if (attempt % LOG_THRESHOLD == 0) {
                    log.warn("Still trying to connect to quorum.");
                }
                attempt++;
            }
        } catch (Exception e) {
            // The exception is logged, the client is closed and the failure is rethrown to the
            // caller.
            log.warn("Exception caught while initializing Curator", e);
            if (curator != null) {
                curator.close();
            }
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // up the stack still see it.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException("Unable to connect to quorum", e);
        }
    }

    /**
     * Sample:
     * server.1=10.0.1.214:2888:3888:participant
     * server.2=10.0.1.213:2888:3888:participant;0.0.0.0:2182
     * server.3=10.0.1.214:2888:3888:observer;0.0.0.0:2183
     * <p/>
     * The 4th field is the role. The optional part after ';' holds the client address and port.
     * If not present, use the given client port.
     */
    public static List<ZKPeer> parseZookeeperConfiguration(String data, int myClientPort) {
        List<ZKPeer> list = Lists.newArrayList();
        // Splitting on runs of whitespace yields one token per config line. Only tokens starting
        // with server. are parsed; others are ignored.
        List<String> lines = Lists.newArrayList(Splitter.onPattern("\\s+").split(data));
        for (String line : lines) {
            if (line.trim().startsWith("server.")) {
                ZKPeer zkPeer = parseZKPeerFromStr(line.trim(), myClientPort);
                if (zkPeer != null) {
                    list.add(zkPeer);
                }
            }
        }
        return list;
    }

    static ZKPeer parseZKPeerFromStr(String data, int myClientPort) {
        List<String> parts = Lists.newArrayList(Splitter.on("=").split(data));
        // Entries must hold exactly one '='. Anything else throws IllegalArgumentException, which
        // aborts the whole parse.
        Preconditions.checkArgument(parts.size() == 2, "invalid zookeeper configuration %s", data);
        String left = parts.get(0);
        String right = parts.get(1);
        int ZK_PREFIX_LENGTH = "server.".length();
        // The id is the text after server., e.g. server.12 gives 12. Non-numeric text throws
        // NumberFormatException.
        int id = Integer.parseInt(left.substring(ZK_PREFIX_LENGTH));
        List<String> portions = Lists.newArrayList(Splitter.on(";").split(right));
        Preconditions.checkArgument(portions.size() == 1 || portions.size() == 2, "invalid zookeeper configuration %s", data);
        ZKPeer zkPeer;
        if (portions.size() == 1) {
            List<String> FIELDS1 = Lists.newArrayList(Splitter.on(":").split(portions.get(0)));
            Preconditions.checkArgument(FIELDS1.size() == 4, "invalid zookeeper configuration %s", data);
            String host = FIELDS1.get(0);
            int quorumPort = Integer.parseInt(FIELDS1.get(1));
            int electionPort = Integer.parseInt(FIELDS1.get(2));
            // The role is upper-cased to match the enum, so participant and observer both parse
            // and any other word throws IllegalArgumentException.
            ZKPeer.Role role = ZKPeer.Role.valueOf(FIELDS1.get(3).toUpperCase());
            zkPeer = new ZKPeer(id, host, quorumPort, electionPort, myClientPort, role);
        } else {
            List<String> FIELDS1 = Lists.newArrayList(Splitter.on(":").split(portions.get(0)));
            Preconditions.checkArgument(FIELDS1.size() == 4, "invalid zookeeper configuration %s", portions.get(0));
            String host = FIELDS1.get(0);
            int quorumPort = Integer.parseInt(FIELDS1.get(1));
            int electionPort = Integer.parseInt(FIELDS1.get(2));
            ZKPeer.Role role = ZKPeer.Role.valueOf(FIELDS1.get(3).toUpperCase());
            List<String> FIELDS2 = Lists.newArrayList(Splitter.on(":").split(portions.get(1)));
            Preconditions.checkArgument(FIELDS2.size() == 2, "invalid zookeeper configuration %s", portions.get(1));
            int realClientPort = Integer.parseInt(FIELDS2.get(1));
            zkPeer = new ZKPeer(id, host, quorumPort, electionPort, realClientPort, role);
        }
        log.debug("Parsed ZK Peer as {}", zkPeer.toString());
        return zkPeer;
    }

    private boolean shouldReconfigure(List<Instance> candidates, List<ZKPeer> zkPeers) throws Exception {
        // No readable peers counts as needing reconfiguration, so the reconfig is attempted.
        if (zkPeers == null || zkPeers.isEmpty()) {
            log.warn("Could not read the current zookeeper configuration");
            return true;
        }
        // A size difference alone triggers reconfiguration, e.g. three peers against four
        // candidates.
        if (candidates.size() != zkPeers.size()) {
            log.warn("The candidate size {} does match the zookeeper quourm size {}", candidates.size(), zkPeers.size());
            return true;
        }
        Set<Integer> currentIdSet = Sets.newHashSet();
        for (ZKPeer zkPeer : zkPeers) {
            currentIdSet.add(zkPeer.getId());
        }
        // Only ids are compared, not hosts or ports. Peers {1,2,3} against candidates {1,2,4}
        // reconfigure because 4 is new, while the same ids on new hosts do not.
        for (Instance instance : candidates) {
            if (!currentIdSet.contains(instance.getId())) {
                log.debug("Found new zookeeper instance: id: {}, instanceId: {}, host: {}", instance.getId(), instance.getInstanceId(), instance.getPrivateDnsName());
                return true;
            }
        }
        return false;
    }

    private List<String> buildNewMembers(List<Instance> instances) {
        // Entries use the same server.<id>=host:quorum:election;client form as the dynamic file
        // and carry no role field.
        List<String> newServers = Lists.newArrayList();
        for (Instance instance : instances) {
            newServers.add(String.format("server.%d=%s:%d:%d;%d", instance.getId(),
                    instance.getPrivateDnsName(),
                    zkConfig.getQuorumPort(),
                    zkConfig.getElectionPort(),
                    zkConfig.getClientPort()));
        }
        return newServers;
    }
}
