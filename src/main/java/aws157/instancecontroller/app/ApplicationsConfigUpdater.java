/*
 * Contract for turning an allocation into config updates and applying them. createConfigUpdates
 * yields the update that update applies to a list of instance group configurations.
 * localizeInstanceGroupConfiguration maps a single configuration to another.
 */
package aws157.instancecontroller.app;

import aws157.instancecontroller.InstanceControllerProtos.InstanceGroupConfiguration;
import aws157.instancecontroller.common.record.ApplicationsAllocation;

import java.util.List;

public interface ApplicationsConfigUpdater {

    public ApplicationsConfigUpdate createConfigUpdates(ApplicationsAllocation allocation);

    public InstanceGroupConfiguration localizeInstanceGroupConfiguration(
            InstanceGroupConfiguration instanceGroupConfiguration);

    public List<InstanceGroupConfiguration> update(
            ApplicationsConfigUpdate applicationsConfigUpdate,
            List<InstanceGroupConfiguration> instanceGroupConfigurationList);

}
