/*
 * Fetches this instance's configuration from the master and applies it, running as a PollingThread
 * whose work ends by setting the inherited shutdown flag. doWork sends the instance id, local host
 * name and private IP, and hands the returned cluster config to ClusterConfigurationUpdateHandler.
 * It then finds this instance's group in that config, passes the group with the policies and
 * config files to the InstanceConfigurator callback, and starts spot termination polling.
 */
package aws157.instancecontroller.slave;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.client.InstanceControllerInternalClient;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.HadoopConfigurator;
import aws157.instancecontroller.common.InstanceConfigurator;
import aws157.instancecontroller.common.SpotTerminationNoticePoller;
import aws157.instancecontroller.config.ClusterConfigurationUpdateHandler;
import aws157.instancecontroller.util.ApplicationUtil;
import aws157.instancecontroller.util.Ec2Metadata;
import aws157.instancecontroller.util.HibernateConnector;
import aws157.instancecontroller.util.PollingThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteInstanceConfigurator extends PollingThread {

  private static Log log = LogFactory.getLog(RemoteInstanceConfigurator.class);

  final InstanceControllerInternalClient client;
  final InstanceConfigurator callback;
  final String instanceId;
  final String privateDnsName;
  final String privateIp;
  final String instanceGroupId;

  private final ClusterConfigurationUpdateHandler clusterConfigurationUpdateHandler;
  final HibernateConnector hibernateConnector;

  /**
   * Default used when the initial sleep setting is unset.
   */
  final static long MILLS_ONE_SECOND = 1000L;

  /**
   * Default used when the maximum sleep setting is unset: 60 × 60 × 1000 = 3,600,000 ms.
   */
  final static long MILLS_60_MINUTES = 60 * 60 * 1000L;

  public RemoteInstanceConfigurator(Context context,
      InstanceControllerInternalClient client, HibernateConnector hibernateConnector,
      InstanceConfigurator callback) {
    this(context, context.getEc2Metadata(), context.getExtraInstanceData(), client, hibernateConnector, callback);
  }

  public RemoteInstanceConfigurator(Context context,
      Ec2Metadata ec2Metadata, ExtraInstanceData extraInstanceData,
      InstanceControllerInternalClient client, HibernateConnector hibernateConnector,
      InstanceConfigurator callback) {
    // Zero is passed as the first timing argument. The two sleep bounds come from
    // ExtraInstanceData, and a null setting falls back to one second or 60 minutes.
    super("RemoteInstanceConfigurator", 0L,
        getVal(extraInstanceData.remoteInstanceConfiguratorInitialSleepMs, MILLS_ONE_SECOND),
        getVal(extraInstanceData.remoteInstanceConfiguratorMaxSleepMs, MILLS_60_MINUTES));
    this.client = client;
    this.callback = callback;
    this.instanceId = ec2Metadata.getInstanceId();
    // The host name is derived once, here, from the EC2 private DNS name through ApplicationUtil,
    // and the same value is sent on every doWork call.
    this.privateDnsName = ApplicationUtil.getLocalHostName(ec2Metadata.getPrivateDnsName());
    this.privateIp = ec2Metadata.getPrivateIp();
    this.instanceGroupId = extraInstanceData.instanceGroupId;
    this.hibernateConnector = hibernateConnector;
    this.clusterConfigurationUpdateHandler =
        new ClusterConfigurationUpdateHandler(context, hibernateConnector);
  }

  /**
   * Unboxes only after the null check, so a missing setting yields the default rather than a
   * NullPointerException. For example, null with 1000 gives 1000, while 5000L gives 5000.
   */
  private static long getVal(Long setting, long deflt) {
    return setting != null ? setting : deflt;
  }

  @Override
  protected void doWork() {

    log.info("About to connnect to master to get config from master");

    InstanceControllerProtos.GetRemoteInstanceConfigurationResponse slaveInitData =
        client.getRemoteInstanceConfiguration(instanceId, privateDnsName, privateIp);
    // The cluster config is applied first. The same config also supplies the instance group list
    // searched below by instanceGroupId.
    clusterConfigurationUpdateHandler.handle(slaveInitData.getClusterConfig());

    InstanceControllerProtos.InstanceGroupConfiguration instanceGroupConfiguration = HadoopConfigurator
        .getInstanceGroupConfig(slaveInitData.getClusterConfig().getInstanceGroupConfigList(),
            instanceGroupId);
    callback.doConfigure(instanceGroupConfiguration, slaveInitData.getPolicyList(),
        slaveInitData.getConfigFilesList());

    // Spot termination polling starts only after the configuration callback has returned.
    SpotTerminationNoticePoller.createAndStartIfSPOT(hibernateConnector);

    log.info("Got config from master, shutting down");
    // Reached only when every step above completed without throwing; an exception leaves the flag
    // unset.
    shutdown = true;
  }
}
