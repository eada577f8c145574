/*
 * Builds Hadoop configuration updates for the core, hdfs, yarn and mapred classifiers and applies
 * them to instance group configurations. createConfigUpdates turns a cluster allocation into one
 * update per classifier through the abstract subclass hooks, while createLocalConfigUpdates builds
 * updates for this instance from the context's extra instance data. Both kinds of update end up in
 * updateInstanceGroupConfiguration. It groups a group's existing site entries by file tag, passes
 * them through DistributionUtils.updateHadoopSiteConfigs, and rebuilds the protobuf message. The
 * context given at construction is the only instance state, and every method reads it without
 * changing it.
 */
package aws157.instancecontroller.distribution.traditional.app.hadoop;

import aws157.instancecontroller.InstanceControllerProtos.HadoopConfigEntry;
import aws157.instancecontroller.InstanceControllerProtos.InstanceGroupConfiguration;
import aws157.instancecontroller.app.ApplicationsConfigUpdate;
import aws157.instancecontroller.app.ApplicationsConfigUpdater;
import aws157.instancecontroller.app.ConfigUpdate;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.client.ExtraInstanceData.InstanceGroupInfo;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.ComponentAllocation;
import aws157.instancecontroller.common.record.InstanceAllocation;
import aws157.instancecontroller.config.OverwritableProperty;
import aws157.instancecontroller.distribution.DistributionUtils;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Base classes for updating configurations for HDFS, YARN and MapReduce.
 * 
 * 
 */
public abstract class AbstractHadoopConfigUpdater implements
        ApplicationsConfigUpdater {

    /**
     * checkAmLabels compares upper-cased instance group keys against these two values and also
     * returns them as label strings.
     */
    protected static final String CORE = "CORE";
    protected static final String TASK = "TASK";

    protected final Context context;
    /**
     * Every ApplicationsConfigUpdate built here is created with this id, whether it comes from an
     * allocation or is local.
     */
    private static final String APPS_ID = "Hadoop";

    protected AbstractHadoopConfigUpdater(Context context) {
        this.context = context;
    }

    /**
     * Each hook gets the component map built once from the server allocations, and its result is
     * registered under its classifier name in createConfigUpdates.
     */
    protected abstract ConfigUpdate createCoreConfigUpdate(
            Context context, Map<String, ComponentAllocation> componentAllocations);

    protected abstract ConfigUpdate createHdfsConfigUpdate(
            Context context, Map<String, ComponentAllocation> componentAllocations);

    protected abstract ConfigUpdate createYarnConfigUpdate(
            Context context, Map<String, ComponentAllocation> componentAllocations);

    protected abstract ConfigUpdate createMapredConfigUpdate(
            Context context, Map<String, ComponentAllocation> componentAllocations);

    /**
     * The local core, hdfs and mapred updates carry only the classifier name, with null for the
     * other two constructor arguments; subclasses may override them to add properties.
     */
    protected ConfigUpdate createLocalCoreConfigUpdate(Context context) {
        return new ConfigUpdate(HadoopClassifier.core.name(), null, null);

    }

    protected ConfigUpdate createLocalHdfsConfigUpdate(Context context) {
        return new ConfigUpdate(HadoopClassifier.hdfs.name(), null, null);
    }

    protected ConfigUpdate createLocalYarnConfigUpdate(Context context) {
        // overwrite yarn.nodemanager.labels
        List<OverwritableProperty> list = Lists.newArrayList();
        // A null role becomes an empty label, so the property always has a value; a role of "core"
        // yields "CORE". The true flag differs from the false used for the same key in
        // getYarnLabels.
        String nodeLabel = context.getExtraInstanceData().instanceRole;
        list.add(new OverwritableProperty("yarn.nodemanager.labels", nodeLabel == null ? "" : nodeLabel.toUpperCase(),true));
        return new ConfigUpdate(HadoopClassifier.yarn.name(), null, list);
    }
    protected ConfigUpdate createLocalMapredConfigUpdate(Context context) {
        return new ConfigUpdate(HadoopClassifier.mapred.name(), null, null);
    }

    /**
     * Returns three properties, all flagged false: labels enabled, the application master labels
     * chosen by checkAmLabels, and the node labels taken from the upper-cased role, or "" when the
     * role is null.
     */
    protected List<OverwritableProperty> getYarnLabels(ExtraInstanceData extraInstanceData) {
        List<OverwritableProperty> list = Lists.newArrayList();
        // overwrite those properties
        // yarn.label.enabled
        list.add(new OverwritableProperty("yarn.label.enabled", "true", false));
        // yarn.app.mapreduce.am.labels
        list.add(new OverwritableProperty("yarn.app.mapreduce.am.labels", checkAmLabels(extraInstanceData), false));
        // yarn.nodemanager.labels
        String role = extraInstanceData.instanceRole;
        list.add(new OverwritableProperty("yarn.nodemanager.labels", role == null ? "" : role.toUpperCase(), false));
        return list;
    }
    /**
     * Returns the role of a single-instance cluster, upper-cased, or "" when it has none. Otherwise
     * it prefers CORE, then TASK, and only counts a group that is non-empty. A null
     * extraInstanceData, null or empty groups, or no usable group all give "MASTER,CORE".
     * Example: count 3 with groups {"core": [], "Task": [g1]} gives "TASK".
     */
    protected String checkAmLabels(ExtraInstanceData extraInstanceData) {
        //if instanceCount is 1, set it to the instance role
        if (extraInstanceData != null) {
          if (extraInstanceData.instanceCount == 1) {
            return Strings.nullToEmpty(extraInstanceData.instanceRole).toUpperCase();
          } else {
            Map<String,List<InstanceGroupInfo>> map = extraInstanceData.instanceGroups;
            if (map == null || map.isEmpty()) {
              //no instance groups: fall back to default
            } else {
              boolean foundCorePool = false;
              boolean foundTaskPool = false;
              //group keys may differ in case, so compare them upper-cased
              for (String key: map.keySet()) {
                // If two keys upper-case to the same value, the last one visited decides the flag.
                // For example, "core" with [g1] visited before "CORE" with [] leaves foundCorePool
                // false.
                if (CORE.equals(key.toUpperCase())) {
                  foundCorePool = map.get(key) != null && !map.get(key).isEmpty();
                } else if (TASK.equals(key.toUpperCase())) {
                  foundTaskPool = map.get(key) != null && !map.get(key).isEmpty();
                }
              }
              // CORE takes priority over TASK. With a non-empty core group and a non-empty task
              // group, the result is "CORE".
              if (foundCorePool) {
                return CORE;
              } else if (foundTaskPool){
                return TASK;
              } //otherwise fall back to default
            }
          }
        }
        return "MASTER,CORE";
    }

    /**
     * Returns two fixed properties that turn on job history backup and point its directory at a
     * local file URI.
     */
    protected List<OverwritableProperty> getJHSBackup() {
        List<OverwritableProperty> list = Lists.newArrayList();
        list.add(new OverwritableProperty("yarn.app.mapreduce.am.jhs.backup.enabled", "true", false));
        list.add(new OverwritableProperty("yarn.app.mapreduce.am.jhs.backup-dir", "file:///mnt/var/log/hadoop/history", false));
        return list;
    }

    @Override
    public ApplicationsConfigUpdate createConfigUpdates(
            ApplicationsAllocation allocation) {
        ApplicationsConfigUpdate applicationConfigUpdate =
                new ApplicationsConfigUpdate(APPS_ID);
        // A null allocation, or one with no server allocations, yields an update that has the id
        // but no classifier entries.
        if (allocation != null) {
          List<InstanceAllocation> instanceAllocations = allocation
                  .getServerAllocations();
          if (instanceAllocations != null && !instanceAllocations.isEmpty()) {
            // All four hooks share this one map, so each classifier sees the same view of
            // component placement.
            Map<String, ComponentAllocation> componentAllocations = DistributionUtils
                .toComponentAllocations(instanceAllocations);
                applicationConfigUpdate.addConfigUpdate(HadoopClassifier.core.name(),
                        createCoreConfigUpdate(context, componentAllocations));
                applicationConfigUpdate.addConfigUpdate(HadoopClassifier.hdfs.name(),
                        createHdfsConfigUpdate(context, componentAllocations));
                applicationConfigUpdate.addConfigUpdate(HadoopClassifier.yarn.name(),
                        createYarnConfigUpdate(context, componentAllocations));
                applicationConfigUpdate.addConfigUpdate(HadoopClassifier.mapred.name(),
                        createMapredConfigUpdate(context, componentAllocations));
            }
        }
        return applicationConfigUpdate;
    }

    /**
     * Unlike createConfigUpdates, this method needs no allocation and always adds all four
     * classifier updates from the context alone.
     */
    ApplicationsConfigUpdate createLocalConfigUpdates() {
        ApplicationsConfigUpdate applicationConfigUpdate =
                new ApplicationsConfigUpdate(APPS_ID);
        applicationConfigUpdate.addConfigUpdate(HadoopClassifier.core.name(),
                createLocalCoreConfigUpdate(context));
        applicationConfigUpdate.addConfigUpdate(HadoopClassifier.hdfs.name(),
                createLocalHdfsConfigUpdate(context));
        applicationConfigUpdate.addConfigUpdate(HadoopClassifier.yarn.name(),
                createLocalYarnConfigUpdate(context));
        applicationConfigUpdate.addConfigUpdate(HadoopClassifier.mapred.name(),
                createLocalMapredConfigUpdate(context));
        return applicationConfigUpdate;
    }

    @Override
    public InstanceGroupConfiguration localizeInstanceGroupConfiguration(
            InstanceGroupConfiguration instanceGroupConfiguration) {
        ApplicationsConfigUpdate localApplicationsConfigUpdate = createLocalConfigUpdates();
        // A null input is returned as it is. So is the input when the local update holds no
        // classifier updates. Otherwise the local values rewrite the group's site entries.
        if(instanceGroupConfiguration == null ||
                localApplicationsConfigUpdate == null ||
                localApplicationsConfigUpdate.getAllConfigUpdates() == null ||
                localApplicationsConfigUpdate.getAllConfigUpdates().isEmpty()){
            return instanceGroupConfiguration;
        }
        return updateInstanceGroupConfiguration(
                localApplicationsConfigUpdate,
                instanceGroupConfiguration);
    }

    @Override
    public List<InstanceGroupConfiguration> update(
            ApplicationsConfigUpdate applicationConfigUpdate,
            List<InstanceGroupConfiguration> instanceGroupConfigurations) {
        // Produces one output for each input, in input order. A null list throws
        // NullPointerException from the for-each loop.
        List<InstanceGroupConfiguration> updated = Lists.newArrayList();
        for (final InstanceGroupConfiguration instanceGroupConfiguration :
                instanceGroupConfigurations) {
            updated.add(updateInstanceGroupConfiguration(
                    applicationConfigUpdate,
                    instanceGroupConfiguration));
        }
        return updated;
    }

    private InstanceGroupConfiguration updateInstanceGroupConfiguration(
            ApplicationsConfigUpdate applicationConfigUpdate,
            InstanceGroupConfiguration instanceGroupConfiguration){
        // Groups entries by the name of their file tag. Within each tag, entries keep the order of
        // the original list.
        Map<String, List<HadoopConfigEntry>> siteMap = Maps.newHashMap();
        for (HadoopConfigEntry hadoopConfigEntry : instanceGroupConfiguration
                .getSiteConfigList()) {
            String category = hadoopConfigEntry.getFileTag().name();
            List<HadoopConfigEntry> siteList = siteMap.get(category);
            // A new list only enters the map through the put below. For an existing list, that put
            // stores the same list again.
            if (siteList == null) {
                siteList = Lists.newArrayList();
            }
            siteList.add(hadoopConfigEntry);
            siteMap.put(category, siteList);
        }
        // The new message carries only the seven fields copied below plus the rebuilt site
        // entries.
        InstanceGroupConfiguration.Builder gBuilder = InstanceGroupConfiguration
                .newBuilder();
        List<HadoopConfigEntry> entries = Lists.newArrayList();
        gBuilder.setBidPrice(instanceGroupConfiguration.getBidPrice());
        gBuilder.setInstanceCount(instanceGroupConfiguration
                .getInstanceCount());
        gBuilder.setInstanceGroupId(instanceGroupConfiguration
                .getInstanceGroupId());
        gBuilder.setInstanceGroupName(instanceGroupConfiguration
                .getInstanceGroupName());
        gBuilder.setInstanceGroupRole(instanceGroupConfiguration
                .getInstanceGroupRole());
        gBuilder.setInstanceType(instanceGroupConfiguration
                .getInstanceType());
        gBuilder.setMarketType(instanceGroupConfiguration.getMarketType());

        final Map<String, List<HadoopConfigEntry>> updatedSiteMap;
        // With no update, the grouped entries pass through unchanged apart from their regrouping
        // by tag.
        if(applicationConfigUpdate == null){
          // If applicationConfigUpdate does not exists, returning-back original configuration in instanceGroupConfiguration
          updatedSiteMap = siteMap;
        } else {
          updatedSiteMap =
                DistributionUtils.updateHadoopSiteConfigs(
                applicationConfigUpdate,
                siteMap);
        }
        // Entries are flattened in the map's value order. In the no-update case the map is a
        // HashMap, so the order across tags can differ from the original list while each tag keeps
        // its own order.
        for (List<HadoopConfigEntry> hadoopConfigEntries : updatedSiteMap
                .values()) {
          entries.addAll(hadoopConfigEntries);
        }
        gBuilder.addAllSiteConfig(entries);
        return gBuilder.build();
    }

}
