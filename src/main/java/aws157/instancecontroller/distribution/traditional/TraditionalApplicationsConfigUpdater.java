/*
 * Routes configuration-update work to one of two Hadoop updaters, HA or regular, chosen on each
 * call from context.isHAEnabled(). createConfigUpdates first checks whether any server allocation
 * holds a component whose name matches a HadoopComponentType constant. If none does, it returns a
 * placeholder update without consulting either updater. update returns the current configurations
 * untouched when there is nothing to apply and delegates otherwise. The set of Hadoop component
 * names is built once in the constructor and only read afterwards.
 */
package aws157.instancecontroller.distribution.traditional;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.app.ApplicationsConfigUpdate;
import aws157.instancecontroller.app.ApplicationsConfigUpdater;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.ComponentInstance;
import aws157.instancecontroller.common.record.InstanceAllocation;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopComponentType;
import aws157.instancecontroller.distribution.traditional.app.hadoop.ha.HadoopHAConfigUpdater;
import aws157.instancecontroller.distribution.traditional.app.hadoop.regular.HadoopRegularConfigUpdater;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * Responsible for:
 * 1. Create updated configs based on new instance allocations
 * 2. Update configurations to include updated configs 
 */
public class TraditionalApplicationsConfigUpdater implements ApplicationsConfigUpdater {
  private final Context context;
  private final ApplicationsConfigUpdater hadoopRegularConfigUpdater;
  private final ApplicationsConfigUpdater hadoopHAConfigUpdater;  
  /**
   * Holds the name() of every HadoopComponentType constant. Matching is by exact, case-sensitive
   * string, so an allocated component counts as Hadoop only if its name equals a constant's
   * identifier.
   */
  private final Set<String> hadoopComponents;
  
  public TraditionalApplicationsConfigUpdater(Context context) {
    this.context = context;
    hadoopRegularConfigUpdater = new HadoopRegularConfigUpdater(context);    
    hadoopHAConfigUpdater = new HadoopHAConfigUpdater(context);
    hadoopComponents = Sets.newHashSet();
    // Must run after the set is created, because hasHadoopApplications intersects against it and
    // would find nothing in an empty set.
    populateHadoopComponents(hadoopComponents);
  }
  
  void populateHadoopComponents(Set<String> componentSet) {
    for (HadoopComponentType componentType : HadoopComponentType.values()) {
      componentSet.add(componentType.name());
    }
  }
  
  /**
   * Returns false for a null allocation or a null or empty server list, and skips instances whose
   * component list is null. For example, one server carrying a "ResourceManager" component yields
   * true.
   */
  boolean hasHadoopApplications(ApplicationsAllocation applicationsAllocation) {
    if (applicationsAllocation == null || applicationsAllocation.getServerAllocations() == null
        || applicationsAllocation.getServerAllocations().isEmpty()) {
      return false;
    }

    // collect the component names of all instance allocations in a set
    Set<String> componentNames = Sets.newHashSet();
    for (InstanceAllocation instanceAllocation : applicationsAllocation.getServerAllocations()) {
      if (instanceAllocation.getComponentInstances() != null) {
        for (ComponentInstance componentInstance : instanceAllocation.getComponentInstances()) {
          componentNames.add(componentInstance.getComponentName());
        }
      }
    }
    // Sets.intersection gives a live view rather than a copy, and only its emptiness is needed
    // here.
    Sets.SetView<String> intersection = Sets.intersection(componentNames, hadoopComponents);
    return !intersection.isEmpty();
  }
  
  @Override
  public ApplicationsConfigUpdate createConfigUpdates(
      ApplicationsAllocation applicationsAllocation) {
    // check whether there is hadoop application or not, if not, just return a dummy update
    if (hasHadoopApplications(applicationsAllocation)) {
      // The HA flag is read at call time rather than cached, so a change in the context takes
      // effect on the next call.
      if (context.isHAEnabled()) {
        return hadoopHAConfigUpdater.createConfigUpdates(applicationsAllocation);
      } else {
        return hadoopRegularConfigUpdater.createConfigUpdates(applicationsAllocation);
      }
    } else {
      // Non-Hadoop allocations get a placeholder update, so neither delegate sees them.
      return new ApplicationsConfigUpdate("Dummy");
    }
  }

  @Override
  public InstanceControllerProtos.InstanceGroupConfiguration localizeInstanceGroupConfiguration(InstanceControllerProtos.InstanceGroupConfiguration instanceGroupConfiguration) {
    // Unlike createConfigUpdates, localization skips the Hadoop check and always goes to one of
    // the two delegates.
    if (context.isHAEnabled()) {
      return hadoopHAConfigUpdater.localizeInstanceGroupConfiguration(instanceGroupConfiguration);
    } else {
      return hadoopRegularConfigUpdater.localizeInstanceGroupConfiguration(instanceGroupConfiguration);
    }
  }

  @Override
  public List<InstanceControllerProtos.InstanceGroupConfiguration> update(
      ApplicationsConfigUpdate configUpdate,
      List<InstanceControllerProtos.InstanceGroupConfiguration> currentConfigurations) {
    // With no updates to apply, the same list object passed in is returned, not a copy.
    if (configUpdate == null || configUpdate.getAllConfigUpdates() == null
        || configUpdate.getAllConfigUpdates().isEmpty()) {
      return currentConfigurations;
    }
    if (context.isHAEnabled()) {
      return hadoopHAConfigUpdater.update(configUpdate, currentConfigurations);
    } else {
      return hadoopRegularConfigUpdater.update(configUpdate, currentConfigurations);
    }
  }
}
