/*
 * Boots and tears down the instance controller process on one cluster node. The constructor opens
 * the local database and sets up TLS. It starts the external protobuf server on master or
 * private-subnet slave nodes, blocks until ExtraInstanceData is available, then builds the
 * web-service clients, the state updater, the configurator and, on master only, the poller.
 * start() must follow: it registers the shutdown hook, starts monitoring and shutdown threads, and
 * either resumes from a stored configuration or waits for one, through a remote configurator on
 * slaves. The volatile fields are written by the starting thread and read by callbacks and by the
 * shutdown hook, which stops every component, then closes the database, then the web clients.
 */
package aws157.instancecontroller;

import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.client.InstanceControllerInternalClient;
import aws157.instancecontroller.collector.MetricConnector;
import aws157.instancecontroller.collector.MetricConnectorImpl;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.DiskSpaceManager;
import aws157.instancecontroller.common.EmrDiskMounts;
import aws157.instancecontroller.common.HadoopConfigurator;
import aws157.instancecontroller.common.HadoopConnector;
import aws157.instancecontroller.common.HadoopTwoExtraConfigHandler;
import aws157.instancecontroller.common.HeartbeatFileCreator;
import aws157.instancecontroller.common.HeartbeatWatcher;
import aws157.instancecontroller.common.InstanceConfigurator;
import aws157.instancecontroller.common.JobFlowStateUpdater;
import aws157.instancecontroller.common.Poller;
import aws157.instancecontroller.common.RpcConfiguration;
import aws157.instancecontroller.common.ShutdownActionRunner;
import aws157.instancecontroller.common.SpotTerminationNoticePoller;
import aws157.instancecontroller.common.UserLogCleaner;
import aws157.instancecontroller.common.model.InstanceGroupConfigurationEntity;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.config.ConfigSet;
import aws157.instancecontroller.config.ConfigSetFactory;
import aws157.instancecontroller.hadoop.mapred.applicationmaster.MapReduceApplicationMasterClient;
import aws157.instancecontroller.hadoop.mapred.applicationmaster.MapReduceApplicationMasterWebService;
import aws157.instancecontroller.hadoop.mapred.historyserver.HistoryServerClient;
import aws157.instancecontroller.hadoop.mapred.historyserver.HistoryServerWebService;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.ResourceManagerClient;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.ResourceManagerWebService;
import aws157.instancecontroller.master.model.MasterInstanceState;
import aws157.instancecontroller.master.server.ExternalInterfaceServlet;
import aws157.instancecontroller.master.server.InstanceControllerExternalServiceImpl;
import aws157.instancecontroller.master.server.InstanceControllerInternalServiceImpl;
import aws157.instancecontroller.master.server.InternalInterfaceServlet;
import aws157.instancecontroller.master.server.MasterProtoBufServer;
import aws157.instancecontroller.master.steprunner.BootstrapActionLog;
import aws157.instancecontroller.master.steprunner.HadoopJarStepRunner;
import aws157.instancecontroller.master.steprunner.StepExecutionManager;
import aws157.instancecontroller.master.steprunner.StepExecutionManagerConfig;
import aws157.instancecontroller.master.steprunner.StepGarbageCollector;
import aws157.instancecontroller.monitor.InstanceMetricsCollector;
import aws157.instancecontroller.monitor.InstanceMetricsCollectorConfig;
import aws157.instancecontroller.rpc.ConcreteRpcServer;
import aws157.instancecontroller.slave.RemoteInstanceConfigurator;
import aws157.instancecontroller.slave.RemoteInstanceStateUpdater;
import aws157.instancecontroller.util.AppShutDownActioner;
import aws157.instancecontroller.util.ApplicationUtil;
import aws157.instancecontroller.util.Ec2Metadata;
import aws157.instancecontroller.util.HibernateConnector;
import aws157.instancecontroller.util.HibernateDb;
import aws157.instancecontroller.util.RootCauseUtils;
import aws157.instancecontroller.util.S3Wrapper;
import aws157.instancecontroller.util.SslConfigurer;
import aws157.instancecontroller.util.Stoppable;
import aws157.instancecontroller.util.userdata.UserDataProvider;
import aws157.protocolbuffersclient.SSLCredentialsInterface;

import com.amazon.emrloganalytics.common.RootCauseDetector;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instance controller application class. This class manages initialization and disposal of all threads/state objects
 */
public class InstanceController {
    private static Logger log = LoggerFactory.getLogger(InstanceController.class);

    /**
     * Port of the master's internal server and the port slaves dial in createInternalClient; no
     * code in this class reassigns it, so master and slaves rely on the same default.
     */
    private int internalInterfaceServicePort = 8444;
    /**
     * Default port for the external server; replaced by the legacy external port from
     * rpcConfiguration when user data carries one.
     */
    private int externalInterfaceServicePort = 8443;

    private final HeartbeatFileCreator heartbeatFileCreator;

    private final Ec2Metadata ec2Metadata;

    /**
     * Not final because the context may hold null at construction time; it is filled in after the
     * blocking wait in the constructor.
     */
    private ExtraInstanceData extraInstanceData;

    /**
     * The volatile fields below are assigned on the starting thread but read from RPC callbacks,
     * the state callback and the JVM shutdown hook thread, which may run while start() is still
     * partway through.
     */
    private volatile HibernateConnector hibernateConnector;
    private volatile InstanceConfigurator instanceConfigurator;
    private volatile BootstrapActionLog bootstrapActionLog = null; // only exists for master

    private volatile LocalInstanceState.Updater localInstanceStateUpdater;

    private final SslConfigurer sslConfigurer;

    private volatile MasterProtoBufServer masterExternalInterfaceServer;
    private volatile MasterProtoBufServer masterInternalInterfaceServer;

    private volatile StepGarbageCollector stepGarbageCollector;

    private volatile DiskSpaceManager diskSpaceManager;

    private volatile Poller poller;
    private volatile UserLogCleaner userLogCleaner;
    private volatile JobFlowStateUpdater jobFlowStateUpdater;

    private volatile RemoteInstanceConfigurator slaveConfigurator;
    private volatile RemoteInstanceStateUpdater slaveStateUpdater;

    private volatile StepExecutionManager masterStepExecutionManager;
    private volatile ConcreteRpcServer concreteRpcServer;
    private volatile MetricConnector metricConnector;
    /**
     * Created in start(); onShutdownReceived calls it without a null check, so a shutdown request
     * relies on start() having run.
     */
    private ShutdownActionRunner shutdownActionRunner = null;
    /**
     * Created only on master in start(); onShutdownReceived tests isMaster rather than null before
     * using it.
     */
    private AppShutDownActioner appShutDownActioner = null;

    private final Context context;
    private final String instanceId;

    private final ResourceManagerWebService resourceManagerWebService;
    private final HistoryServerWebService historyServerWebService;
    private final MapReduceApplicationMasterWebService mapReduceApplicationMasterWebService;

    private volatile InstanceMetricsCollector instanceMetricsCollector;

    /**
     * Read once from user data at construction; several methods below instead re-read
     * UserDataProvider.getUserData() directly.
     */
    private final boolean isMaster;
    private final boolean isSlave;

    /**
     * Order matters: the database connector, TLS setup, heartbeat creator and step garbage
     * collector must all exist before startExternalProtoBufServer runs, because it passes them to
     * the external service.
     */
    public InstanceController(Context context) throws IOException {
        this.context = context;

        this.ec2Metadata = context.getEc2Metadata();
        this.extraInstanceData = context.getExtraInstanceData();

        String icDbDir = context.getApplicationProperties().getICDbDir();
        // Opened in the directory from application properties; every database-backed component
        // below takes its connector from this object.
        hdb = new HibernateDb(icDbDir, true);

        this.isMaster = UserDataProvider.getUserData().isMaster;
        this.isSlave = UserDataProvider.getUserData().isSlave;

        instanceId = ec2Metadata.getInstanceId();

        this.sslConfigurer = new SslConfigurer(UserDataProvider.getUserData());
        // TLS setup failures are only logged, so construction continues and later credential
        // lookups work with whatever state configure() left behind.
        try {
            this.sslConfigurer.configure();
        } catch (InvalidKeySpecException | NoSuchAlgorithmException | KeyStoreException | CertificateException e) {
            log.error(e.getClass().getName(), e);
        }
        this.heartbeatFileCreator = new HeartbeatFileCreator(context.getApplicationProperties().getHeartbeatDir());
        hibernateConnector = hdb.getHibernateConnector();
        stepGarbageCollector = new StepGarbageCollector(context, hibernateConnector);

        ApplicationUtil.initializeS3Policies(hibernateConnector, ec2Metadata);
        ApplicationUtil.initializeS3DebuggingPolicies(hibernateConnector, ec2Metadata);

        // Slaves start the external server only in private-subnet clusters; it comes up before the
        // blocking wait below, so it is already listening while the constructor is blocked.
        if (isMaster || (isSlave && UserDataProvider.getUserData().isPrivateSubnetCluster)) {
            startExternalProtoBufServer();
        }

        // Without extra instance data, block until the cluster manager delivers it
        if (context.getExtraInstanceData() == null) {
            log.info("ExtraInstanceData is null, will wait for call from clustermanager");
            // The loaded value is also stored back into the context, because later code such as
            // loadExistingConfigSet and the framework check below reads it from the context rather
            // than from this field.
            this.extraInstanceData = ApplicationUtil.waitForExtraInstanceDataAndLoad(context);
            context.setExtraInstanceData(extraInstanceData);
        } else {
            this.extraInstanceData = context.getExtraInstanceData();
            log.info("ExtraInstanceData is already initialized: {}", this.extraInstanceData.writeToJsonString());
        }

        if (ApplicationUtil.isV2FrameworkEnabled(context.getApplicationProperties(), context.getExtraInstanceData())) {
            log.info("v2 framework enabled, restarting");
            // Exits with status 0 before start() registers the shutdown hook, so none of this
            // class's cleanup runs, and the web clients, state updater and poller are never built.
            System.exit(0);
        }

        resourceManagerWebService = new ResourceManagerClient(context);
        historyServerWebService = new HistoryServerClient(context);
        mapReduceApplicationMasterWebService = new MapReduceApplicationMasterClient(context);
        // The metric connector is built on every node but started only on master, in
        // startApplicationMetricsCollector; onShutdownReceived still stops it on every node.
        metricConnector = new MetricConnectorImpl(context, resourceManagerWebService, historyServerWebService,
                mapReduceApplicationMasterWebService);

        localInstanceStateUpdater = new LocalInstanceState.Updater(
                hibernateConnector, extraInstanceData, new LocalInstanceState.Callback() {
            // Runs on whichever thread updates the record. bootstrapActionLog is set only in
            // start() on master, so updates before that point, and all updates on slaves, are not
            // forwarded.
            @Override
            public void onUpdate(InstanceControllerProtos.CommonInstanceRecord before,
                    InstanceControllerProtos.CommonInstanceRecord after) {
                if (bootstrapActionLog != null) { // only exists on master
                    bootstrapActionLog.onInstanceRecordUpdated(instanceId, before, after);
                }
            }
        });
        instanceConfigurator = new InstanceConfigurator(context, hibernateConnector,
                localInstanceStateUpdater, resourceManagerWebService, this);

        if (isMaster) {
            log.info("Starting poller...");
            // poller stays null on non-master nodes and is passed as null to the external service
            // below.
            poller = new Poller(context, hibernateConnector, resourceManagerWebService);
        }
        // Must run after the configurator and the metric connector exist, since the external
        // service receives them here.
        InstanceControllerExternalServiceImpl.completeInitialization(instanceConfigurator, metricConnector, poller);
    }

    private void startExternalProtoBufServer() {
        log.info("Starting external masterProtoBufServer");

        // The uplink heartbeat watcher is published on the metrics context before the external
        // service is initialized with it.
        HeartbeatWatcher icHeartbeatWatcher = heartbeatFileCreator.createUplinkWatcher();
        context.getMetricsContext().setIcHeartbeatWatcher(icHeartbeatWatcher);
        InstanceControllerExternalServiceImpl.initialize(this, hibernateConnector, icHeartbeatWatcher, context,
                stepGarbageCollector);

        RpcConfiguration rpcConfig = UserDataProvider.getUserData().rpcConfiguration;
        if (rpcConfig != null) {
            // Only the external port is overridden from rpcConfiguration; the internal port keeps
            // its default.
            externalInterfaceServicePort = rpcConfig.legacyExternalInstanceControllerServicePort;
        }

        SSLCredentialsInterface sslCredentials = null;
        // When user data has a nodeTlsContext, null credentials are passed to the server instead
        // of the configurator's CM-to-master credentials.
        if (UserDataProvider.getUserData().nodeTlsContext == null) {
            sslCredentials = sslConfigurer.getSslCredentialsForCmICMasterServer();
        }
        masterExternalInterfaceServer
                = new MasterProtoBufServer(ExternalInterfaceServlet.class,
                externalInterfaceServicePort, sslCredentials);
        masterExternalInterfaceServer.start();
    }

    /**
     * Called once after construction. The shutdown hook is registered first, so every thread
     * started after it is stopped on JVM exit.
     */
    public void start() throws IOException {
        log.info("Starting InstanceController...");

        EmrDiskMounts.checkEmrDiskMountsNoThrow();
        addShutdownHook();

        // Created before startInternalProtoBufServer, which hands it to the internal service; from
        // here on the state-update callback also forwards to it.
        if (isMaster) {
            // do not stop or join on this thread during shutdown
            bootstrapActionLog = new BootstrapActionLog(context, instanceId, hibernateConnector);
        }

        instanceMetricsCollector = new InstanceMetricsCollector(
                InstanceMetricsCollectorConfig.loadDefault(), context.getMetricsContext());
        instanceMetricsCollector.start();

        // Started on every node and stopped again in doShutdownAllThreads.
        context.getMetricsContext().getMonitorReactionExecutor().start();

        if (isMaster) {
            appShutDownActioner = new AppShutDownActioner(context, localInstanceStateUpdater);
            appShutDownActioner.start();
        }
        shutdownActionRunner = new ShutdownActionRunner();
        shutdownActionRunner.start();

        // Three outcomes follow. A stored configuration resumes all threads now. A slave that is
        // not also master starts a RemoteInstanceConfigurator backed by a client to the master.
        // Any other node, including one flagged both master and slave, waits for ConfigureMaster.
        boolean alreadyConfigured = instanceConfigurator.hasAlreadyBeenConfigured();
        if (alreadyConfigured) {
            log.info("InstanceController is already configured");
            // Restores the config set and component names into the context before any thread of
            // either phase is started.
            loadExistingConfigSet();
            S3Wrapper s3 = S3Wrapper.createInstance(context, true);
            startThreadsBeforeConfigure(s3);
            // Both thread phases run back to back here because configuration has already happened.
            startThreadsAfterConfigure(new HadoopConnector(), s3);

            SpotTerminationNoticePoller.createAndStartIfSPOT(hibernateConnector);
        } else if (isSlave && !isMaster) {
            log.info("Slave InstanceController is not configured, starting slaveConfigurator and waiting");
            slaveConfigurator = new RemoteInstanceConfigurator(context,
                    createInternalClient(), hibernateConnector, instanceConfigurator);
            slaveConfigurator.start();
        } else {
            log.info("Master InstanceController is not configured, waiting for ConfigureMaster");
        }

        if (isMaster) {
            // Runs on every master start, configured or not, before the internal server comes up.
            MasterInstanceState.ensureExists(hibernateConnector);

            startInternalProtoBufServer();
        }
        // Disk space management starts on every node, whatever the configuration state.
        diskSpaceManager = new DiskSpaceManager(context.getApplicationProperties());
        diskSpaceManager.start();
        log.info(String.format("%s InstanceController on %s started and %s configured",
                isMaster ? "Master" : "Slave",
                instanceId,
                alreadyConfigured ? "already" : "to be"));
        log.debug("InstanceController successfully started");
    }

    /**
     * Reads all stored instance group configurations, picks the one matching this instance's group
     * id and builds a ConfigSet from it. Site config entries win when present: a group with two
     * site entries ignores its component configurations, while a group with none falls back to
     * them. Hadoop 2 extra settings are applied on top when the handler accepts the extra instance
     * data.
     */
    private void loadExistingConfigSet() {
        List<InstanceControllerProtos.InstanceGroupConfiguration> instanceGroupConfigurations =
                InstanceGroupConfigurationEntity.fetchAll(hibernateConnector);
        InstanceControllerProtos.InstanceGroupConfiguration instanceGroupConfiguration =
                HadoopConfigurator.getInstanceGroupConfig(instanceGroupConfigurations, context.getExtraInstanceData().instanceGroupId);
        List<InstanceControllerProtos.HadoopConfigEntry> hadoopConfig = instanceGroupConfiguration.getSiteConfigList();
        ConfigSet configSet;
        if (hadoopConfig != null && !hadoopConfig.isEmpty()) {
            log.info("Parsing SiteConfigs.");
            configSet = ConfigSetFactory.create(hadoopConfig);
        } else {
            log.info("Parsing ComponentConfigurations.");
            List<InstanceControllerProtos.ComponentConfiguration> componentConfig = instanceGroupConfiguration.getConfigurationsList();
            configSet = ConfigSetFactory.create(componentConfig);
        }

        HadoopTwoExtraConfigHandler hadoopTwoExtraConfigHandler = new HadoopTwoExtraConfigHandler();
        if (hadoopTwoExtraConfigHandler.shouldHandle(context.getExtraInstanceData())) {
            hadoopTwoExtraConfigHandler.applyHadoopConfigUpdates(configSet, context.getExtraInstanceData());
        }

        context.setConfigSet(configSet);
        context.setComponentNames(instanceGroupConfiguration.getComponentNamesList());
    }

    public void startThreadsBeforeConfigure(S3Wrapper s3) {
        // The RPC server reports shutdown requests and log-push completion through these two
        // callbacks.
        Runnable onShutdownCallback = new Runnable() {
            @Override
            public void run() {
                onShutdownReceived();
            }
        };
        Runnable onLogpusherDoneCallback = new Runnable() {
            @Override
            public void run() {
                // Null on master, and also until the block below assigns it, so a log-push
                // completion that arrives early is ignored.
                if (slaveStateUpdater != null) {
                    slaveStateUpdater.runImmediately();
                }
            }
        };

        concreteRpcServer = new ConcreteRpcServer(
                context,
                ConcreteRpcServer.newDefaultConfiration(),
                onShutdownCallback,
                onLogpusherDoneCallback,
                metricConnector,
                hibernateConnector);
        concreteRpcServer.start();

        // Same slave-but-not-master test as in start(); this watcher replaces any watcher that
        // startExternalProtoBufServer set on the metrics context.
        if ((UserDataProvider.getUserData().isSlave) && (!UserDataProvider.getUserData().isMaster)) {
            log.info("Starting slaveStateUpdater");
            HeartbeatWatcher icHeartbeatWatcher = heartbeatFileCreator.createUplinkWatcher();
            context.getMetricsContext().setIcHeartbeatWatcher(icHeartbeatWatcher);
            slaveStateUpdater = new RemoteInstanceStateUpdater(context, hibernateConnector, icHeartbeatWatcher, createInternalClient(), this);
            slaveStateUpdater.start();
        }

        log.info("Starting userLogCleaner");
        // Receives the HibernateDb itself rather than its connector.
        userLogCleaner = new UserLogCleaner(hdb, extraInstanceData);
        userLogCleaner.start();

        log.info("Starting jobFlowStateUpdater");
        jobFlowStateUpdater = new JobFlowStateUpdater(hibernateConnector, ec2Metadata, extraInstanceData);
        jobFlowStateUpdater.start();

        if (UserDataProvider.getUserData().isMaster) {
            log.info("Starting step garbage collector...");
            // Built on every node in the constructor but started only on master;
            // doShutdownAllThreads still calls stop on it on every node.
            stepGarbageCollector.start();
        }
    }

    private void startApplicationMetricsCollector() {
        if (isMaster) {
            log.info("Starting application metrics connector...");
            metricConnector.start();
        }
    }


    private void startStepExecutor(S3Wrapper s) {
        log.info("Starting step executor...");
        HadoopJarStepRunner hadoopJarStepRunner = new HadoopJarStepRunner(context, s, this.ec2Metadata);
        StepExecutionManagerConfig config = new StepExecutionManagerConfig(context.getApplicationProperties());
        // The config file is reloaded before the manager is built, so the manager starts with
        // current values.
        config.reloadConfigFile();

        // Initialize RCD
        if (RootCauseUtils.isFailureAnalysisEnabled(extraInstanceData)) {
            // A failure to load root cause rules is only logged as a warning; step execution
            // starts anyway.
            try {
                RootCauseDetector.init();
            } catch (Exception e) {
                log.warn("Unable to initiliaze rules for the root cause detector.", e);
            }
        }
        masterStepExecutionManager = new StepExecutionManager(hadoopJarStepRunner, hibernateConnector,
                historyServerWebService, config);

        masterStepExecutionManager.start();
    }

    /**
     * On master, starts the metric connector and the step executor, then hands the new manager and
     * the Hadoop connector to the external service; configure must come after startStepExecutor
     * because it needs masterStepExecutionManager set. On a slave that started its state updater,
     * an immediate run reports the newly configured state.
     */
    public void startThreadsAfterConfigure(HadoopConnector c, S3Wrapper s) {
        if (UserDataProvider.getUserData().isMaster) {
            startApplicationMetricsCollector();
            startStepExecutor(s);
            InstanceControllerExternalServiceImpl.configure(masterStepExecutionManager, c);
        }

        if (slaveStateUpdater != null) {
            // update instance state on controller configured
            slaveStateUpdater.runImmediately();
        }
    }

    /**
     * Synchronized so overlapping shutdown requests run one at a time. The local shutdown flag is
     * set first, then step execution and metrics stop, then the shutdown actioners are told to
     * begin; nothing is joined here, that is left to the JVM shutdown hook.
     */
    public synchronized void onShutdownReceived() {
        log.info("onShutdownReceived");
        localInstanceStateUpdater.setDoShutDown();
        if (masterStepExecutionManager != null) { // stopping on shutdown
            masterStepExecutionManager.stop(false);
        }
        if (metricConnector != null) {
            metricConnector.stop();
        }
        if (isMaster) {
            appShutDownActioner.initiateShutdown();
        }
        shutdownActionRunner.initiateShutdown();
    }

    /**
     * The number is passed unchanged to the local state updater; onSystemActionComplete does the
     * same for system actions.
     */
    public void onBootstrapActionComplete(int number) {
        localInstanceStateUpdater.setBootstrapActionCompleted(number);
    }

    public void onSystemActionComplete(int number) {
        localInstanceStateUpdater.setSystemActionCompleted(number);
    }

    private InstanceControllerInternalClient createInternalClient() {
        // Dials the master host from extra instance data on the internal port with slave-client
        // TLS credentials; each call builds a new client.
        return new InstanceControllerInternalClient(extraInstanceData.masterHost,
                internalInterfaceServicePort,
                sslConfigurer.getSslCredentialsForSlaveClient());
    }

    /**
     * Each component goes through stop(), so components never created on this node are skipped and
     * a failing stop does not prevent the rest from stopping.
     */
    public void doShutdownAllThreads() {
        stop(instanceConfigurator, "instanceConfigurator");
        stop(userLogCleaner, "userLogCleaner");
        stop(jobFlowStateUpdater, "jobFlowStateUpdater");
        stop(slaveConfigurator, "slaveConfigurator");
        stop(slaveStateUpdater, "slaveStateUpdater");
        stop(masterExternalInterfaceServer, "masterExternalInterfaceServer");
        stop(masterInternalInterfaceServer, "masterInternalInterfaceServer");
        stop(concreteRpcServer, "concreteRpcServer");
        stop(stepGarbageCollector, "stepGarbageCollector");
        stop(diskSpaceManager, "diskSpaceManager");
        stop(shutdownActionRunner, "shutdownActionRunner");
        stop(instanceMetricsCollector, "instanceMetricsCollector");
        stop(context.getMetricsContext().getMonitorReactionExecutor(), "monitorReactionExecutor");
        stop(appShutDownActioner, "appShutDownActioner");
    }

    /**
     * Shutdowns the Hibernate connector
     */
    private void shutdownDatabase() {
        // Null either before initialization or after a successful close, so a repeated call only
        // logs.
        if (hibernateConnector == null) {
            log.info("Unable to shutdown database: hibernate connector is not initialized.");
            return;
        }
        try {
            log.info("Closing hibernate connector...");
            hibernateConnector.close();
            // Cleared only on success; after a failed close the field still refers to the
            // connector.
            hibernateConnector = null;
            log.info("Hibernate connector closed.");
        } catch (Throwable t) {
            log.error("Unable to close the hibernate connector", t);
        }
    }

    private void releaseResources() {
        // Closed last in the shutdown hook, after the threads that use these clients have been
        // stopped.
        if (resourceManagerWebService != null) {
            resourceManagerWebService.close();
        }
        if (historyServerWebService != null) {
            historyServerWebService.close();
        }
        if (mapReduceApplicationMasterWebService != null) {
            mapReduceApplicationMasterWebService.close();
        }
    }


    private void addShutdownHook() {
        Runtime runtime = Runtime.getRuntime();
        // Runs on JVM exit. Threads are stopped first, then the shared database connector is
        // closed, then the web-service clients, so no component is still running when the
        // resources it uses are closed.
        runtime.addShutdownHook(new Thread() {
            @Override
            public void run() {
                log.info("Stopping InstanceController...");
                doShutdownAllThreads();
                shutdownDatabase();
                releaseResources();
                log.info("InstanceController successfully stopped");
            }
        });
    }

    private void startInternalProtoBufServer() {
        // Repeats start()'s master check from user data; the internal service receives
        // bootstrapActionLog, which start() creates before calling this.
        if (!UserDataProvider.getUserData().isMaster) {
            return;
        }
        log.info("Starting internal masterProtoBufServer");
        InstanceControllerInternalServiceImpl.initialize(context.getMetricsContext(),
                hibernateConnector, bootstrapActionLog);
        masterInternalInterfaceServer = new MasterProtoBufServer(
                InternalInterfaceServlet.class, internalInterfaceServicePort,
                sslConfigurer.getSslCredentialsForICMasterSlaveServer());
        masterInternalInterfaceServer.start();
    }

    /**
     * Null-tolerant stop helper; it catches any Throwable, Errors included, so shutdown moves on
     * to the next component.
     */
    void stop(Stoppable s, String name) {
        if (s != null) {
            try {
                log.info("Stopping " + name);
                s.stop(false);
                log.info(name + " stopped");
            } catch (Throwable e) {
                log.error("Exception thrown whilst stopping " + name, e);
            }
        }
    }

    /**
     * Returns the external port actually in use, after any rpcConfiguration override.
     */
    int getExternalInterfaceServicePort() {
        return externalInterfaceServicePort;
    }

    public static final Object dbUpdateLock = new Object();

    /**
     * Assigned first in the constructor, because hibernateConnector and everything that depends on
     * it come from this object; UserLogCleaner receives it directly.
     */
    HibernateDb hdb;
}
