/*
 * A pass-through config updater: it builds no config update and hands instance group
 * configurations back unchanged, so the BigTop path does no localization or rewriting.
 */
package aws157.instancecontroller.distribution.bigtop;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.app.ApplicationsConfigUpdate;
import aws157.instancecontroller.app.ApplicationsConfigUpdater;
import aws157.instancecontroller.common.record.ApplicationsAllocation;

import java.util.List;

public class BigTopApplicationConfigUpdater implements ApplicationsConfigUpdater {
    @Override
    public ApplicationsConfigUpdate createConfigUpdates(ApplicationsAllocation applicationsAllocation) {
        // Callers get null, not an update object, for any allocation.
        return null;
    }

    @Override
    public InstanceControllerProtos.InstanceGroupConfiguration localizeInstanceGroupConfiguration(
        InstanceControllerProtos.InstanceGroupConfiguration rawConfig) {
        return rawConfig;
    }

    @Override
    public List<InstanceControllerProtos.InstanceGroupConfiguration> update(ApplicationsConfigUpdate applicationConfigUpdate,
        List<InstanceControllerProtos.InstanceGroupConfiguration> instanceGroupConfigurations) {
        // The same list instance is returned, so the ApplicationsConfigUpdate passed in has no
        // effect.
        return instanceGroupConfigurations;
    }
}
