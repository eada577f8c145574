/*
 * Fills in Hadoop 2 YARN and MapReduce settings from the master host and the instance-group
 * layout. handle checks its inputs, then configureHadoopTwo adds entries to the shared map keyed
 * by property name, usually only when the key is absent. It also rewrites capacity-scheduler.xml
 * on disk when that file exists, then adds label and history-backup entries and passes the map to
 * AwsCliConfigurer. applyHadoopConfigUpdates performs the same label step against a ConfigSet
 * keyed by classification, then updates directory settings. checkAmLabels decides which node label
 * application masters are placed on.
 */
package aws157.instancecontroller.common;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.config.ConfigEntry;
import aws157.instancecontroller.config.ConfigSet;
import aws157.instancecontroller.config.ConfigUtils;
import aws157.instancecontroller.config.Property;
import aws157.instancecontroller.util.AwsCliConfigurer;
import aws157.instancecontroller.util.HadoopConfigXmlUtils;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HadoopTwoExtraConfigHandler implements HadoopExtraConfigHandler {

  private static Logger log = LoggerFactory.getLogger(HadoopTwoExtraConfigHandler.class);

  private static final String MAPREDUCE_JOB_HISTORY_ADDRESS = "mapreduce.jobhistory.address";
  private static final String MAPREDUCE_JOB_HISTORY_WEBAPP_ADDRESS = "mapreduce.jobhistory.webapp.address";

  private static final String YARN_LOG_SERVER_URL = "yarn.log.server.url";
  private static final String YARN_RESOURCE_MANAGER_WEBAPP_ADDRESS = "yarn.resourcemanager.webapp.address";

  private static final String YARN_NODE_MANAGER_LOCAL_DIRS = "yarn.nodemanager.local-dirs";

  private static final String YARN_LABEL_ENABLED = "yarn.label.enabled";
  private static final String MR_AM_JHS_BACKUP_ENABLED = "yarn.app.mapreduce.am.jhs.backup.enabled";
  private static final boolean DEFAULT_MR_AM_JHS_BACKUP_ENABLED = true;
  private static final String MR_AM_JHS_BACKUP_DIR = "yarn.app.mapreduce.am.jhs.backup-dir";
  /**
   * Local-filesystem URI that completed job history is copied to when backup is on and no backup
   * dir was supplied.
   */
  private static final String DEFAULT_MR_AM_JHS_BACKUP_DIR = "file:///mnt/var/log/hadoop/history";
  private static final String NM_NODE_LABELS = "yarn.nodemanager.labels";
  private static final String MR_AM_LABELS = "yarn.app.mapreduce.am.labels";
  // special AM labels values
  private static final String CORE = "CORE";
  private static final String TASK = "TASK";

  @Override
  public boolean shouldHandle(ExtraInstanceData extraInstanceData) {
    // A null argument means "not handled" rather than an error, so callers can skip this handler
    // without checking first.
    if (extraInstanceData == null) return false;
    return extraInstanceData.isHadoopTwo();
  }

  @Override
  public void handle(ExtraInstanceData extraInstanceData, Map<String, HadoopConfigurator.ConfigEntry> config) {
    // masterHost must be non-empty here, but the values written below are built from
    // getActualMasterHost(), not from this field.
    Preconditions.checkNotNull(extraInstanceData, "Exra instance data should not be null");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(extraInstanceData.masterHost), "Master Host should not be null or empty");
    Preconditions.checkNotNull(config, "Hadoop configuration cannot be null");

    configureHadoopTwo(extraInstanceData, config);

  }

  /**
   * Each "get(...) == null" guard below keeps any value already in the map, so supplied
   * configuration wins over these defaults. With actual master host "m1", the history server RPC
   * address becomes "m1:10020".
   */
  private void configureHadoopTwo(ExtraInstanceData extraInstanceData, Map<String, HadoopConfigurator.ConfigEntry> config) {
    String masterHost = extraInstanceData.getActualMasterHost();
    if (config.get(MAPREDUCE_JOB_HISTORY_ADDRESS) == null) {
      log.info("Add Extra configuration: " + MAPREDUCE_JOB_HISTORY_ADDRESS);

      // Start the job history server on the same host as the master node.
      config.put(MAPREDUCE_JOB_HISTORY_ADDRESS, new HadoopConfigurator.ConfigEntry(MAPREDUCE_JOB_HISTORY_ADDRESS,
        masterHost + ":" + 10020,
        InstanceControllerProtos.HadoopConfigEntry.HadoopConfigName.mapred));
    }

    if (config.get(MAPREDUCE_JOB_HISTORY_WEBAPP_ADDRESS) == null) {
      log.info("Add Extra configuration: " + MAPREDUCE_JOB_HISTORY_WEBAPP_ADDRESS);

      config.put(MAPREDUCE_JOB_HISTORY_WEBAPP_ADDRESS, new HadoopConfigurator.ConfigEntry(MAPREDUCE_JOB_HISTORY_WEBAPP_ADDRESS,
        masterHost + ":" + 19888,
        InstanceControllerProtos.HadoopConfigEntry.HadoopConfigName.mapred));
    }

    // Node locality delay is the total number of core instances, or -1 if there are none
    File capacitySchedulerConf =
      new File(HadoopConfigurator.confFiles.hadoopConfigDir, "capacity-scheduler.xml");
    // The delay is the sum of instance counts over all CORE groups. For example, instanceCount 5
    // with CORE groups of 2 and 3 gives 5. A single-instance cluster, a missing groups map or no
    // CORE groups leaves -1. The "CORE" key is matched exactly here, unlike the case-insensitive
    // match in checkAmLabels.
    if (capacitySchedulerConf.exists()) {
      int nodeLocalityDelay = -1;
      if (extraInstanceData.instanceCount > 1 &&
        extraInstanceData.instanceGroups != null) {
        List<ExtraInstanceData.InstanceGroupInfo> coreGroups =
          extraInstanceData.instanceGroups.get(CORE);
        if (coreGroups != null &&
          coreGroups.size() > 0) {
          nodeLocalityDelay = 0;
          for (ExtraInstanceData.InstanceGroupInfo group : coreGroups) {
            nodeLocalityDelay += group.instanceCount;
          }
        }
      }
      Map<String, String> capacitySchedulerConfUpdates = Maps.newHashMap();
      capacitySchedulerConfUpdates.put(
        "yarn.scheduler.capacity.node-locality-delay",
        String.valueOf(nodeLocalityDelay));
      HadoopConfigXmlUtils.updateHadoopConfigFile(
        capacitySchedulerConf, capacitySchedulerConfUpdates, true);
    }

    // Points the YARN log link at the history server web UI on port 19888, the same port used for
    // the webapp address above.
    if (config.get(YARN_LOG_SERVER_URL) == null) {
      log.info("Add Extra configuration: " + YARN_LOG_SERVER_URL);

      config.put(YARN_LOG_SERVER_URL, new HadoopConfigurator.ConfigEntry(YARN_LOG_SERVER_URL,
        "http://" + masterHost + ":" + 19888 + "/jobhistory/logs/",
        InstanceControllerProtos.HadoopConfigEntry.HadoopConfigName.yarn));
    }

    // Always set the resource manager webapp to override the default port used
    log.info("Overriding resource manager address");
    // Unlike the other entries, this put is unconditional, so any supplied resource manager webapp
    // address is replaced with port 9026 on the master.
    config.put(YARN_RESOURCE_MANAGER_WEBAPP_ADDRESS, new HadoopConfigurator.ConfigEntry(YARN_RESOURCE_MANAGER_WEBAPP_ADDRESS,
      masterHost + ":" + 9026,
      InstanceControllerProtos.HadoopConfigEntry.HadoopConfigName.yarn));

    // The default lists 27 directories, /mnt and /mnt1 through /mnt26. Nothing here checks that
    // those mounts exist.
    if (config.get(YARN_NODE_MANAGER_LOCAL_DIRS) == null) {
      log.info("Add Extra configuration: " + YARN_NODE_MANAGER_LOCAL_DIRS);

      config.put(YARN_NODE_MANAGER_LOCAL_DIRS, new HadoopConfigurator.ConfigEntry(YARN_NODE_MANAGER_LOCAL_DIRS,
        "/mnt/var/lib/hadoop/tmp/nm-local-dir,/mnt1/var/lib/hadoop/tmp/nm-local-dir,/mnt2/var/lib/hadoop/tmp/nm-local-dir,/mnt3/var/lib/hadoop/tmp/nm-local-dir,/mnt4/var/lib/hadoop/tmp/nm-local-dir,/mnt5/var/lib/hadoop/tmp/nm-local-dir,/mnt6/var/lib/hadoop/tmp/nm-local-dir,/mnt7/var/lib/hadoop/tmp/nm-local-dir,/mnt8/var/lib/hadoop/tmp/nm-local-dir,/mnt9/var/lib/hadoop/tmp/nm-local-dir,/mnt10/var/lib/hadoop/tmp/nm-local-dir,/mnt11/var/lib/hadoop/tmp/nm-local-dir,/mnt12/var/lib/hadoop/tmp/nm-local-dir,/mnt13/var/lib/hadoop/tmp/nm-local-dir,/mnt14/var/lib/hadoop/tmp/nm-local-dir,/mnt15/var/lib/hadoop/tmp/nm-local-dir,/mnt16/var/lib/hadoop/tmp/nm-local-dir,/mnt17/var/lib/hadoop/tmp/nm-local-dir,/mnt18/var/lib/hadoop/tmp/nm-local-dir,/mnt19/var/lib/hadoop/tmp/nm-local-dir,/mnt20/var/lib/hadoop/tmp/nm-local-dir,/mnt21/var/lib/hadoop/tmp/nm-local-dir,/mnt22/var/lib/hadoop/tmp/nm-local-dir,/mnt23/var/lib/hadoop/tmp/nm-local-dir,/mnt24/var/lib/hadoop/tmp/nm-local-dir,/mnt25/var/lib/hadoop/tmp/nm-local-dir,/mnt26/var/lib/hadoop/tmp/nm-local-dir",
        InstanceControllerProtos.HadoopConfigEntry.HadoopConfigName.yarn));
    }

    // Labels and history backup are added after the entries above, and AwsCliConfigurer runs last,
    // so it receives the fully populated map.
    configureYarnLabels(extraInstanceData, config);
    configureJHSBackup(config);

    // Aws Cli Configs
    AwsCliConfigurer.config(extraInstanceData, config);
  }

  /**
   * Configure MR jhs to backup completed history to the Jhs backup dir, by default /mnt/var/log/hadoop/history
   * @param config
   */
  private void configureJHSBackup(Map<String, HadoopConfigurator.ConfigEntry> config) {
    // Both backup keys are checked independently, so a supplied backup dir is kept while the
    // enabled flag still defaults to "true", and the reverse also holds.
    if (config.get(MR_AM_JHS_BACKUP_ENABLED) == null) {
      log.info("Setting extra conf: " + MR_AM_JHS_BACKUP_ENABLED + " to true to enable JHS backup");
      config.put(MR_AM_JHS_BACKUP_ENABLED, new HadoopConfigurator.ConfigEntry(MR_AM_JHS_BACKUP_ENABLED,
        Boolean.toString(DEFAULT_MR_AM_JHS_BACKUP_ENABLED),
        InstanceControllerProtos.HadoopConfigEntry.HadoopConfigName.mapred));
    }
    if (config.get(MR_AM_JHS_BACKUP_DIR) == null) {
      log.info("Setting extra conf: " + MR_AM_JHS_BACKUP_DIR + " to " + DEFAULT_MR_AM_JHS_BACKUP_DIR);
      config.put(MR_AM_JHS_BACKUP_DIR, new HadoopConfigurator.ConfigEntry(MR_AM_JHS_BACKUP_DIR,
        DEFAULT_MR_AM_JHS_BACKUP_DIR,
        InstanceControllerProtos.HadoopConfigEntry.HadoopConfigName.mapred));
    }
  }

  /**
   * Map-based label setup: labels are turned on, the application master label comes from
   * checkAmLabels, and each key is added only when absent.
   */
  private void configureYarnLabels(ExtraInstanceData extraInstanceData, Map<String, HadoopConfigurator.ConfigEntry> config) {
    if (config.get(YARN_LABEL_ENABLED) == null) {
      config.put(YARN_LABEL_ENABLED, new HadoopConfigurator.ConfigEntry(YARN_LABEL_ENABLED,
        "true",
        InstanceControllerProtos.HadoopConfigEntry.HadoopConfigName.yarn));
    }
    if (config.get(MR_AM_LABELS) == null) {
      config.put(MR_AM_LABELS, new HadoopConfigurator.ConfigEntry(MR_AM_LABELS,
        checkAmLabels(extraInstanceData),
        InstanceControllerProtos.HadoopConfigEntry.HadoopConfigName.yarn));
    }
    // The node's own label is its role upper-cased. A null role becomes an empty label rather than
    // causing an exception.
    if (config.get(NM_NODE_LABELS) == null) {
      String role = extraInstanceData.instanceRole;
      if (role == null) {
        role = "";
      }
      config.put(NM_NODE_LABELS, new HadoopConfigurator.ConfigEntry(NM_NODE_LABELS,
        role.toUpperCase(),
        InstanceControllerProtos.HadoopConfigEntry.HadoopConfigName.yarn));
    }
  }

  /**
   * Mirrors the map-based overload, but presence is checked with containsKey under the yarn
   * classification, and entries are written into the ConfigSet.
   */
  private void configureYarnLabels(ExtraInstanceData extraInstanceData, ConfigSet configSet) {
    String yarnCls = ConfigUtils.hadoopConfigNameToClassification(InstanceControllerProtos.HadoopConfigEntry.HadoopConfigName.yarn);
    if (!configSet.containsKey(yarnCls, YARN_LABEL_ENABLED)) {
      configSet.setEntry(new ConfigEntry(yarnCls, new Property(YARN_LABEL_ENABLED, "true")));
    }
    if (!configSet.containsKey(yarnCls, MR_AM_LABELS)) {
      configSet.setEntry(new ConfigEntry(yarnCls, new Property(MR_AM_LABELS, checkAmLabels(extraInstanceData))));
    }
    if (!configSet.containsKey(yarnCls, NM_NODE_LABELS)) {
      String role = extraInstanceData.instanceRole;
      if (role == null) {
        role = "";
      }
      configSet.setEntry(new ConfigEntry(yarnCls, new Property(NM_NODE_LABELS, role.toUpperCase())));
    }
  }

  /**
   * Labels are set before directory settings are updated. An IOException from the directory step
   * is rethrown unchecked, so callers only see a RuntimeException.
   */
  public void applyHadoopConfigUpdates(ConfigSet configSet, ExtraInstanceData extraInstanceData) {
    configureYarnLabels(extraInstanceData, configSet);
    try {
      HadoopConfigurator.updateDirectoryConfigs(configSet, HadoopConfigurator.MOUNT_DIRS);
    } catch (IOException e) {
      throw new RuntimeException("Error occurred when configuring hadoop directories", e);
    }
  }

  /**
   * Returns the single instance's role upper-cased (null becomes "") when instanceCount is 1.
   * Otherwise it returns "CORE" if any core group list is non-empty, else "TASK" if a task group
   * list is non-empty. Null data, missing groups or neither kind present gives "MASTER,CORE". For
   * example, a three-instance cluster with groups {"core": [g], "task": []} yields "CORE".
   */
  public String checkAmLabels(ExtraInstanceData instanceData) {
    if (instanceData != null) {
      if (instanceData.instanceCount == 1) {
        return Strings.nullToEmpty(instanceData.instanceRole).toUpperCase();
      }
      Map<String, List<ExtraInstanceData.InstanceGroupInfo>> igs = instanceData.instanceGroups;
      if (igs != null && !igs.isEmpty()) {
        boolean hasCore = false;
        boolean hasTask = false;
        for (String s : igs.keySet()) {
          // Group keys are compared upper-cased, so "core" and "Core" both count as core groups.
          if (CORE.equals(s.toUpperCase())) {
            hasCore = igs.get(s) != null && !igs.get(s).isEmpty();
          } else if (TASK.equals(s.toUpperCase())) {
            hasTask = igs.get(s) != null && !igs.get(s).isEmpty();
          }
        }
        if (hasCore) return CORE;
        if (hasTask) return TASK;
      }
    }
    return "MASTER,CORE";
  }



}
