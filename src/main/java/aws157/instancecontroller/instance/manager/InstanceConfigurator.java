package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.ApplicationsAllocation;

/**
 * The class implements methods to configure an instance for initial provision and reprovision. The
 * process is triggered after allocation result is ready.
 */
public interface InstanceConfigurator {

  /**
   * Provisions the instance
   *
   * Involves two steps:
   * 1.Initialize applications
   * 2.Provision Components
   *
   * @param version                 config version
   */
  void provision(long version, ApplicationsAllocation applicationsAllocation,
      InstanceControllerProtos.InstanceGroupConfiguration instanceGroupConfiguration) throws Exception;

  /**
   * Reprovision the instance
   *
   * Involves two steps:
   * 1.Update applications
   * 2.Reprovision Components
   *
   * @param version                 config version
   */
  void reprovision(long version, ApplicationsAllocation applicationsAllocation,
      InstanceControllerProtos.InstanceGroupConfiguration instanceGroupConfiguration) throws Exception;

}
