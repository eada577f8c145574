/*
 * Constants shared by the quorum code. ZookeeperManagerService feeds the server settings, file
 * names and admin server settings into a ZookeeperConfiguration builder. It also uses the daemon
 * name for process control, passes the status interval to its base service, and uses the client
 * values for its Curator connection.
 */
package aws157.instancecontroller.quorum;

public class ZookeeperDefaults {

    // default zookeeper configuration
    public static final int DEFAULT_TICK_TIME = 2000;
    public static final int DEFAULT_INIT_LIMIT = 10;
    public static final int DEFAULT_SYNC_LIMIT = 5;
    public static final int DEFAULT_MIN_SESSION_TIMEOUT = 4000;
    public static final int DEFAULT_MAX_SESSION_TIMEOUT = 180000;
    public static final int DEFAULT_MAX_CLIENT_CONNECTIONS = 4000;

    public static final int DEFAULT_ZK_AUTO_PURGE_INTERVAL_HOURS = 6;         // 6 hours
    public static final int DEFAULT_ZK_AUTO_PURGE_SNAPSHOT_COUNT = 3;         // 3 copies of snapshots

    public static final String ZK_DAEMON_NAME = "ic-zookeeper-quorum";
    public static final int ZK_STATUS_CHECK_INTERVAL = 1000;            // 1 seconds

    public static final String CONFIG_FILE_NAME = "ic-zookeeper-quorum.cfg";
    public static final String DYNAMIC_CONFIG_FILE_NAME= "ic-zookeeper-quorum.cfg.dynamic";
    public static final String SELF_IDENTITY_FILE_NAME = "myid";

    public static final boolean DEFAULT_ZK_ADMIN_SERVER_ENABLED = true;
    public static final int DEFAULT_ZK_ADMIN_SERVER_PORT = 18888;

    // client configuration
    public static final int DEFAULT_ZK_SESSION_TIMEOUT = 60*1000;      // 60 seconds
    public static final int DEFAULT_ZK_CONNECTION_TIMEOUT = 15*1000;   // 15 seconds
    public static final int DEFAULT_ZK_RETRY_TIMES = 5;
    /**
     * Used as the base sleep of Curator's BoundedExponentialBackoffRetry, with
     * DEFAULT_ZK_RETRY_CEILING as the longest sleep and DEFAULT_ZK_RETRY_TIMES as the retry count.
     * Waits start at 1000 ms, are capped at 60000 ms, and stop after 5 retries.
     */
    public static final int DEFAULT_ZK_RETRY_INTERVAL = 1000;
    public static final int DEFAULT_ZK_RETRY_CEILING = 60*1000;        // 1 minutes
}
