/*
 * Applies a cluster configuration to this instance when it carries at least one instance group
 * configuration. The full group list goes to HadoopConfigurator with the Hibernate connector. The
 * group whose id matches the context's extra instance data is then turned into a ConfigSet, from
 * its site configs if any, else from its component configurations. After the extra Hadoop updates
 * and conf directory setup, the set, component names and scale-down behavior are stored in the
 * shared Context.
 */
package aws157.instancecontroller.config;

import aws157.instancecontroller.InstanceControllerProtos.ClusterConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.ComponentConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.HadoopConfigEntry;
import aws157.instancecontroller.InstanceControllerProtos.InstanceGroupConfiguration;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.HadoopConfigurator;
import aws157.instancecontroller.common.HadoopTwoExtraConfigHandler;
import aws157.instancecontroller.util.HibernateConnector;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterConfigurationUpdateHandler {
  private static final Logger LOG = LoggerFactory.getLogger(ClusterConfigurationUpdateHandler.class);
  private final Context context;
  private final HibernateConnector hibernateConnector;

  public ClusterConfigurationUpdateHandler(Context context, HibernateConnector hibernateConnector) {
    this.context = context;
    this.hibernateConnector = hibernateConnector;
  }

  /**
   * True only for a non-null configuration whose instance group list is non-empty, so a null or
   * group-less message changes neither the table nor the context.
   */
  private static boolean shouldHandle(ClusterConfiguration clusterConfiguration) {
    if (clusterConfiguration == null) {
      return false;
    }
    return (clusterConfiguration.getInstanceGroupConfigList() != null
        && !clusterConfiguration.getInstanceGroupConfigList().isEmpty());
  }

  /**
   * Entry method for handler.
   *
   * @param clusterConfiguration - will be checked and ignored if null or invalid
   */
  public void handle(ClusterConfiguration clusterConfiguration) {
    if (!shouldHandle(clusterConfiguration)) {
      return;
    }
    HadoopConfigurator.updateInstanceGroupConfigTable(
        clusterConfiguration.getInstanceGroupConfigList(), hibernateConnector);
    saveClusterConfigurationToContext(context, clusterConfiguration);

  }

  /**
   * Public and static so it can be called without a handler, which is why it repeats the check. If
   * the context has no extra instance data, or no group matches its instance group id, the context
   * is left unchanged.
   */
  public static void saveClusterConfigurationToContext(Context context,
      ClusterConfiguration clusterConfiguration) {
    if (!shouldHandle(clusterConfiguration)) {
      return;
    }
    ExtraInstanceData extraInstanceData = context.getExtraInstanceData();
    if (extraInstanceData != null) {
      String instanceGroupId = context.getExtraInstanceData().instanceGroupId;
      InstanceGroupConfiguration instanceGroupConfiguration =
          HadoopConfigurator.getInstanceGroupConfig(clusterConfiguration
              .getInstanceGroupConfigList(), instanceGroupId);
      if (instanceGroupConfiguration != null) {
        List<HadoopConfigEntry> hadoopConfig = instanceGroupConfiguration.getSiteConfigList();
        ConfigSet configSet;
        // Site configs take precedence: component configurations are read only when the site
        // config list is null or empty.
        if (hadoopConfig != null && !hadoopConfig.isEmpty()) {
          LOG.info("Parsing SiteConfigs.");
          configSet = ConfigSetFactory.create(hadoopConfig);
        } else {
          LOG.info("Parsing ComponentConfigurations.");
          List<ComponentConfiguration> componentConfig = instanceGroupConfiguration.getConfigurationsList();
          configSet = ConfigSetFactory.create(componentConfig);
        }
        new HadoopTwoExtraConfigHandler().applyHadoopConfigUpdates(configSet,
            extraInstanceData);

        // Runs after the updates are applied and before the context is written, so an IOException
        // here becomes an unchecked exception and leaves the context's earlier config set in
        // place.
        try {
          HadoopConfigurator.initializeHadoopConfDir("/etc/hadoop/conf/");
        } catch (IOException e) {
          throw new RuntimeException("Failed to initialize bigtop config directory: " +
              "/etc/hadoop/conf/");
        }
        context.setConfigSet(configSet);
        context.setComponentNames(instanceGroupConfiguration.getComponentNamesList());
        context.setScaleDownBhehavior(clusterConfiguration.getScaleDownBehavior());
      }
    }
  }
}
