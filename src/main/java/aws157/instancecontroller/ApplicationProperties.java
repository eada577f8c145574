package aws157.instancecontroller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Centralizes all configurable properties for the instance controller.
 */
public class ApplicationProperties {
    private static final String propertyFileName = "instance-controller.properties";
    /**
     * Resolves to /etc/instance-controller/instance-controller.properties; a file here takes
     * precedence over the bundled copy.
     */
    private static final File defaultPropertyFileLocation = new File(
        "/etc/instance-controller/", propertyFileName);

    private final Properties properties;

    public ApplicationProperties() {
        this(new Properties());
    }

    /**
     * The given Properties is kept, not copied, and every getter reads it on each call, so later
     * changes by the caller show up in subsequent getter results.
     */
    public ApplicationProperties(Properties properties) {
        this.properties = properties;
    }

    /* BEGIN Getters for properties */
    public String getProvisionNodeCommandPath() {
        return properties.getProperty(
            "provision-node.command.path", DefaultSettings.PROVISION_NODE_COMMAND_PATH);
    }

    public String getProvisionNodeLogPath() {
        return properties.getProperty(
            "provision-node.log.path", DefaultSettings.PROVISION_NODE_LOG_PATH);
    }

    public String getProvisionNodeWorkPath() {
        return properties.getProperty(
            "provision-node.work.path", DefaultSettings.PROVISION_NODE_WORK_PATH);
    }

    public String getBootstrapActionsWorkingPath() {
        return properties.getProperty(
            "bootstrap-actions.work.path",
            DefaultSettings.BOOTSTRAP_ACTIONS_WORK_PATH);
    }

    public String getBootstrapActionsLoggingPath() {
        return properties.getProperty(
            "bootstrap-actions.log.path",
            DefaultSettings.BOOTSTRAP_ACTIONS_LOG_PATH);
    }

    public String getSystemActionsWorkingPath() {
        return properties.getProperty(
                "system-actions.work.path",
                DefaultSettings.SYSTEM_ACTIONS_WORK_PATH);
    }

    public String getSystemActionsLoggingPath() {
        return properties.getProperty(
                "system-actions.log.path",
                DefaultSettings.SYSTEM_ACTIONS_LOG_PATH);
    }

    public String getClusterTopologyFilePath() {
        return properties.getProperty(
            "cluster-topology.file.path", DefaultSettings.CLUSTER_TOPOLOGY_FILE_PATH);
    }

    public String getStepRunnerRunDir() {
        return properties.getProperty(
            "step-runner.run-dir", DefaultSettings.STEPRUNNER_RUN_DIR);
    }

    public String getStepRunnerLogDir() {
        return properties.getProperty(
            "step-runner.logs-dir", DefaultSettings.STEPRUNNER_LOG_DIR);
    }

    public String getStepRunnerHadoopJarSearchDir() {
        return properties.getProperty(
            "step-runner.hadoop-jar.search-dir",
            DefaultSettings.STEPRUNNER_HADOOP_JAR_SEARCH_DIR);
    }

    public String getRunStatePusherFilePath() {
        return properties.getProperty(
            "run-state-pusher.file.path", DefaultSettings.RUN_STATEPUSHER_FILE_PATH);
    }

    public String getLog4JConfigFile() {
        // No default: returns null when the key is absent.
        return properties.getProperty("log4j.config.file");
    }

    public String getLockFile() {
        // No default: returns null when the key is absent.
        return properties.getProperty("process.lock.file");
    }

    public String getHeartbeatDir() {
        return properties.getProperty("heartbeat.dir", DefaultSettings.HEARTBEAT_DIR);
    }
    
    public String getICDbDir() {
        return properties.getProperty("ic.db.dir", DefaultSettings.IC_DB_DIR);
    }

    public String getLogPusherDbDir() {
        return properties
                .getProperty("logpusher.db.dir", DefaultSettings.LOGPUSHER_DB_DIR);
    }

    public String getConcurrentStepsConfigPath() {
        return properties.getProperty(
                "concurrent-steps-config.file.path",
                DefaultSettings.CONCURRENT_STEPS_CONFIG_PATH);
    }

    /**
     * Numeric values are parsed on every call, so a non-numeric entry throws NumberFormatException
     * when the getter is called, not when the file is loaded.
     */
    public int getZKClientPort() {
        return Integer.parseInt(
            properties.getProperty("zk.client.port", DefaultSettings.ZK_CLIENT_PORT));
    }

    public int getZKQuorumPort() {
        return Integer.parseInt(
            properties.getProperty("zk.quorum.port", DefaultSettings.ZK_QUORUM_PORT));
    }

    public int getZKElectionPort() {
        return Integer.parseInt(
            properties.getProperty("zk.election.port", DefaultSettings.ZK_ELECTION_PORT));
    }

    public String getZKDataDir() {
        return properties.getProperty("zk.data.dir", DefaultSettings.ZK_DATA_DIR);
    }

    public String getZKConfDir() {
        return properties.getProperty("zk.conf.dir", DefaultSettings.ZK_CONF_DIR);
    }

    public boolean isV2FrameworkEnabled() {
        // Boolean.parseBoolean returns true only for "true" in any case; any other value,
        // misspellings included, gives false without an error.
        return Boolean.parseBoolean(
            properties.getProperty(
                    "ic.v2.framework.enabled",
                    DefaultSettings.IC_V2_FRAMEWORK_ENABLED));
    }

    public int getExternalRpcPort() {
        // Unlike the other ports, this default and the internal one are written here instead of in
        // DefaultSettings.
        return Integer.parseInt(properties.getProperty("external.rpc.port", String.valueOf(8443)));
    }

    public int getInternalRpcPort() {
        return Integer.parseInt(properties.getProperty("internal.rpc.port", String.valueOf(8444)));
    }

    public int getLocalRestPort() {
        return Integer.parseInt(properties.getProperty("local.rest.port", DefaultSettings.DEFAULT_LOCAL_REST_PORT));
    }

    public String getJobFlowStateUpdaterBasePath() {
        return properties.getProperty(
                "jobflow.state.updater.base.path",
                DefaultSettings.JOBFLOW_STATE_UPDATER_BASE_PATH);
    }

    public String getICRunDir() {
        return properties.getProperty("ic.run.dir", DefaultSettings.IC_RUN_PATH);
    }

    public String getICAppsAllocatorType() {
        return properties.getProperty(
                "ic.apps.allocator.type", DefaultSettings.IC_APPS_ALLOCATOR_TYPE);
    }

    public boolean isAppsHAEnabled() {
        return Boolean.parseBoolean(
                properties.getProperty(
                        "apps.ha.enabled", DefaultSettings.APPS_HA_ENABLED));
    }

    public boolean isUseDummyApplicationForEmptyComponents() {
        return Boolean.parseBoolean(
                properties.getProperty(
                        "ic.use.dummy.application.for.empty.components",
                        DefaultSettings.USE_DUMMY_APPLICATION_FOR_EMPTY_COMPONENTS));
    }

    public boolean isEventAuditorEnabled() {
        return Boolean.parseBoolean(
            properties.getProperty(
                "ic.event.auditor.enabled",
                DefaultSettings.EVENT_AUDITOR_ENABLED));
    }

    public String getEventAuditorClassName() {
        return properties.getProperty(
            "ic.event.auditor.class.name",
            DefaultSettings.EVENT_AUDITOR_CLASS_NAME);
    }

    public String getMasterActionStrategy() {
        return properties.getProperty(
                "ic.master.action.strategy",
                DefaultSettings.IC_MASTER_ACTION_STRATEGY);
    }

    public String getExtraInstanceDataPath() {
        return properties.getProperty(
                "ic.extra-instance-data.path",
                DefaultSettings.IC_EXTRA_INSTANCE_DATA_PATH);
    }

    public String getExtraInstanceDataFileName() {
        return properties.getProperty(
                "ic.extra-instance-data.file.name",
                DefaultSettings.IC_EXTRA_INSTANCE_DATA_FILE_NAME);
    }

    public File getExtraInstanceDataFile() { 
        // Path and name are separate keys and can be overridden independently; with both defaults
        // this is /emr/instance-controller/lib/info/extraInstanceData.json.
        return new File(getExtraInstanceDataPath(), getExtraInstanceDataFileName());
    }

    public String getSlaveActionStrategy() {
        return properties.getProperty(
                "ic.slave.action.strategy",
                DefaultSettings.IC_SLAVE_ACTION_STRATEGY);
    }

    public String getKmsEndpoint() {
        // No default: returns null when the key is absent, and the SDK picks the endpoint.
        return properties.getProperty("kms.endpoint");
    }

    public String getS3Endpoint() {
        // No default: returns null when the key is absent, and the SDK picks the endpoint.
        return properties.getProperty("s3.endpoint");
    }
    /* END Getters for properties */

    /**
     * Loads the properties from the supplied {@code InputStream}.
     *
     * @param inputStream the {@code InputStream} to read the properties from.
     * @return an {@code ApplicationProperties} instance containing
     * the properties found in {@code inputStream}
     * @throws IOException if an exception occurred while reading the properties
     * from the {@code InputStream}.
     */
    public static ApplicationProperties fromStream(InputStream inputStream)
            throws IOException {
        ApplicationProperties applicationProperties = new ApplicationProperties();
        // Properties.load reads the stream as ISO 8859-1 and leaves it open; closing it is the
        // caller's job. The instance is fresh, so it holds only the stream's keys.
        applicationProperties.properties.load(inputStream);
        return applicationProperties;
    }

    /**
     * Loads the properties from the supplied {@code File}.
     *
     * @param filePath the {@code File} to read the properties from.
     * @return an {@code ApplicationProperties} instance containing
     * the properties found in {@code filePath}
     * @throws IOException if an exception occurred while reading the properties
     * from the {@code File}.
     */
    public static ApplicationProperties fromFile(File filePath)  throws IOException {
        // Load the properties file from the given path.
        try (InputStream inputStream = new FileInputStream(filePath)) {
            // The try-with-resources closes the file after loading, since fromStream does not.
            return fromStream(inputStream);
        }
    }

    /**
     * Returns an instance of {@code ApplicationProperties} with its properties loaded from
     * the default location or, if none exists, the properties file bundled in the artifact.
     *
     * @return an {@code ApplicationProperties} with its properties loaded from
     * the default location or, if none exists, the properties file bundled in the artifact.
     * @throws IOException if an exception occurred while reading the properties's file.
     */
    public static ApplicationProperties loadDefaultFile() throws IOException {
        // Only existence is checked: a file that exists but cannot be read makes fromFile throw
        // IOException, and the bundled resource is not tried as a fallback.
        if (defaultPropertyFileLocation.exists()) {
            // Load the properties file from the default path.
            return fromFile(defaultPropertyFileLocation);
        } else {
            // Load the properties file bundled in the artifact.
            try (InputStream inputStream =
                         ApplicationProperties.class.getResourceAsStream(
                                 "/" + propertyFileName)) {
                // If the bundled resource is absent, getResourceAsStream yields null and
                // Properties.load throws NullPointerException rather than IOException, so
                // loadDefault does not wrap it.
                return fromStream(inputStream);
            }
        }
    }

    /**
     * Alias of {@link #loadDefaultFile()} that wraps any {@code IOException} within a
     * {@code RuntimeException}.
     *
     * @return an {@code ApplicationProperties} with its properties loaded from
     * the default location or, if none exists, the properties file bundled in the artifact.
     * @throws RuntimeException wrapping an {@code IOException} if one was thrown by
     * {@link #loadDefaultFile()}.
     */
    public static ApplicationProperties loadDefault() {
        try {
            return loadDefaultFile();
        } catch (IOException e) {
            // Lets callers that cannot declare IOException load the defaults; the failure becomes
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Default settings.
     */
    private static class DefaultSettings {
        public static final String IC_EXTRA_INSTANCE_DATA_PATH = "/emr/instance-controller/lib/info";
        public static final String IC_EXTRA_INSTANCE_DATA_FILE_NAME = "extraInstanceData.json";
        private static final String IC_DB_DIR = "/emr/instance-controller/db";
        private static final String LOGPUSHER_DB_DIR = "/emr/logpusher/db";
        private static final String HEARTBEAT_DIR = "/emr/instance-controller/run/heartbeat";

        private static final String CLUSTER_TOPOLOGY_FILE_PATH =
            "/var/lib/aws/emr/cluster-topology.json";

        private static final String PROVISION_NODE_COMMAND_PATH =
            "/var/lib/aws/emr/provision-node";

        private static final String PROVISION_NODE_WORK_PATH =
            "/mnt/var/lib/provision-node";

        private static final String PROVISION_NODE_LOG_PATH =
            "/mnt/var/log/provision-node";

        private static final String BOOTSTRAP_ACTIONS_WORK_PATH =
            "/emr/instance-controller/lib/bootstrap-actions";

        private static final String BOOTSTRAP_ACTIONS_LOG_PATH =
            "/emr/instance-controller/log/bootstrap-actions";

        private static final String SYSTEM_ACTIONS_WORK_PATH =
                "/emr/instance-controller/lib/system-actions";

        private static final String SYSTEM_ACTIONS_LOG_PATH =
                "/emr/instance-controller/log/system-actions";

        private static final String STEPRUNNER_RUN_DIR = "/mnt/var/lib/hadoop";

        private static final String STEPRUNNER_LOG_DIR = "/mnt/var/log/hadoop";

        private static final String STEPRUNNER_HADOOP_JAR_SEARCH_DIR =
                "/var/lib/aws/emr/step-runner/hadoop-jars";

        private static final String CONCURRENT_STEPS_CONFIG_PATH =
            "/mnt/var/lib/instance-controller/public/concurrent_steps.properties";

        private static final String RUN_STATEPUSHER_FILE_PATH =
            "/mnt/var/lib/hadoop-state-pusher/run-hadoop-state-pusher";

        /**
         * Ports are kept as strings because they are passed as getProperty defaults and parsed by
         * the getters.
         */
        private static final String ZK_CLIENT_PORT = "22181";

        private static final String ZK_QUORUM_PORT = "22888";

        private static final String ZK_ELECTION_PORT = "23888";

        private static final String ZK_DATA_DIR = "/emr/instance-controller/lib/zookeeper/data";

        private static final String ZK_CONF_DIR = "/emr/instance-controller/lib/zookeeper/conf";

        private static final String IC_V2_FRAMEWORK_ENABLED = "false";

        /**
         * Same directory as IC_EXTRA_INSTANCE_DATA_PATH; changing one does not change the other.
         */
        private static final String JOBFLOW_STATE_UPDATER_BASE_PATH = "/emr/instance-controller/lib/info";

        private static final String IC_RUN_PATH = "/emr/instance-controller/run";

        private static final String IC_APPS_ALLOCATOR_TYPE = "DEFAULT";

        private static final String APPS_HA_ENABLED = "false";

        private static final String DEFAULT_LOCAL_REST_PORT = "8321";

        private static final String USE_DUMMY_APPLICATION_FOR_EMPTY_COMPONENTS = "false";

        private static final String EVENT_AUDITOR_ENABLED = "false";

        private static final String EVENT_AUDITOR_CLASS_NAME =
            "aws157.instancecontroller.server.audit.DefaultEventAuditor";

        /**
         * The master and slave strategies default alike but are read from separate keys.
         */
        private static final String IC_MASTER_ACTION_STRATEGY = "FCFS";

        private static final String IC_SLAVE_ACTION_STRATEGY = "FCFS";
    }
}
