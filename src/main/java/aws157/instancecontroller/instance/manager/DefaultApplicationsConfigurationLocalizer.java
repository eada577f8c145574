/*
 * Converts controller-wide configuration into this instance's version. The instance group
 * configuration is handed to the distribution manager's config updater. In the applications
 * allocation, each client allocation whose instance id is "*" and whose role matches this
 * instance's role is rebuilt for the local instance, and its "*" component ids become the local
 * EC2 instance id. Server allocations and all other client allocations are passed through, and a
 * new allocation object is returned unless there are no client allocations.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.app.ApplicationsConfigUpdater;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.ComponentInstance;
import aws157.instancecontroller.common.record.InstanceAllocation;
import aws157.instancecontroller.distribution.DistributionManager;
import aws157.instancecontroller.instance.InstanceImpl;

import com.google.common.collect.Lists;

import java.util.List;

public class DefaultApplicationsConfigurationLocalizer implements
    ApplicationsConfigurationLocalizer {

  /**
   * Marker value, compared by equals against instance and component ids.
   */
  private static String WILD_MATCH_ID = "*";
  private final InstanceImpl instanceImpl;
  private final DistributionManager distributionManager;

  public DefaultApplicationsConfigurationLocalizer(InstanceImpl instanceImpl,
      DistributionManager distributionManager) {
    this.instanceImpl= instanceImpl;
    this.distributionManager = distributionManager;
  }

  // replace '*' in ComponentInstance to local instance's id for client applications
  ApplicationsAllocation replaceWildMatchClientAllocations(Context context,
      ApplicationsAllocation applicationsAllocation) {
    List<InstanceAllocation> clientAllocations = applicationsAllocation.getClientAllocations();
    // For null or empty client allocations the same object is returned, not a copy.
    if (clientAllocations == null || clientAllocations.isEmpty()) {
      // nothing to update, just return
      return applicationsAllocation;
    }
    String myRole = context.getExtraInstanceData().instanceRole;
    String instanceId = context.getEc2Metadata().getInstanceId();
    List<InstanceAllocation> replacedClientAllocations = Lists.newArrayList();
    for (InstanceAllocation allocation : clientAllocations) {
      // Both must hold: e.g. instance id "*" with role "core" matches a local role of "CORE",
      // because the role check ignores case, while a concrete instance id or another role is
      // copied unchanged.
      if (WILD_MATCH_ID.equals(allocation.getInstance().getInstanceId())
          && myRole.equalsIgnoreCase(allocation.getInstance().getRole())) {
        // for this instance
        List<ComponentInstance> componentInstances = allocation.getComponentInstances();
        List<ComponentInstance> replacedComponentInstances = Lists.newArrayList();
        // A null component list gives a rebuilt allocation with an empty list.
        if (componentInstances != null) {
          for (ComponentInstance componentInstance : componentInstances) {
            if (WILD_MATCH_ID.equals(componentInstance.getId())) {
              // replace it with new instance id
              replacedComponentInstances.add(ComponentInstance.newInstance(
                  componentInstance.getComponentName(), componentInstance.getAppName(), instanceId));
            } else {
              replacedComponentInstances.add(componentInstance);
            }
          }
        }
        // The rebuilt allocation takes the whole local Instance from instanceImpl, not just its
        // id.
        InstanceAllocation replaced =
            InstanceAllocation.newInstance(instanceImpl.getInstance(),
                replacedComponentInstances);
        replacedClientAllocations.add(replaced);
      } else {
        replacedClientAllocations.add(allocation);
      }
    }
    // Client order is kept, and server allocations are reused as they are.
    return ApplicationsAllocation.newInstance(applicationsAllocation.getServerAllocations(),
        replacedClientAllocations);
  }

  @Override
  public InstanceControllerProtos.InstanceGroupConfiguration localizeInstanceGroupConfiguration(Context context,
      InstanceControllerProtos.InstanceGroupConfiguration instanceGroupConfiguration) {
    // Looks up the config updater on every call.
    ApplicationsConfigUpdater localConfigUpdater = distributionManager.getConfigUpdater(context);
    return localConfigUpdater.localizeInstanceGroupConfiguration(instanceGroupConfiguration);    
  }

  @Override
  public ApplicationsAllocation localizeApplicationsAllocation(Context context,
      ApplicationsAllocation applicationsAllocation) {
    ApplicationsAllocation updated = replaceWildMatchClientAllocations(context, applicationsAllocation);    
    return updated;
  }

}
