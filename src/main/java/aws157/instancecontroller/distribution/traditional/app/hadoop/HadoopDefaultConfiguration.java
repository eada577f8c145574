/*
 * Supplies default values, such as ports, local paths, flags and ZooKeeper file names, that pair
 * with the keys in HadoopConfiguration. Boolean and list settings are kept as strings so they can
 * be written directly as Hadoop property values. The ZooKeeper flag is the one primitive boolean.
 * There are no methods and no state beyond these constants.
 */
package aws157.instancecontroller.distribution.traditional.app.hadoop;

public class HadoopDefaultConfiguration {

    /**
     * A bare scheme with no "://", so anyone building a URI must add the separator and the
     * host:port.
     */
    public static final String DEFAULT_WEB_SERVICE_URI_SCHEMA = "http";

    /**
     * The RPC port and the web UI port of the MapReduce job history server, i.e. the defaults for
     * mapreduce.jobhistory.address and mapreduce.jobhistory.webapp.address.
     */
    public static final int MAPREDUCE_JOB_HISTORY_DEFAULT_PORT = 10020;
    public static final int MAPREDUCE_JOB_HISTORY_WEBAPP_DEFAULT_PORT = 19888;
    /**
     * "true" is a String because it is written as a Hadoop property value, not parsed here.
     */
    public static final String DEFAULT_MR_AM_JHS_BACKUP_ENABLED = "true";
    public static final String DEFAULT_MR_AM_JHS_BACKUP_DIR = "file:///mnt/var/log/hadoop/history";
    /**
     * One comma-separated value with 27 entries: /mnt, then /mnt1 through /mnt26, each ending in
     * var/lib/hadoop/tmp/nm-local-dir. Adding or removing a mount means editing this single
     * string.
     */
    public static final String YARN_NODE_MANAGER_DEFAULT_LOCAL_DIRS = "/mnt/var/lib/hadoop/tmp/nm-local-dir,/mnt1/var/lib/hadoop/tmp/nm-local-dir,/mnt2/var/lib/hadoop/tmp/nm-local-dir,/mnt3/var/lib/hadoop/tmp/nm-local-dir,/mnt4/var/lib/hadoop/tmp/nm-local-dir,/mnt5/var/lib/hadoop/tmp/nm-local-dir,/mnt6/var/lib/hadoop/tmp/nm-local-dir,/mnt7/var/lib/hadoop/tmp/nm-local-dir,/mnt8/var/lib/hadoop/tmp/nm-local-dir,/mnt9/var/lib/hadoop/tmp/nm-local-dir,/mnt10/var/lib/hadoop/tmp/nm-local-dir,/mnt11/var/lib/hadoop/tmp/nm-local-dir,/mnt12/var/lib/hadoop/tmp/nm-local-dir,/mnt13/var/lib/hadoop/tmp/nm-local-dir,/mnt14/var/lib/hadoop/tmp/nm-local-dir,/mnt15/var/lib/hadoop/tmp/nm-local-dir,/mnt16/var/lib/hadoop/tmp/nm-local-dir,/mnt17/var/lib/hadoop/tmp/nm-local-dir,/mnt18/var/lib/hadoop/tmp/nm-local-dir,/mnt19/var/lib/hadoop/tmp/nm-local-dir,/mnt20/var/lib/hadoop/tmp/nm-local-dir,/mnt21/var/lib/hadoop/tmp/nm-local-dir,/mnt22/var/lib/hadoop/tmp/nm-local-dir,/mnt23/var/lib/hadoop/tmp/nm-local-dir,/mnt24/var/lib/hadoop/tmp/nm-local-dir,/mnt25/var/lib/hadoop/tmp/nm-local-dir,/mnt26/var/lib/hadoop/tmp/nm-local-dir";

    public static final String DEFAULT_YARN_LABEL_ENABLED = "true";
    /**
     * Comma-separated node labels, the default for yarn.app.mapreduce.am.labels, so application
     * masters run only on nodes labelled MASTER or CORE.
     */
    public static final String DEFAULT_MR_AM_LABELS = "MASTER,CORE";

    // YARN
    public static final int YARN_WEB_PROXY_SERVER_DEFAULT_PORT = 9046;
    /**
     * Defaults for the five ResourceManager endpoint keys (webapp, client, admin, resource
     * tracker, scheduler). Each has a distinct port, so all five can share a host.
     */
    public static final int YARN_RESOURCE_MANAGER_WEBAPP_DEFAULT_PORT = 9026;
    public static final int YARN_RESOURCE_MANAGER_ADDRESS_DEFAULT_PORT = 9022;
    public static final int YARN_RESOURCE_MANAGER_ADMIN_DEFAULT_PORT = 9025;
    public static final int YARN_RESOURCE_MANAGER_TRACKER_DEFAULT_PORT = 9023;
    public static final int YARN_RESOURCE_MANAGER_SCHEDULER_DEFAULT_PORT = 9024;

    // HDFS
    public static final int DFS_NAMENODE_RPC_DEFAULT_PORT = 9000;
    /**
     * Defaults for the namenode RPC and HTTP ports and the journal node port used in shared edits
     * URIs.
     */
    public static final int DFS_NAMENODE_HTTP_DEFAULT_PORT = 9101;
    public static final int DFS_JOURNALNODE_DEFAULT_PORT = 8485;

    // Zookeeper
    public static final int DEFAULT_ZK_CLIENT_PORT = 2181;
    /**
     * The peer and leader-election ports, which appear in ZooKeeper server entries beside the
     * client port.
     */
    public static final int DEFAULT_ZK_PEER_PORT = 2888;
    public static final int DEFAULT_ZK_LEADER_PORT = 3888;
    public static final boolean DEFAULT_ZK_ADMIN_SERVER_ENABLED = true;
    public static final int DEFAULT_ZK_ADMIN_SERVER_PORT = 8080;

    /**
     * Data and conf directories. The file names below are resolved against these directories, e.g.
     * zoo.cfg under the conf dir and myid under the data dir.
     */
    public static final String DEFAULT_ZK_DATA_DIR = "/mnt/var/lib/zookeeper/data";
    public static final String DEFAULT_ZK_CONF_DIR = "/home/hadoop/zookeeper/conf";
    public static final String DEFAULT_ZK_CONFIG_FILE_NAME = "zoo.cfg";
    public static final String DEFAULT_ZK_DYNAMIC_CONFIG_FILE_NAME = "zoo.cfg.dynamic";
    public static final String DEFAULT_SELF_IDENTITY_FILE_NAME = "myid";
    /**
     * Auto-purge settings: run every 6 hours and keep the 3 newest snapshots.
     */
    public static final int DEFAULT_ZK_AUTO_PURGE_INTERVAL_HOURS = 6;
    public static final int DEFAULT_ZK_AUTO_PURGE_SNAPSHOT_COUNT = 3;


}
