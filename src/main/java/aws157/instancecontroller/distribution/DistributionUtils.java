/*
 * Holds stateless static helpers for the distribution layer. They apply pending config updates to
 * Hadoop site entries grouped by classifier, regroup instance allocations by component, and look
 * up allocations and instance group configs. They also flatten applications into a name-keyed
 * component map, render allocations as text, and build a BaseApplications or a NoOp dummy
 * application. Config updates flow from updateHadoopSiteConfigs into updateHadoopConfigEntry,
 * which first filters with removeConfigEntries and then adds entries made by buildEntry.
 */
package aws157.instancecontroller.distribution;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.app.ApplicationsConfigUpdate;
import aws157.instancecontroller.app.BaseApplications;
import aws157.instancecontroller.app.ConfigUpdate;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.Application;
import aws157.instancecontroller.common.record.Applications;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.Component;
import aws157.instancecontroller.common.record.ComponentAllocation;
import aws157.instancecontroller.common.record.ComponentInstance;
import aws157.instancecontroller.common.record.ComponentRole;
import aws157.instancecontroller.common.record.ComponentType;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceAllocation;
import aws157.instancecontroller.config.OverwritableProperty;
import aws157.instancecontroller.distribution.traditional.app.ApplicationType;
import aws157.instancecontroller.distribution.traditional.app.dummy.DummyComponentType;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility classes for distribution specific metadata and implementation logics
 */
public class DistributionUtils {

    /**
     * Edits the caller's siteMap in place and returns that same map, so callers may use either.
     */
    public static Map<String, List<InstanceControllerProtos.HadoopConfigEntry>>
    updateHadoopSiteConfigs(ApplicationsConfigUpdate applicationConfigUpdate,
                            Map<String, List<InstanceControllerProtos.HadoopConfigEntry>> siteMap) {
        // Collect the pending config updates per classifier
        Map<String, ConfigUpdate> updateMap = applicationConfigUpdate.getAllConfigUpdates();
        // With nothing pending, the map is returned untouched.
        if (updateMap == null || updateMap.isEmpty()) {
            return siteMap;
        }

        // Hadoop Configuration has changed, let's update
        for (String classifier : updateMap.keySet()) {
            // Each classifier named in the update must already have a non-empty list here.
            List<InstanceControllerProtos.HadoopConfigEntry> classifierList = siteMap.get(classifier);
            ConfigUpdate configUpdate = updateMap.get(classifier);
            if (classifierList != null && !classifierList.isEmpty()) {
                classifierList = updateHadoopConfigEntry(configUpdate, classifierList);
                siteMap.put(classifier, classifierList);
            } else {
                // Classifiers handled earlier in this loop have already been written back, so on
                // this exception siteMap is left partly updated.
                throw new RuntimeException("Hadoop Configuration cannot be empty for category " + classifier);
            }
        }
        return siteMap;

    }

    /**
     * Applies removals before additions, so a key both removed and added ends up present with the
     * added value. Example: current {a=1, b=2}, remove [a], add non-overwritable a=3 gives {a=3,
     * b=2}, because a is gone by the time the add checks for it.
     */
    public static List<InstanceControllerProtos.HadoopConfigEntry>
    updateHadoopConfigEntry(ConfigUpdate configUpdate,
                            List<InstanceControllerProtos.HadoopConfigEntry> current) {
        // First handle element removal
        if (configUpdate.getToBeRemoved() != null
                && !configUpdate.getToBeRemoved().isEmpty()) {
            current = removeConfigEntries(current, configUpdate.getToBeRemoved());
        }

        List<InstanceControllerProtos.HadoopConfigEntry> result;
        // Second handle element addition
        if (configUpdate.getToBeAdded() != null
                && !configUpdate.getToBeAdded().isEmpty()) {
            // Keyed by entry key, so if current holds duplicate keys only the last one survives
            // here.
            Map<String, InstanceControllerProtos.HadoopConfigEntry> map = Maps.newHashMap();
            for (InstanceControllerProtos.HadoopConfigEntry entry : current) {
                map.put(entry.getKey(), entry);
            }
            for (OverwritableProperty property : configUpdate.getToBeAdded()) {
                // An overwritable property replaces an existing key; a non-overwritable one only
                // fills a missing key. Example: with b=2 present, adding b=5 yields b=5 if
                // overwritable and keeps b=2 otherwise.
                if (property.isOverwritable()) {
                    map.put(property.getKey(), buildEntry(configUpdate.getClassifier(), property));
                } else {
                    if (map.get(property.getKey()) == null) {
                        map.put(property.getKey(), buildEntry(configUpdate.getClassifier(), property));
                    }
                }
            }

            // Entry order now follows HashMap iteration, not the order of the input list.
            result = Lists.newArrayList(map.values());
        } else {
            // With no additions, the list keeps its order, and is the filtered copy if any
            // removals ran.
            result = current;
        }

        return result;
    }

    public static List<InstanceControllerProtos.HadoopConfigEntry>
    removeConfigEntries(List<InstanceControllerProtos.HadoopConfigEntry> entries,
                        List<String> toBeRemoved) {
        // Builds a new list, so the input is not modified and surviving entries keep their order.
        List<InstanceControllerProtos.HadoopConfigEntry> list = Lists.newArrayList();
        Set<String> toBeRemovedSet = Sets.newHashSet(toBeRemoved);
        for (InstanceControllerProtos.HadoopConfigEntry entry : entries) {
            // Removed only if specified by toBeRemoved list
            if (!toBeRemovedSet.contains(entry.getKey())) {
                list.add(entry);
            }
        }
        return list;
    }

    public static InstanceControllerProtos.HadoopConfigEntry
    buildEntry(String category, OverwritableProperty property) {
        // The classifier must exactly match a HadoopConfigName constant name; otherwise valueOf
        // throws IllegalArgumentException.
        return buildEntry(InstanceControllerProtos.HadoopConfigEntry.HadoopConfigName.valueOf(category),
                property.getKey(), property.getValue());
    }

    public static InstanceControllerProtos.HadoopConfigEntry
    buildEntry(InstanceControllerProtos.HadoopConfigEntry.HadoopConfigName fileTag, String key, String value) {
        InstanceControllerProtos.HadoopConfigEntry.Builder builder
                = InstanceControllerProtos.HadoopConfigEntry.newBuilder();
        builder.setFileTag(fileTag);
        builder.setKey(key);
        builder.setValue(value);
        return builder.build();
    }

    /**
     * Inverts instance-to-components into component-to-instances. Example: i1 runs A and B and i2
     * runs A, giving A:[i1, i2] and B:[i1]. An instance that lists a component twice appears twice
     * in that component's list.
     */
    public static Map<String, ComponentAllocation>
    toComponentAllocations(List<InstanceAllocation> instanceAllocations) {
        Map<String, ComponentAllocation> allocationMap = Maps.newHashMap();
        for (InstanceAllocation instanceAllocation : instanceAllocations) {
            for (ComponentInstance componentInstance : instanceAllocation.getComponentInstances()) {
                ComponentAllocation allocation = allocationMap.get(componentInstance.getComponentName());
                if (allocation == null) {
                    List<Instance> list = Lists.newArrayList();
                    // A fresh mutable list is required because instances are appended to it
                    // through getInstances below.
                    allocation = new ComponentAllocation(componentInstance.getComponentName(), list);
                    allocationMap.put(componentInstance.getComponentName(), allocation);
                }
                allocation.getInstances().add(instanceAllocation.getInstance());
            }
        }
        return allocationMap;
    }

    public static InstanceAllocation findInstanceAllocation(String instanceId,
                                                            List<InstanceAllocation> instanceAllocations) {
        // Null or empty input yields null rather than an exception, the same result as no match.
        if (instanceAllocations == null
                || instanceAllocations.isEmpty()
                || Strings.isNullOrEmpty(instanceId)) {
            return null;
        }

        for (InstanceAllocation instanceAllocation : instanceAllocations) {
            // The first allocation with a matching instance id wins; later duplicates are ignored.
            if (instanceId.equals(instanceAllocation.getInstance().getInstanceId())) {
                return instanceAllocation;
            }
        }
        return null;
    }

    public static List<ComponentInstance>
    findServerAndClientAllocationOnInstance(String instanceId,
                                            ApplicationsAllocation applicationsAllocation) {
        // Server components come before client components, and the result is an empty list, never
        // null, when neither exists.
        List<ComponentInstance> list = Lists.newArrayList();
        InstanceAllocation serverAllocation = DistributionUtils.
                findInstanceAllocation(instanceId, applicationsAllocation.getServerAllocations());
        if (serverAllocation != null && serverAllocation.getComponentInstances() != null
                && !serverAllocation.getComponentInstances().isEmpty()) {
            list.addAll(serverAllocation.getComponentInstances());
        }
        InstanceAllocation clientAllocation = DistributionUtils.
                findInstanceAllocation(instanceId, applicationsAllocation.getClientAllocations());
        if (clientAllocation != null && clientAllocation.getComponentInstances() != null
                && !clientAllocation.getComponentInstances().isEmpty()) {
            list.addAll(clientAllocation.getComponentInstances());
        }
        return list;
    }

    public static Map<String, Component> toComponentMap(Applications applications) {
        Map<String, Component> componentMap = Maps.newHashMap();
        if (applications.getServerComponents() != null
                && !applications.getServerComponents().isEmpty()) {
            for (Component component : applications.getServerComponents()) {
                componentMap.put(component.getName(), component);
            }
        }
        if (applications.getClientComponents() != null
                && !applications.getClientComponents().isEmpty()) {
            for (Component component : applications.getClientComponents()) {
                // Clients are added after servers, so a client component sharing a server
                // component's name replaces it in the map.
                componentMap.put(component.getName(), component);
            }
        }
        return componentMap;
    }

    /**
     * Renders a header line, a blank line, then one line per key, with the key left-aligned and
     * padded to 20 characters and the values joined by single spaces. Example: version 3 with
     * {"x": ["A", "B"]} gives "Current allocation version: 3", an empty line, then "x" followed by
     * 19 spaces and ": A B". Line order follows the map's iteration order.
     */
    public static String serializeApplicationsAllocation(long version,
                                                         Map<String, List<String>> allocations) {
        StringBuilder sb = new StringBuilder();
        sb.append("Current allocation version: ").append(version).append("\n\n");
        // Version -1 comes with no allocations: the store holds none yet.
        if (allocations == null) {
            return sb.toString();
        }
        for (Map.Entry<String, List<String>> entry : allocations.entrySet()) {
            // Keys longer than 20 characters are printed in full, which pushes the colon out of
            // line with the others.
            sb.append(String.format("%-20s: %s", entry.getKey(), Joiner.on(" ").join(entry.getValue())));
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Get the instance group configuration for a specific instance group id
     */
    public static InstanceControllerProtos.InstanceGroupConfiguration
    getInstanceGroupConfig(List<InstanceControllerProtos.InstanceGroupConfiguration> configList,
                           String instanceGroupId) {
        // Returns the first config whose id matches, or null when none does.
        for (InstanceControllerProtos.InstanceGroupConfiguration config : configList) {
            if (config.getInstanceGroupId().equals(instanceGroupId)) {
                return config;
            }
        }

        return null;
    }

    /**
     * Create BaseApplications from the given DistributionManager
     */
    public static BaseApplications createBaseApplications(Context context,
                                                          DistributionManager distributionManager) {
        // Every getter called here runs the manager's own preconditions, so the manager must
        // already be initialized.
        return new BaseApplications(
                distributionManager.getEnabledApplications(context),
                distributionManager.getDistributionProtocol(context),
                distributionManager.getConfigUpdater(context),
                distributionManager.getStateCheckers(context));
    }

    /**
     * Build DummyApplication for NoOp application
     */
    public static Application buildDummyApplication(Context context) {
        // NoOp
        List<ComponentInstance> noOpComponentInstances = Lists.newArrayList();
        // Creates one NoOp instance per candidate, with ids "1" through candidateSize. Example:
        // size 3 gives "1", "2", "3"; zero or a negative size gives none.
        int candidateSize = context.getCandidateSize();
        for (int i = 1; i <= candidateSize; i++) {
            noOpComponentInstances.add(ComponentInstance.newInstance(DummyComponentType.NoOp.name(),
                    DummyComponentType.NoOp.getAppName(), Integer.toString(i)));
        }
        // A single ANY-type server component whose count equals candidateSize and which owns all
        // the instances built above.
        Component noOpComponent = Component.newInstance(DummyComponentType.NoOp.name(),
                DummyComponentType.NoOp.getAppName(), ComponentType.ANY, ComponentRole.SERVER,
                candidateSize, null, null, noOpComponentInstances);
        return Application.newInstance(ApplicationType.Dummy.name(),
                Lists.newArrayList(noOpComponent));
    }

}
