/*
 * Holds the Hadoop, HDFS and YARN property key names that the controller reads or writes, together
 * with a few fixed values for those keys. Most constants are key strings. Some are values instead:
 * the namenode and resourcemanager ids, a cluster name, and fully qualified class names for the
 * ZooKeeper state store and the RM failover proxy provider. The class has no methods, so nothing
 * here depends on call order.
 */
package aws157.instancecontroller.distribution.traditional.app.hadoop;

public class HadoopConfiguration {
    /**
     * Hadoop treats fs.default.name as the older, deprecated alias of fs.defaultFS, so both keys
     * are kept in case a config sets either one.
     */
    public static final String FS_DEFAULT_NAME_KEY = "fs.default.name";
    public static final String FS_DEFAULT_FS_KEY = "fs.defaultFS";

    /**
     * A value rather than a property key, usable as an HA nameservice or cluster id.
     */
    public static final String CLUSTER_NAME = "emr-cluster";
    public static final String HA_ZOOKEEPER_QUORUM = "ha.zookeeper.quorum";

    /**
     * Namenode ids used as key suffixes in HDFS HA, e.g.
     * dfs.namenode.rpc-address.<nameservice>.nn1.
     */
    public static final String NN1 = "nn1";
    public static final String NN2 = "nn2";
    /**
     * NN1 and NN2 joined by a comma. If either id changes, this list must change with it or the
     * ids will not match the suffixed keys.
     */
    public static final String NNs = "nn1,nn2";

    /**
     * In HA mode Hadoop expects the nameservice and namenode id appended to these base keys, so
     * they are prefixes rather than complete keys there.
     */
    public static final String DFS_NAMENODE_RPC_ADDRESS = "dfs.namenode.rpc-address";
    public static final String DFS_NAMENODE_HTTP_ADDRESS = "dfs.namenode.http-address";
    public static final String DFS_NAMESERVICES = "dfs.nameservices";
    public static final String DFS_HA_NAMENODES = "dfs.ha.namenodes";
    public static final String DFS_NAMENODE_SHARED_EDITS_DIR = "dfs.namenode.shared.edits.dir";
    public static final String DFS_JOURNALNODE_EDITS_DIR = "dfs.journalnode.edits.dir";
    public static final String DFS_CLIENT_FAILOVER_PROXY_PROVIDER = "dfs.client.failover.proxy.provider";
    public static final String DFS_HA_FENCING_METHODS = "dfs.ha.fencing.methods";
    public static final String DFS_HA_AUTOMATIC_FAILOVER_ENABLED = "dfs.ha.automatic-failover.enabled";
    public static final String DFS_DATA_DIR_KEY = "dfs.data.dir";

    public static final String YARN_RESOURCE_MANAGER_WEBAPP_ADDRESS = "yarn.resourcemanager.webapp.address";
    public static final String YARN_RESOURCE_MANAGER_ADDRESS = "yarn.resourcemanager.address";
    public static final String YARN_RESOURCE_MANAGER_TRACKER = "yarn.resourcemanager.resource-tracker.address";
    public static final String YARN_RESOURCE_MANAGER_SCHEDULER_ADDRESS = "yarn.resourcemanager.scheduler.address";
    public static final String YARN_RESOURCE_MANAGER_ADMIN_ADDRESS = "yarn.resourcemanager.admin.address";
    public static final String YARN_RESOURCE_MANAGER_HA_ENABLED = "yarn.resourcemanager.ha.enabled";
    public static final String YARN_RESOURCE_MANAGER_CLUSTER_ID = "yarn.resourcemanager.cluster-id";
    public static final String YARN_RESOURCE_MANAGER_HA_RM_IDS = "yarn.resourcemanager.ha.rm-ids";
    /**
     * The rm1 and rm2 suffixes here and in the webapp keys below must match the ids listed in
     * RM1_RM2.
     */
    public static final String YARN_RESOURCE_MANAGER_HOSTNAME_RM1 = "yarn.resourcemanager.hostname.rm1";
    public static final String YARN_RESOURCE_MANAGER_HOSTNAME_RM2 = "yarn.resourcemanager.hostname.rm2";
    public static final String YARN_RESOURCE_MANAGER_ZK_ADDRESS = "yarn.resourcemanager.zk-address";
    public static final String YARN_RESOURCE_MANAGER_WEBAPP_ADDRESS_RM1 = "yarn.resourcemanager.webapp.address.rm1";
    public static final String YARN_RESOURCE_MANAGER_WEBAPP_ADDRESS_RM2 = "yarn.resourcemanager.webapp.address.rm2";
    public static final String YARN_RESOURCE_MANAGER_RECOVERY_ENABLED = "yarn.resourcemanager.recovery.enabled";
    public static final String YARN_RESOURCE_MANAGER_STORE_CLASS = "yarn.resourcemanager.store.class";
    /**
     * A class name stored as the value of YARN_RESOURCE_MANAGER_STORE_CLASS, not a key.
     */
    public static final String YARN_RESOURCE_MANAGER_STORE_ZKSTORE = "org.apache.hadoop.yarn.server.resourcemanager.recovery.ZKRMStateStore";
    public static final String YARN_CLIENT_FAILOVER_PROXY_PROVIDER = "yarn.client.failover-proxy-provider";
    /**
     * A class name stored as the value of YARN_CLIENT_FAILOVER_PROXY_PROVIDER, not a key.
     */
    public static final String YARN_CLIENT_RM_FAILOVER_PROXY_PROVIDER = "org.apache.hadoop.yarn.client.ConfiguredRMFailoverProxyProvider";
    public static final String YARN_WEB_PROXY_ADDRESS = "yarn.web-proxy.address";
    /**
     * The value for YARN_RESOURCE_MANAGER_HA_RM_IDS, a comma-separated list of the two RM ids.
     */
    public static final String RM1_RM2 = "rm1,rm2";
    public static final String YARN_LOG_SERVER_URL = "yarn.log.server.url";
    public static final String YARN_NODE_MANAGER_LOCAL_DIRS = "yarn.nodemanager.local-dirs";

    public static final String YARN_LABEL_ENABLED = "yarn.label.enabled";
    public static final String NM_NODE_LABELS = "yarn.nodemanager.labels";
    public static final String MR_AM_LABELS = "yarn.app.mapreduce.am.labels";

    /**
     * Job-history backup key for the MapReduce application master; its defaults are in
     * HadoopDefaultConfiguration.
     */
    public static final String MR_AM_JHS_BACKUP_ENABLED = "yarn.app.mapreduce.am.jhs.backup.enabled";
    public static final String MR_AM_JHS_BACKUP_DIR = "yarn.app.mapreduce.am.jhs.backup-dir";
    public static final String MAPREDUCE_JOB_HISTORY_ADDRESS = "mapreduce.jobhistory.address";
    public static final String MAPREDUCE_JOB_HISTORY_WEBAPP_ADDRESS = "mapreduce.jobhistory.webapp.address";
}
