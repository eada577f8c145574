/*
 * Builds and runs the instance controller process. serviceInit reads user data and metadata,
 * starts the protobuf RPC servers, obtains the extra instance data, and then creates the event
 * dispatcher, the local database, the state store, the coordinator and either a master or a slave
 * set of managers, registering each one as a child service or a dispatcher handler. For masters,
 * the coordinator calls transitionToLeader or transitionToFollower, which swap the applications
 * manager and metric connector between leader and follower versions. Event handlers read that
 * swapped state through the volatile applicationsManager field and the connector held in
 * RpcContext. Shutdown arrives as dispatched events or from a JVM shutdown hook; atomic flags let
 * each shutdown path run once, and serviceStop ends the JVM when exitJvm is set.
 */
package aws157.instancecontroller.server;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.Main;
import aws157.instancecontroller.app.ApplicationsEvent;
import aws157.instancecontroller.app.client.ApplicationsClientEventType;
import aws157.instancecontroller.app.client.ApplicationsClientService;
import aws157.instancecontroller.app.manager.ApplicationsManager;
import aws157.instancecontroller.app.manager.ApplicationsManagerEvent;
import aws157.instancecontroller.app.manager.ApplicationsManagerEventType;
import aws157.instancecontroller.app.manager.FollowerApplicationsManager;
import aws157.instancecontroller.app.manager.LeaderApplicationsManager;
import aws157.instancecontroller.app.manager.SlaveApplicationsManager;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.collector.MetricConnector;
import aws157.instancecontroller.collector.MetricRecord;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.EmrDiskMounts;
import aws157.instancecontroller.common.HeartbeatFileCreator;
import aws157.instancecontroller.common.HeartbeatWatcher;
import aws157.instancecontroller.common.ShutdownActionRunner;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.common.record.ApplicationsAttempt;
import aws157.instancecontroller.common.record.ApplicationsEventType;
import aws157.instancecontroller.common.record.InstanceState;
import aws157.instancecontroller.coordinator.Coordinator;
import aws157.instancecontroller.coordinator.HAService;
import aws157.instancecontroller.coordinator.HAState;
import aws157.instancecontroller.coordinator.LocalCoordinator;
import aws157.instancecontroller.coordinator.ZkCoordinator;
import aws157.instancecontroller.dao.HsqldbInstanceControllerDAO;
import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.distribution.DefaultDistributionManager;
import aws157.instancecontroller.distribution.DistributionManager;
import aws157.instancecontroller.event.AsyncDispatcher;
import aws157.instancecontroller.event.AuditorAwareAsyncDispatcher;
import aws157.instancecontroller.event.EventAuditor;
import aws157.instancecontroller.event.EventHandler;
import aws157.instancecontroller.instance.InstanceImpl;
import aws157.instancecontroller.instance.InstanceStateWatcher;
import aws157.instancecontroller.instance.PeerManagerService;
import aws157.instancecontroller.instance.attempt.InstanceAttemptManager;
import aws157.instancecontroller.instance.attempt.MasterInstanceAttemptManager;
import aws157.instancecontroller.instance.attempt.SlaveInstanceAttemptManager;
import aws157.instancecontroller.instance.collector.FollowerMetricConnectorService;
import aws157.instancecontroller.instance.collector.LeaderMetricConnectorService;
import aws157.instancecontroller.instance.manager.BootstrapActionBatchRunner;
import aws157.instancecontroller.instance.manager.DefaultBootstrapActionBatchRunner;
import aws157.instancecontroller.instance.manager.InstanceManager;
import aws157.instancecontroller.instance.manager.InstanceManagerEventType;
import aws157.instancecontroller.instance.manager.MasterInstanceManager;
import aws157.instancecontroller.instance.manager.MasterRpcHandler;
import aws157.instancecontroller.instance.manager.SlaveInstanceManager;
import aws157.instancecontroller.instance.manager.SlaveRpcHandler;
import aws157.instancecontroller.instance.rest.LocalRestServer;
import aws157.instancecontroller.master.ProtobufRpcServer;
import aws157.instancecontroller.master.RpcContext;
import aws157.instancecontroller.metrics.MetricsClusterShutdownStartedEvent;
import aws157.instancecontroller.metrics.MetricsEventType;
import aws157.instancecontroller.metrics.MetricsFollowerTransitionEndEvent;
import aws157.instancecontroller.metrics.MetricsFollowerTransitionStartEvent;
import aws157.instancecontroller.metrics.MetricsIcShutdownStartedEvent;
import aws157.instancecontroller.metrics.MetricsLeaderTransitionEndEvent;
import aws157.instancecontroller.metrics.MetricsLeaderTransitionStartEvent;
import aws157.instancecontroller.metrics.MetricsService;
import aws157.instancecontroller.monitor.InstanceMetricsCollector;
import aws157.instancecontroller.monitor.InstanceMetricsCollectorConfig;
import aws157.instancecontroller.monitor.MetricsContext;
import aws157.instancecontroller.quorum.ZookeeperManagerService;
import aws157.instancecontroller.rpc.ConcreteRpcServer;
import aws157.instancecontroller.service.CompositeService;
import aws157.instancecontroller.service.Service;
import aws157.instancecontroller.statepusher.StatePusherManager;
import aws157.instancecontroller.statestore.LocalStateStore;
import aws157.instancecontroller.statestore.StateStore;
import aws157.instancecontroller.statestore.ZkStateStore;
import aws157.instancecontroller.stepsv2.StepExecutorEventType;
import aws157.instancecontroller.stepsv2.StepRunnerService;
import aws157.instancecontroller.util.ApplicationUtil;
import aws157.instancecontroller.util.Ec2Metadata;
import aws157.instancecontroller.util.ProcessRunner;
import aws157.instancecontroller.util.S3Wrapper;
import aws157.instancecontroller.util.SslConfigurer;
import aws157.instancecontroller.util.userdata.UserDataProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main service defines the InstanceController process and its life cycle. It aggregates other services into itself.
 *
 */
public class InstanceControllerService extends CompositeService implements HAService, EventHandler<InstanceControllerEvent> {
  private static Logger log = LoggerFactory.getLogger(InstanceControllerService.class);

  private String hostname;
  private Ec2Metadata ec2Metadata;
  private ExtraInstanceData extraInstanceData;
  /**
   * A DefaultDistributionManager built on the applications client service; it is handed to both
   * instance manager kinds and to both applications manager kinds.
   */
  private DistributionManager distributionManager;

  /**
   * An AuditorAwareAsyncDispatcher when serviceInit enables the event auditor, otherwise a plain
   * AsyncDispatcher; every internal event type in this class is registered on and sent through it.
   */
  private AsyncDispatcher dispatcher;
  /**
   * An HSQLDB-backed DAO that is initialized, started and stopped by hand rather than as a child
   * service, so that it is usable during serviceInit and outlives the children during serviceStop.
   */
  private InstanceControllerDAO instanceControllerDAO;

  /**
   * Created with the persisted local instance state, or INIT when no state row exists, so that a
   * restarted controller resumes from the recorded state.
   */
  private InstanceImpl instanceImpl;

  private InstanceManager instanceManager;
  private HeartbeatFileCreator heartbeatFileCreator;

  private SslConfigurer sslConfigurer;

  private LeaderApplicationsManager leaderApplicationsManager;
  private FollowerApplicationsManager followerApplicationsManager;
  /**
   * Written by the role transitions and by the slave branch of serviceInit, and read by
   * ApplicationsManagerEventDelegate on the dispatcher's thread; volatile makes a swap visible
   * there. It stays null on a master until the first role is taken.
   */
  private volatile ApplicationsManager applicationsManager;

  private MetricsContext metricsContext;
  private InstanceMetricsCollector instanceMetricsCollector;
  /**
   * The leader or follower connector that is currently started; it is also published through
   * RpcContext, and the stop methods use this field to stop it.
   */
  private MetricConnector metricConnector;

  private ShutdownActionRunner shutdownActionRunner;

  /**
   * Both flags come from user data; isMaster chooses the master branch of serviceInit and gates
   * both role transitions.
   */
  private boolean isMaster;
  private boolean isSlave;

  private String instanceId;

  /**
   * Serializes handle() for InstanceControllerEvents, so that cluster and controller shutdown
   * requests are processed one at a time.
   */
  private ReentrantLock lock;

  /**
   * A ZkCoordinator on multimaster masters, otherwise a LocalCoordinator; each is given this
   * object as its HAService and is the caller of the transition methods.
   */
  private Coordinator coordinator;

  private StateStore stateStore;

  /**
   * Each flag is flipped once with compareAndSet, so that repeated shutdown events or the shutdown
   * hook cannot run the same shutdown twice.
   */
  private AtomicBoolean clusterShuttingDown;
  private AtomicBoolean icShuttingDown;

  /**
   * Started directly inside serviceInit rather than as a child service; it must therefore be
   * stopped explicitly in serviceStop.
   */
  private ProtobufRpcServer protoServers;
  private LocalRestServer localRestServer;
  /**
   * The JSON-RPC server is also started directly instead of being added as a child, so serviceStop
   * stops it by hand.
   */
  private ConcreteRpcServer concreteRpcServer;
  private JobFlowStateUpdaterService jobFlowStateUpdaterService;

  private ApplicationsClientService applicationsClientService;

  private ClusterStatusService clusterStatusService;

  private StepRunnerService stepRunnerService;

  InstanceControllerStatusChecker healthChecker;
  private EventAuditor eventAuditor;
  private S3Wrapper s3Wrapper;

  /**
   * A MasterInstanceAttemptManager backed by the state store on masters and a
   * SlaveInstanceAttemptManager on slaves; in both cases it handles ApplicationsEventType events
   * and is told which applications manager is active.
   */
  private InstanceAttemptManager instanceAttemptManager;

  private boolean exitJvm;

  /**
   * Publishes the context both on this service and statically through RpcContext, so that RPC
   * handlers reach the same context; exitJvm defaults to true, so stopping ends the process.
   */
  public InstanceControllerService(Context context) throws IOException {
    super("InstanceController");
    this.ec2Metadata = context.getEc2Metadata();
    setContext(context);
    RpcContext.setContext(context);

    // To keep the JVM alive on stop, use
    //   setExitJvm(false);
    this.exitJvm = true;
  }

  /**
   * A flag controlling whether {@link System#exit(int)} will be called in serviceStop().
   *
   * @param doExit Should serviceStop() terminate the process?
   */
  void setExitJvm(boolean doExit) {
    this.exitJvm = doExit;
  }

  static Ec2Metadata createEc2MetaData(boolean desktopMode) throws UnknownHostException {
    // In desktop mode this returns dummy metadata built from the local host name and the loopback
    // address; the host lookup, and so the UnknownHostException, happens only in that mode.
    return desktopMode ? Main.getDummyMetaData(InetAddress.getLocalHost().getHostName(), "127.0.0.1") : new Ec2Metadata();
  }

  /**
   * Constructs and returns a {@link EventAuditor} based off the ApplicationProperties from the given {@link Context},
   * using its default constructor.
   *
   * @param ctx InstanceController context
   *
   * @return An EventAuditor based off application properties.
   */
  EventAuditor createEventAuditor(Context ctx) {
    // Loads the class named in the application properties and calls its no-argument constructor; a
    // missing class, an inaccessible constructor or a failed instantiation is rethrown as a
    // RuntimeException, which aborts serviceInit.
    try {
      Class clazz = Class.forName(ctx.getApplicationProperties().getEventAuditorClassName());
      return (EventAuditor) clazz.newInstance();
    } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void serviceInit(Context context) throws Exception {
    log.info("initializing InstanceControllerService");
    // Fresh flags are created on each init, so both shutdown paths are armed again after a new
    // initialization.
    clusterShuttingDown = new AtomicBoolean(false);
    icShuttingDown = new AtomicBoolean(false);
    this.isMaster = UserDataProvider.getUserData().isMaster;
    this.isSlave = UserDataProvider.getUserData().isSlave;

    this.instanceId = ec2Metadata.getInstanceId();

    this.sslConfigurer = new SslConfigurer(UserDataProvider.getUserData());
    // SSL must be configured before the RPC servers are built, since their constructor takes the
    // master and slave credentials from this configurer.
    sslConfigurer.configure();


    this.protoServers = new ProtobufRpcServer(
        sslConfigurer.getSslCredentialsForCmICMasterServer(),
        sslConfigurer.getSslCredentialsForICMasterSlaveServer()
    );
    // The servers listen before the wait below; the log says the extra instance data arrives by a
    // call from the cluster manager, and that call needs a running server.
    protoServers.init(context);
    protoServers.start();

    // When the data is not already present, this blocks until it is loaded and then stores it in
    // the context, because the framework check just below and gatherICSettings both read it from
    // the context.
    if (context.getExtraInstanceData() == null) {
      log.info("ExtraInstanceData is null, will wait for call from clustermanager");
      this.extraInstanceData = ApplicationUtil.waitForExtraInstanceDataAndLoad(context);
      context.setExtraInstanceData(this.extraInstanceData);
    } else {
      this.extraInstanceData = context.getExtraInstanceData();
      log.info("ExtraInstanceData is already initialized: {}", this.extraInstanceData.writeToJsonString());
    }

    // A disabled v2 framework ends the process with status 0; with exitJvm off, an
    // IllegalStateException is thrown instead, so that a caller keeping the JVM alive sees the
    // failure.
    if (!ApplicationUtil.isV2FrameworkEnabled(context.getApplicationProperties(), context.getExtraInstanceData())) {
      log.info("v2 framework disabled, restarting");
      if (exitJvm) {
        System.exit(0);
      } else {
        throw new IllegalStateException("v2 framework disabled, restarting");
      }
    }

    this.heartbeatFileCreator = new HeartbeatFileCreator(context.getApplicationProperties().getHeartbeatDir());
    this.s3Wrapper = S3Wrapper.createInstance(context, true);
    // A running dnsmasq process only causes a log message; it does not change the rest of the
    // startup.
    List<ProcessRunner.ProcessDescriptor> foundProcesses = ProcessRunner.findProcess("dnsmasq");
    if (!foundProcesses.isEmpty()) {
      log.info("DNS issue was detected and FQDN for the local host was not resolvable. Dnsmasq was running locally to resolve host name within current VPC to allow instance to start up normally. Local DNS server IP address(127.0.0.1) was added to /etc/resolv.conf file as the first DNS name server. DNS requests other than the hostnames within current VPC will be forward to DNS servers provided by customer.");
    }

    // If enabled, create and configure EventAuditor
    final boolean shouldEnableEventAuditor =
        isMaster && context.getApplicationProperties().isEventAuditorEnabled();
    // The auditor is enabled only on a master whose properties enable it; slaves always get a
    // plain dispatcher.
    log.info("Should enable Event Auditor: {}", shouldEnableEventAuditor);
    if (shouldEnableEventAuditor) {
      this.eventAuditor = createEventAuditor(context);
      this.dispatcher = new AuditorAwareAsyncDispatcher(eventAuditor);
    } else {
      this.dispatcher = new AsyncDispatcher();
    }

    // The dispatcher is added as the first child service; the handlers registered on it below are
    // plain registrations rather than children.
    addService(this.dispatcher);

    // The DAO is made visible to the RPC layer and to the context before any service that is
    // constructed from them.
    this.instanceControllerDAO = new HsqldbInstanceControllerDAO();
    RpcContext.setIcDao(this.instanceControllerDAO);
    context.withInstanceControllerDAO(this.instanceControllerDAO);

    this.metricsContext = new MetricsContext();
    context.setMetricsContext(metricsContext);
    RpcContext.setHealthMonitor(metricsContext.getHealthMonitor());

    this.lock = new ReentrantLock();

    this.shutdownActionRunner = new ShutdownActionRunner();

    // An explicit null means that ApplicationsManagerEvents are dropped with a warning until a
    // role transition or the slave branch sets a manager.
    this.applicationsManager = null;

    // Routes InstanceControllerEventType events to handle() below.
    this.dispatcher.register(InstanceControllerEventType.class, this);

    this.jobFlowStateUpdaterService = new JobFlowStateUpdaterService(context, instanceControllerDAO);
    this.addService(this.jobFlowStateUpdaterService);

    this.applicationsClientService = new ApplicationsClientService(context);
    this.addService(this.applicationsClientService);
    this.dispatcher.register(ApplicationsClientEventType.class, this.applicationsClientService);

    this.distributionManager = new DefaultDistributionManager(applicationsClientService);
    // The cast is needed because addService takes a Service, which the DistributionManager
    // interface is not.
    this.addService((DefaultDistributionManager)this.distributionManager);

    // Applications events reach the leader metric connector through this forwarder; both branches
    // below also register the attempt manager for the same event type.
    this.dispatcher.register(ApplicationsEventType.class, new DefaultMetricConnectorEventForwarder());

    ((HsqldbInstanceControllerDAO)this.instanceControllerDAO).init(context);
    ((HsqldbInstanceControllerDAO)this.instanceControllerDAO).start();

    // This read happens during serviceInit, before super.serviceInit initializes the children,
    // which is why the DAO was initialized and started by hand just above; a null row yields INIT.
    LocalInstanceState localInstanceState = instanceControllerDAO.fetchLocalInstanceState();
    InstanceState instanceState = (localInstanceState == null) ? InstanceState.INIT : localInstanceState.getInstanceState();

    this.instanceImpl = new InstanceImpl(context,
                                         this.dispatcher,
                                         instanceState);

    BootstrapActionBatchRunner bootstrapActionBatchRunner = new DefaultBootstrapActionBatchRunner(context, instanceControllerDAO);
    ZookeeperManagerService zookeeperManagerService = null;

    // Only a master with multimaster enabled gets a ZooKeeper manager, a ZooKeeper state store and
    // a ZkCoordinator; slaves and single masters use the DAO-backed store and a LocalCoordinator.
    if (context.isMultimasterEnabled() && isMaster) {
      zookeeperManagerService = new ZookeeperManagerService(context.getApplicationProperties());
      addService(zookeeperManagerService);

      ZkStateStore zkStateStore = new ZkStateStore(zookeeperManagerService, dispatcher);
      this.stateStore = zkStateStore;
      this.addService(zkStateStore);

      // The coordinator's master record combines the initial common instance record from the extra
      // instance data with this instance's id.
      InstanceControllerProtos.MasterInstanceRecord.Builder masterRecordBuilder = InstanceControllerProtos.MasterInstanceRecord.newBuilder();
      masterRecordBuilder.setCommon(ApplicationUtil.getInitialCommonInstanceRecord(extraInstanceData));
      masterRecordBuilder.setInstanceId(instanceId);
      ZkCoordinator zkCoordinator = new ZkCoordinator(
          context,
          this,
          instanceImpl.getInstance(),
          masterRecordBuilder.build(),
          zookeeperManagerService,
          dispatcher);

      this.coordinator = zkCoordinator;
      addService(zkCoordinator);
    } else {
      LocalStateStore localStateStore = new LocalStateStore(instanceControllerDAO);
      this.stateStore = localStateStore;
      this.addService(localStateStore);

      LocalCoordinator localCoordinator = new LocalCoordinator(context, this, instanceImpl.getInstance());
      this.coordinator = localCoordinator;
      this.addService(localCoordinator);
    }
    // Both are published to the context and to RpcContext; startLeaderServices and
    // gatherICSettings read them back from the context.
    context.withCoordinator(coordinator);
    context.withStateStore(stateStore);

    RpcContext.setCoordinator(coordinator);
    RpcContext.setStateStore(stateStore);

    if (isMaster) {
      this.clusterStatusService = new ClusterStatusService(context,
          instanceControllerDAO,
          applicationsClientService,
          sslConfigurer.getSslCredentialsForICMasterMasterServer());
      this.addService(this.clusterStatusService);
      // The StatePusherManager handles step executor events and is not kept in a field.
      this.dispatcher.register(StepExecutorEventType.class, new StatePusherManager(context));
      // The step runner must be built before the master instance manager, which takes its steps
      // executor service.
      this.stepRunnerService = new StepRunnerService(context,
          s3Wrapper,
          applicationsClientService,
          instanceControllerDAO,
          dispatcher);
      this.addService(this.stepRunnerService);

      this.instanceManager = new MasterInstanceManager(context,
          instanceImpl,
          distributionManager,
          bootstrapActionBatchRunner,
          instanceControllerDAO,
          clusterStatusService,
          stepRunnerService.getStepsExecutorService(),
          dispatcher);
      // Inside this branch isMaster already holds, so the ZooKeeper manager created above is
      // non-null; the peer manager is also exposed to RPC through RpcContext.
      if (context.isMultimasterEnabled()) {
        ((MasterInstanceManager)this.instanceManager).setZookeeperManagerService(zookeeperManagerService);

        PeerManagerService peerManagerService = new PeerManagerService(context, sslConfigurer);
        addService(peerManagerService);
        ((MasterInstanceManager)this.instanceManager).setPeerManagerService(peerManagerService);
        RpcContext.setPeerManager(peerManagerService);
      }

      // The master instance manager serves as a child service, as the master RPC handler and,
      // below, as the instance state watcher and the InstanceManagerEventType handler.
      this.addService((MasterInstanceManager)this.instanceManager);
      RpcContext.setMasterRpcHandler((MasterRpcHandler)this.instanceManager);


      // Only masters register a MetricsService for MetricsEventType events.
      final MetricsService metricsService = new MetricsService(context);
      addService(metricsService);
      dispatcher.register(MetricsEventType.class, metricsService);

      this.instanceAttemptManager = new MasterInstanceAttemptManager(
          context,
          instanceControllerDAO,
          stateStore,
          dispatcher
      );
      this.addService((MasterInstanceAttemptManager)this.instanceAttemptManager);
      this.dispatcher.register(ApplicationsEventType.class, this.instanceAttemptManager);

      // The health checker receives the ZooKeeper manager, which is null when multimaster is
      // disabled.
      healthChecker = new InstanceControllerStatusChecker(
          context,
          distributionManager,
          coordinator,
          stateStore,
          instanceManager,
          zookeeperManagerService,
          dispatcher,
          instanceControllerDAO);

      this.addService(healthChecker);

    } else {
      // The uplink heartbeat watcher is stored in the metrics context and handed to the slave
      // instance manager.
      HeartbeatWatcher icHeartbeatWatcher = heartbeatFileCreator.createUplinkWatcher();
      context.getMetricsContext().setIcHeartbeatWatcher(icHeartbeatWatcher);

      this.instanceManager = new SlaveInstanceManager(context,
          instanceImpl,
          distributionManager,
          bootstrapActionBatchRunner,
          instanceControllerDAO,
          dispatcher,
          icHeartbeatWatcher,
          sslConfigurer);

      this.addService((SlaveInstanceManager)this.instanceManager);
      RpcContext.setSlaveRpcHandler((SlaveRpcHandler)this.instanceManager);
      // Slaves get their applications manager here, since both transition methods do nothing when
      // isMaster is false.
      this.applicationsManager = new SlaveApplicationsManager();

      this.instanceAttemptManager = new SlaveInstanceAttemptManager();
      this.dispatcher.register(ApplicationsEventType.class, this.instanceAttemptManager);
    }

    // The cast requires both instance manager classes to implement InstanceStateWatcher; state
    // changes of the instance are reported to the active manager.
    this.instanceImpl.setInstanceStateWatcher((InstanceStateWatcher) instanceManager);
    this.dispatcher.register(InstanceManagerEventType.class, instanceManager);

    // Auditor initialization needs the instance manager, so it has to come after both branches.
    if (eventAuditor != null) {
      this.eventAuditor.init(context, instanceManager);
    }

    // The node-local JSON-RPC server on 8321, as V1 starts it, for ictool, mon-tool and the log
    // pusher of a single master; its callbacks do what the RPC and REST servers do.
    this.concreteRpcServer = new ConcreteRpcServer(context,
        ConcreteRpcServer.newDefaultConfiration(),
        () -> {
          // The shutdown callback goes to whichever RPC handler this role registered above;
          // checked exceptions are wrapped, because the lambda cannot throw them.
          try {
            if (isMaster) {
              RpcContext.getMasterRpcHandler().shutdown();
            } else {
              RpcContext.getSlaveRpcHandler().shutdown();
            }
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        },
        this.instanceControllerDAO::setLogPusherDone,
        new MetricConnector() {
          // The leader or follower connector of the moment, as the REST server's /transferMetrics
          // takes it; that connector is started and stopped with its role.
          @Override
          public void start() {
          }

          // Start and stop are empty, so that the JSON-RPC server cannot change the lifecycle of
          // the role connectors.
          @Override
          public void stop() {
          }

          @Override
          public void pushMetrics(Map<String, Number> metrics) {
            // The connector is looked up in RpcContext on every call rather than captured, so that
            // calls reach the connector of the current role after a transition.
            RpcContext.getMetricConnector().pushMetrics(metrics);
          }

          @Override
          public MetricRecord getMetricRecord(long lastSuccessfulPut) {
            return RpcContext.getMetricConnector().getMetricRecord(lastSuccessfulPut);
          }
        },
        ((HsqldbInstanceControllerDAO) this.instanceControllerDAO).getHibernateConnector());
    // Started directly rather than as a child, matching the explicit stop in serviceStop.
    this.concreteRpcServer.start();

    this.localRestServer = new LocalRestServer();
    this.addService(this.localRestServer);

    this.dispatcher.register(ApplicationsManagerEventType.class, new ApplicationsManagerEventDelegate());

    // The collector is only created here; serviceStart starts it after all the children have
    // started.
    this.instanceMetricsCollector = new InstanceMetricsCollector(InstanceMetricsCollectorConfig.loadDefault(), metricsContext);

    try {
      // Initializes every child added above; a failure is logged and rethrown, so the caller sees
      // it.
      super.serviceInit(context);
      log.info("Finished initializing InstanceControllerService");
    } catch (Exception e) {
      log.error("Failed to initialize IC :", e);
      throw e;
    }
  }

  /**
   * Runs init and then start with the context stored by the constructor.
   */
  public void startServices() throws Exception {
    init(getContext());
    start();
  }


  @Override
  protected void serviceStart() throws Exception {
    log.info("Starting InstanceController services");
    // The settings summary is logged before the children start, and it relies on values that
    // serviceInit already set.
    log.info("InstanceControllerService Settings:\n{}", gatherICSettings());
    super.serviceStart();
    EmrDiskMounts.checkEmrDiskMountsNoThrow();
    // The hook is registered only after the children have started, so it exists only for a
    // controller that got this far.
    addShutdownHook();
    shutdownActionRunner.start();

    if (eventAuditor != null) {
      eventAuditor.startAuditor();
    }

    // For an instance whose user data marks it as slave and not master, a new uplink watcher
    // replaces the one created in serviceInit, in both the context's metrics context and the
    // field.
    if (UserDataProvider.getUserData().isSlave && !UserDataProvider.getUserData().isMaster) {
      HeartbeatWatcher icHeartbeatWatcher = heartbeatFileCreator.createUplinkWatcher();
      getContext().getMetricsContext().setIcHeartbeatWatcher(icHeartbeatWatcher);
      metricsContext.setIcHeartbeatWatcher(icHeartbeatWatcher);
    }

    instanceMetricsCollector.start();
  }

  @Override
  public void serviceStop() throws Exception {
    try {
      if (coordinator != null) {
        // Any state other than LEADER, including every slave, stops the follower services, which
        // tolerate a role that was never started.
        if (coordinator.getHAState() == HAState.LEADER) {
          stopLeaderServices();
        } else {
          stopFollowerServices();
        }
      }

      if (instanceMetricsCollector != null) {
        instanceMetricsCollector.stop();
      }

      if (metricsContext != null && metricsContext.getMonitorReactionExecutor() != null) {
        metricsContext.getMonitorReactionExecutor().stop(false);
      }

      if (this.protoServers != null) {
        this.protoServers.stop();
      }

      if (this.concreteRpcServer != null) {
        this.concreteRpcServer.stop(false);
      }

      super.serviceStop();

      // The DAO is stopped after super.serviceStop, so that children still working while they stop
      // can reach the database.
      if (this.instanceControllerDAO != null) {
        ((HsqldbInstanceControllerDAO) this.instanceControllerDAO).stop();
      }

      if (this.eventAuditor != null) {
        this.eventAuditor.stopAuditor();
      }

      log.info("Stopped {}", this.getName());

    } finally {
      log.info("Stopping InstanceController process.");
      // Inside the shutdown hook this flag has already been cleared, so it does not call
      // System.exit.
      if (exitJvm) {
        System.exit(0);
      }
    }
  }

  public boolean isIcStarted() {
    // True only while the service state machine reports STARTED.
    return isInState(Service.STATE.STARTED);
  }

  EventAuditor getEventAuditor() {
    return eventAuditor;
  }

  /**
   * Produces one "label: value" line per setting; it dereferences the instance, the extra instance
   * data, the coordinator, the state store and the distribution manager, so it needs a completed
   * serviceInit.
   */
  String gatherICSettings() {
    final StringBuilder sb = new StringBuilder();
    sb.append("Hostname: ").append(this.hostname).append("\n")
        .append("Instance id: ").append(this.instanceImpl.getInstance().getInstanceId()).append("\n")
        .append("IsMaster: ").append(this.isMaster).append("\n")
        .append("IsSlave: ").append(this.isSlave).append("\n")
        .append("AMI version: ").append(getContext().getExtraInstanceData().amiVersion).append("\n")
        .append("Release label: ").append(getContext().getExtraInstanceData().releaseLabel).append("\n")
        .append("Hadoop version: ").append(getContext().getExtraInstanceData().hadoopVersion).append("\n")
        .append("IsV2FrameworkEnabled: ").append(getContext().getApplicationProperties().isV2FrameworkEnabled()).append("\n")
        .append("IsMultimasterEnabled: ").append(this.getContext().isMultimasterEnabled()).append("\n")
        .append("IsHAEnabled: ").append(this.getContext().isHAEnabled()).append("\n")
        .append("Coordinator class: ").append(this.getContext().getCoordinator().getClass().getName()).append("\n")
        .append("StateStore class: ").append(this.getContext().getStateStore().getClass().getName()).append("\n")
        .append("DistributionManager class: ").append(this.distributionManager.getClass().getName()).append("\n")
        .append("Allocator type: ").append(this.getContext().getApplicationProperties().getICAppsAllocatorType()).append("\n");

    return sb.toString();
  }

  /**
   * Reads the volatile manager at each event, so events follow the current role; while the field
   * is null, for example on a master before its first transition, the event is logged and dropped.
   */
  class ApplicationsManagerEventDelegate implements EventHandler<ApplicationsManagerEvent> {
    @Override
    public void handle(ApplicationsManagerEvent applicationsManagerEvent) {
      if (applicationsManager == null) {
        log.warn("ApplicationManager is not ready yet for event {}", applicationsManagerEvent.getType());
      } else {
        log.info("Handling ApplicationManager event {}", applicationsManagerEvent.getType());
        applicationsManager.handle(applicationsManagerEvent);
      }
    }
  }

  /**
   * Forwards applications events only while the connector in RpcContext is a leader connector;
   * with a follower connector or none set, the event is ignored.
   */
  class DefaultMetricConnectorEventForwarder implements EventHandler<ApplicationsEvent> {
    @Override
    public void handle(ApplicationsEvent applicationsEvent) {
      MetricConnector metricConnector = RpcContext.getMetricConnector();
      if (metricConnector != null && metricConnector instanceof LeaderMetricConnectorService) {
        ((LeaderMetricConnectorService)metricConnector).handle(applicationsEvent);
      }
    }
  }

  private void startLeaderServices() throws Exception {
    log.info("Starting leader services");
    // A missing or unready state store fails the transition with a RuntimeException, which
    // propagates out of transitionToLeader to the coordinator.
    if (getContext().getStateStore() == null || !getContext().getStateStore().isReady()) {
      throw new RuntimeException("State store is not ready");
    }
    final ApplicationsAttempt applicationsAttempt = getContext().getStateStore().getApplicationsAttempt();
    // With a stored applications attempt, the leader manager is built from it; without one, the
    // constructor that takes no attempt is used.
    if (applicationsAttempt != null) {
      this.leaderApplicationsManager = new LeaderApplicationsManager(getContext(),
          this.distributionManager,
          this.dispatcher,
          this.instanceControllerDAO,
          applicationsAttempt);
    } else {
      this.leaderApplicationsManager = new LeaderApplicationsManager(getContext(),
          this.distributionManager,
          this.dispatcher,
          this.instanceControllerDAO);
    }

    // The connector is started and published in RpcContext before the applications manager starts,
    // so the forwarder and the JSON-RPC server already reach the leader connector at that point.
    LeaderMetricConnectorService leaderMetricConnector = new LeaderMetricConnectorService(getContext(), applicationsClientService);
    leaderMetricConnector.init(getContext());
    leaderMetricConnector.start();

    RpcContext.setMetricConnector(leaderMetricConnector);
    this.metricConnector = leaderMetricConnector;


    this.leaderApplicationsManager.init(getContext());
    this.leaderApplicationsManager.start();
    this.applicationsManager = leaderApplicationsManager;

    // The attempt manager is switched over only after the new manager has started.
    this.instanceAttemptManager.transitionToApplicationManager(applicationsManager);
  }

  /**
   * Stops the manager before the connector and clears both fields, so a second call does nothing.
   */
  protected void stopLeaderServices() throws Exception {
    log.info("Stopping leader services");

    if (this.leaderApplicationsManager != null) {
      this.leaderApplicationsManager.stop();
      this.leaderApplicationsManager = null;
    }

    if (this.metricConnector != null) {
      this.metricConnector.stop();
      this.metricConnector = null;
    }

  }

  /**
   * Unlike the leader path, the follower manager starts before its connector; both end up in the
   * fields that stopFollowerServices and serviceStop use.
   */
  private void startFollowerServices() throws Exception {
    log.info("Starting follower services");
    this.followerApplicationsManager = new FollowerApplicationsManager(getContext(), this.distributionManager, this.dispatcher);
    this.followerApplicationsManager.init(getContext());
    this.followerApplicationsManager.start();
    this.applicationsManager = this.followerApplicationsManager;

    FollowerMetricConnectorService followerMetricConnector = new FollowerMetricConnectorService(getContext(), applicationsClientService);
    followerMetricConnector.init(getContext());
    followerMetricConnector.start();
    RpcContext.setMetricConnector(followerMetricConnector);
    this.metricConnector = followerMetricConnector;

    this.instanceAttemptManager.transitionToApplicationManager(applicationsManager);
  }

  /**
   * Stops the current follower manager and connector when they are set; when no follower role was
   * taken, both are null and nothing happens.
   */
  private void stopFollowerServices() throws Exception {
    log.info("Stopping follower services");

    if (this.followerApplicationsManager != null) {
      this.followerApplicationsManager.stop();
    }

    if (this.metricConnector != null) {
      this.metricConnector.stop();
    }

  }

  @Override
  public synchronized void transitionToLeader() throws Exception {
    if (isMaster) {
      dispatcher.getEventHandler().handle(new MetricsLeaderTransitionStartEvent());
      log.info("Transition to leader");
      stopFollowerServices();
      startLeaderServices();
      dispatcher.getEventHandler().handle(new MetricsLeaderTransitionEndEvent());
    }
  }

  @Override
  public synchronized void transitionToFollower() throws Exception {
    if (isMaster) {
      log.info("Transition to follower");
      dispatcher.getEventHandler().handle(new MetricsFollowerTransitionStartEvent());
      stopLeaderServices();
      startFollowerServices();
      dispatcher.getEventHandler().handle(new MetricsFollowerTransitionEndEvent());
    }
  }

  @Override
  public void handle(InstanceControllerEvent instanceControllerEvent) {
    InstanceControllerEventType type = instanceControllerEvent.getType();
    log.info("Processing {}", instanceControllerEvent);

    lock.lock();
    try {
      switch (type) {
        case CLUSTER_SHUTDOWN:
          processClusterShutdownEvent();
          break;
        case IC_SHUTDOWN:
          processIcShutdownEvent();
          break;
        default:
          break;
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    } finally {
      lock.unlock();
    }

  }

  private void addShutdownHook() {
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        log.info("Stopping InstanceController...");
        try {
          // The JVM is exiting already; System.exit from a shutdown hook would wait forever.
          exitJvm = false;
          // If an IC_SHUTDOWN event already started the shutdown, and its System.exit is what
          // triggered this hook, the flag is already set and nothing runs again.
          processIcShutdownEvent();
          log.info("InstanceController successfully stopped");
        } catch (Exception e) {
          log.error(e.getMessage(), e);
        }
      }
    });
  }

  void processClusterShutdownEvent() throws Exception {
    // Only the first call acts: it sends a metrics event and asks the ShutdownActionRunner to
    // begin; it does not stop any services itself.
    if (this.clusterShuttingDown.compareAndSet(false, true) ) {
      dispatcher.getEventHandler().handle(new MetricsClusterShutdownStartedEvent());
      shutdownActionRunner.initiateShutdown();
      log.info("InstanceController final shutdown initiated.");
    }
  }

  void processIcShutdownEvent() throws Exception {
    // Only the first call acts: it calls serviceStop directly rather than going through the
    // service state machine, and with exitJvm set this ends the process.
    if (this.icShuttingDown.compareAndSet(false,true)) {
      dispatcher.getEventHandler().handle(new MetricsIcShutdownStartedEvent());
      log.info("Shutting down and restarting InstanceController...");
      serviceStop();
    }
  }
}
