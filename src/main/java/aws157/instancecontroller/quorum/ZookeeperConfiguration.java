/*
 * Holds the settings for one Zookeeper server as an immutable value: timing limits, connection
 * limits, ports, snapshot purge settings, the admin server switch and port, and file locations.
 * Instances are made only through the nested Builder. Its build call rejects any setting left
 * unset and then passes every value to the private constructor. The constructor turns the
 * directory and file-name strings into File objects once, so callers read ready-made paths through
 * the getters instead of joining names themselves.
 */
package aws157.instancecontroller.quorum;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.File;

public class ZookeeperConfiguration {
    /**
     * Timing values are stored exactly as given. Build only checks that they are set, so nothing
     * here enforces positive values or that minSessionTimeout is no larger than maxSessionTimeout.
     */
    private final int tickTime;
    private final int initLimit;
    private final int syncLimit;
    private final int minSessionTimeout;
    private final int maxSessionTimeout;
    private final int maxClientConnections;

    /**
     * Ports are stored with no range check. In ZookeeperManagerService the client, quorum and
     * election ports come from application properties, and the admin port comes from
     * ZookeeperDefaults.
     */
    private final int clientPort;
    private final int quorumPort;
    private final int electionPort;
    private final boolean adminServerEnabled;
    private final int adminServerPort;

    private final int retainedSnapshotCount;
    private final int autoPurgeIntervalHours;

    /**
     * Resolved once in the constructor and fixed for the object's life. configFile and
     * dynamicConfigFile share configDir as their parent, while selfIdentityFile sits under
     * dataDir.
     */
    private final File configDir;
    private final File configFile;
    private final File dynamicConfigFile;

    private final File dataDir;
    private final File selfIdentityFile;

    /**
     * Reachable only from Builder.build, so every instance has passed its null checks. The two
     * directory strings become File objects directly, and the three file names are joined onto
     * them by the helpers below.
     */
    private ZookeeperConfiguration(int tickTime, int initLimit, int syncLimit, int minSessionTimeout,
                                  int maxSessionTimeout, int maxClientConnections, int clientPort, int quorumPort,
                                  int electionPort, int retainedSnapshotCount, int autoPurgeIntervalHours,
                                  boolean adminServerEnabled, int adminServerPort, String configDir,
                                  String configFileName, String dynamicConfigFileName, String dataDir,
                                  String selfIdentityFileName) {
        this.tickTime = tickTime;
        this.initLimit = initLimit;
        this.syncLimit = syncLimit;
        this.minSessionTimeout = minSessionTimeout;
        this.maxSessionTimeout = maxSessionTimeout;
        this.maxClientConnections = maxClientConnections;

        this.retainedSnapshotCount = retainedSnapshotCount;
        this.autoPurgeIntervalHours = autoPurgeIntervalHours;

        this.clientPort = clientPort;
        this.quorumPort = quorumPort;
        this.electionPort = electionPort;
        this.adminServerEnabled = adminServerEnabled;
        this.adminServerPort = adminServerPort;

        this.configDir = new File(configDir);
        this.configFile = getConfigFilePath(configDir, configFileName);
        this.dynamicConfigFile = getDynamicConfigFilePath(configDir, dynamicConfigFileName);

        this.dataDir = new File(dataDir);
        this.selfIdentityFile = getSelfIdentityFilePath(dataDir, selfIdentityFileName);
    }

    /**
     * Each helper joins parent and child with File(String, String), e.g. configDir "/var/zk/conf"
     * and name "ic-zookeeper-quorum.cfg" give "/var/zk/conf/ic-zookeeper-quorum.cfg".
     */
    private File getConfigFilePath(String configDir, String configFileName) {
        return new File(configDir, configFileName);
    }

    private File getDynamicConfigFilePath(String configDir, String dynamicConfigFileName) {
        return new File(configDir, dynamicConfigFileName);
    }

    private File getSelfIdentityFilePath(String dataDir, String selfIdentityFileName) {
        return new File(dataDir, selfIdentityFileName);
    }

    public int getTickTime() {
        return tickTime;
    }

    public int getInitLimit() {
        return initLimit;
    }

    public int getSyncLimit() {
        return syncLimit;
    }

    public int getMinSessionTimeout() {
        return minSessionTimeout;
    }

    public int getMaxSessionTimeout() {
        return maxSessionTimeout;
    }

    public int getMaxClientConnections() {
        return maxClientConnections;
    }

    public int getClientPort() {
        return clientPort;
    }

    public int getQuorumPort() {
        return quorumPort;
    }

    public int getElectionPort() {
        return electionPort;
    }

    public int getRetainedSnapshotCount() {
        return retainedSnapshotCount;
    }

    public int getAutoPurgeIntervalHours() {
        return autoPurgeIntervalHours;
    }

    public boolean isAdminServerEnabled() {
        return this.adminServerEnabled;
    }

    public int getAdminServerPort() {
        return adminServerPort;
    }

    public File getConfigDir() {
        return configDir;
    }

    public File getConfigFile() {
        return configFile;
    }

    public File getDynamicConfigFile() {
        return dynamicConfigFile;
    }

    public File getDataDir() {
        return dataDir;
    }

    public File getSelfIdentityFile() {
        return selfIdentityFile;
    }

    /**
     * Uses boxed fields so that null means "not set yet". Each setter overwrites its field, so the
     * last call wins, and returns the builder for chaining. build does not reset anything, so one
     * builder can produce several independent configurations.
     */
    public static class Builder {
        private Integer tickTime;
        private Integer initLimit;
        private Integer syncLimit;
        private Integer minSessionTimeout;
        private Integer maxSessionTimeout;
        private Integer maxClientConnections;
        private Integer clientPort;
        private Integer quorumPort;
        private Integer electionPort;

        private Integer retainedSnapshotCount;
        private Integer autoPurgeIntervalHours;

        private Boolean adminServerEnabled;
        private Integer adminServerPort;

        private String configDir;
        private String configFileName;
        private String dynamicConfigFileName;
        private String dataDir;
        private String selfIdentityFileName;

        /**
         * Checks all 18 settings in declaration order. The first unset one throws Guava's
         * NullPointerException with no message, and no object is created.
         */
        public ZookeeperConfiguration build() {
            checkNotNull(tickTime);
            checkNotNull(initLimit);
            checkNotNull(syncLimit);
            checkNotNull(minSessionTimeout);
            checkNotNull(maxSessionTimeout);
            checkNotNull(maxClientConnections);
            checkNotNull(clientPort);
            checkNotNull(quorumPort);
            checkNotNull(electionPort);
            checkNotNull(retainedSnapshotCount);
            checkNotNull(autoPurgeIntervalHours);
            checkNotNull(adminServerEnabled);
            checkNotNull(adminServerPort);
            checkNotNull(configDir);
            checkNotNull(configFileName);
            checkNotNull(dynamicConfigFileName);
            checkNotNull(dataDir);
            checkNotNull(selfIdentityFileName);

            // Argument order must match the private constructor exactly. Here
            // retainedSnapshotCount and autoPurgeIntervalHours come before the admin server
            // values, and swapping two int arguments would still compile. The boxed values are
            // unboxed at this call, after the checks above.
            return new ZookeeperConfiguration(tickTime, initLimit, syncLimit, minSessionTimeout,
                                             maxSessionTimeout, maxClientConnections, clientPort, quorumPort,
                                             electionPort, retainedSnapshotCount, autoPurgeIntervalHours,
                                             adminServerEnabled, adminServerPort, configDir, configFileName,
                                             dynamicConfigFileName, dataDir, selfIdentityFileName);
        }

        /**
         * Setters taking Integer or Boolean accept null, which build later rejects.
         */
        public Builder withTickTime(Integer tickTime) {
            this.tickTime = tickTime;
            return this;
        }

        public Builder withInitLimit(Integer initLimit) {
            this.initLimit = initLimit;
            return this;
        }

        public Builder withSyncLimit(Integer syncLimit) {
            this.syncLimit = syncLimit;
            return this;
        }

        public Builder withMinSessionTimeout(Integer minSessionTimeout) {
            this.minSessionTimeout = minSessionTimeout;
            return this;
        }

        public Builder withMaxSessionTimeout(Integer maxSessionTimeout) {
            this.maxSessionTimeout = maxSessionTimeout;
            return this;
        }

        public Builder withMaxClientConnections(Integer maxClientConnections) {
            this.maxClientConnections = maxClientConnections;
            return this;
        }

        public Builder withClientPort(Integer clientPort) {
            this.clientPort = clientPort;
            return this;
        }

        public Builder withQuorumPort(Integer quorumPort) {
            this.quorumPort = quorumPort;
            return this;
        }

        public Builder withElectionPort(Integer electionPort) {
            this.electionPort = electionPort;
            return this;
        }

        public Builder withAdminServerEnabled(Boolean adminServerEnabled) {
            this.adminServerEnabled = adminServerEnabled;
            return this;
        }

        public Builder withAdminServerPort(Integer adminServerPort) {
            this.adminServerPort = adminServerPort;
            return this;
        }

        public Builder withConfigDir(String configDir) {
            this.configDir = configDir;
            return this;
        }

        public Builder withConfigFileName(String configFileName) {
            this.configFileName = configFileName;
            return this;
        }

        public Builder withDynamicConfigFileName(String dynamicConfigFileName) {
            this.dynamicConfigFileName = dynamicConfigFileName;
            return this;
        }

        public Builder withDataDir(String dataDir) {
            this.dataDir = dataDir;
            return this;
        }

        public Builder withSelfIdentityFileName(String selfIdentityFileName) {
            this.selfIdentityFileName = selfIdentityFileName;
            return this;
        }

        /**
         * These two take a primitive int and so cannot pass null. Their fields still start as
         * null, so build fails unless both are called.
         */
        public Builder withRetainedSnapshotCount(int retainedSnapshotCount) {
            this.retainedSnapshotCount = retainedSnapshotCount;
            return this;
        }

        public Builder withAutoPurgeIntervalHours(int autoPurgeIntervalHours) {
            this.autoPurgeIntervalHours = autoPurgeIntervalHours;
            return this;
        }
    }
}
