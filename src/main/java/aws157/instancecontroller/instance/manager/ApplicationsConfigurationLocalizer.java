package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.ApplicationsAllocation;

/**
 * Applications config from controller is common for all instances. InstanceManager will use this
 * interface to convert the common config to local one.
 *
 */
public interface ApplicationsConfigurationLocalizer {

  /**
   * Turns the configuration shared by all instances into this instance's version.
   */
  InstanceControllerProtos.InstanceGroupConfiguration localizeInstanceGroupConfiguration(Context context,
      InstanceControllerProtos.InstanceGroupConfiguration instanceGroupConfiguration);

  /**
   * Turns the shared allocation into one that names this instance where it applies.
   */
  ApplicationsAllocation localizeApplicationsAllocation(Context context,
      ApplicationsAllocation applicationsAlloc);

}
