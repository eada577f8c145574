/*
 * Reports this instance's local state to the master on each poll and applies what the master sends
 * back. Each doWork reads LocalInstanceState from the database and sends its data with the host
 * name and private IP. From the response it queues every monitor reaction, stores the signed S3
 * policies and rewrites the config files. It also persists a changed termination time, forwards a
 * shutdown request, applies cluster config on non-master nodes and finally records a heartbeat
 * with the HeartbeatWatcher.
 */
package aws157.instancecontroller.slave;

import aws157.instancecontroller.InstanceController;
import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.client.InstanceControllerInternalClient;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.HeartbeatWatcher;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.common.model.S3Policies;
import aws157.instancecontroller.config.ClusterConfigurationUpdateHandler;
import aws157.instancecontroller.monitor.MetricsContext;
import aws157.instancecontroller.monitor.MonitorUtils;
import aws157.instancecontroller.util.ApplicationUtil;
import aws157.instancecontroller.util.Ec2Metadata;
import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.HibernateConnector;
import aws157.instancecontroller.util.PollingThread;
import aws157.instancecontroller.util.userdata.UserDataProvider;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteInstanceStateUpdater extends PollingThread {

  private static Logger log = LoggerFactory.getLogger(RemoteInstanceStateUpdater.class);

  final HibernateConnector hibernateConnector;
  final HeartbeatWatcher watcher;
  final String instanceId;
  final InstanceControllerInternalClient client;

  final boolean isMaster;
  final InstanceController instanceController;

  final Ec2Metadata ec2Metadata;
  private final ClusterConfigurationUpdateHandler clusterConfigurationUpdateHandler;
  private final static Gson gson = MonitorUtils.getMonitorGsonForLog();

  MetricsContext metricsContext;

  /**
   * Public copy of the null-to-default helper: a null setting returns deflt, otherwise the unboxed
   * value.
   */
  public static long getVal(Long setting, long deflt) {
    return setting != null ? setting : deflt;
  }

  public RemoteInstanceStateUpdater(Context context,
      HibernateConnector hibernateConnector, HeartbeatWatcher watcher,
      InstanceControllerInternalClient client, InstanceController instanceController) {
    this(context, hibernateConnector, watcher, context.getEc2Metadata(), context.getExtraInstanceData(), client,
        instanceController);
  }

  public RemoteInstanceStateUpdater(Context context,
      HibernateConnector hibernateConnector, HeartbeatWatcher watcher, Ec2Metadata ec2Metadata,
      ExtraInstanceData extraInstanceData, InstanceControllerInternalClient client,
      InstanceController instanceController) {
    // Defaults apply when a setting is null: 60,000 ms poll period, 5,000 ms initial sleep and
    // 300,000 ms maximum sleep.
    super("RemoteInstanceStateUpdater",
        getVal(extraInstanceData.remoteInstanceUpdaterPollPeriodMs, 60000L),
        getVal(extraInstanceData.remoteInstanceUpdaterInitialSleepMs, 5000L),
        getVal(extraInstanceData.remoteInstanceUpdaterMaxSleepMs, 300000L));
    this.hibernateConnector = hibernateConnector;
    this.watcher = watcher;
    this.instanceId = ec2Metadata.getInstanceId();
    this.client = client;
    this.instanceController = instanceController;
    // The master flag is read from user data once, at construction, and not re-read per poll.
    this.isMaster = UserDataProvider.getUserData().isMaster;
    this.ec2Metadata = ec2Metadata;
    clusterConfigurationUpdateHandler =
        new ClusterConfigurationUpdateHandler(context, hibernateConnector);
    this.metricsContext = context.getMetricsContext();
  }

  @Override
  protected void doWork() {

    LocalInstanceState local = LocalInstanceState.fetch(hibernateConnector);
    // The host name is re-derived from the private DNS name on every call, and the last argument
    // is always a new empty list.
    InstanceControllerProtos.UpdateRemoteInstanceStateResponse response =
        client.updateRemoteInstanceState(instanceId,
            local.getCir(), ApplicationUtil.getLocalHostName(ec2Metadata.getPrivateDnsName()),
            ec2Metadata.getPrivateIp(), new ArrayList<>());
    // An empty reaction list queues nothing. Each reaction is logged as JSON before it is handed
    // to the monitor reaction executor.
    for (InstanceControllerProtos.MonitorReaction reaction: response.getMonitorReactionsList()) {
      log.info("Received slave reaction request from Master IC: " + gson.toJson(reaction));
      metricsContext.getMonitorReactionExecutor().addReaction(reaction);
    }

    log.info("Got " + response.getPolicyCount() + " signed policies from master");

    S3Policies.put(response.getPolicyList());

    FileUtils.updateConfigFiles(response.getConfigFilesList());

    // The termination time is written only when it differs from the stored one, so unchanged
    // responses cause no database update.
    if (response.getTerminationTime() != local.getCir().getTerminationTime()) {
      LocalInstanceState.Updater updater = new LocalInstanceState.Updater(hibernateConnector);
      updater.setTerminationTime(response.getTerminationTime());
      log.info("setTerminationTime {}", response.getTerminationTime());
    }

    if (response.getDoShutDown()) {
      // Shutdown handling is delegated to the InstanceController; this poll still runs its
      // remaining steps afterwards.
      instanceController.onShutdownReceived();
    }

    // Only non-master instances apply the cluster config from the response; the master skips this
    // step.
    if (!isMaster) {
      clusterConfigurationUpdateHandler.handle(response.getClusterConfig());
    }

    // Recorded last, so a round that throws at any earlier step records no heartbeat.
    watcher.heartbeat();
  }
}
