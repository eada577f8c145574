/*
 * Wraps one provision or reprovision call on an instance configurator as a Callable so it can run
 * on an executor, reporting the outcome as a boolean instead of a thrown exception.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.ApplicationsAllocation;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to run operations on InstanceConfigurator.
 */
public class InstanceConfiguratorTaskRunner implements Callable<Boolean> {

  private static Logger log = LoggerFactory.getLogger(InstanceConfiguratorTaskRunner.class);
  private final InstanceConfigurator instanceConfigurator;
  /**
   * Chooses which configurator method runs; fixed at construction, so each runner performs exactly
   * one action.
   */
  private final Action action;
  /**
   * Config version passed unchanged to the configurator.
   */
  private final long version;
  private final ApplicationsAllocation allocation;
  private final InstanceControllerProtos.InstanceGroupConfiguration instanceGroupConfiguration;

  public enum Action {
    PROVISION,
    REPROVISION
  }

  public InstanceConfiguratorTaskRunner(InstanceConfigurator instanceConfigurator,
      Action action, long version, ApplicationsAllocation allocation,
      InstanceControllerProtos.InstanceGroupConfiguration instanceGroupConfiguration) {
    this.instanceConfigurator = instanceConfigurator;
    this.action = action;
    this.version = version;
    this.allocation = allocation;
    this.instanceGroupConfiguration = instanceGroupConfiguration;
  }

  @Override
  public Boolean call() throws Exception {
    log.info("InstanceConfiguratorTaskRunner processing action: {}", action.name());
    log.debug("Configuring instance with localized InstanceGroupConfiguration: \n{}\n and Allocation: \n{}\n",
        instanceGroupConfiguration, allocation);

    try {
      switch (action) {
        case PROVISION:
          instanceConfigurator.provision(version, allocation, instanceGroupConfiguration);
          break;
        case REPROVISION:
          instanceConfigurator.reprovision(version, allocation, instanceGroupConfiguration);
          break;
        // Both enum values are handled above; an unhandled action would fall through here and
        // return true without calling the configurator.
        default:
          break;
      }
    } catch (Exception e) {
      // Any exception from the configurator is logged and turned into false, so callers of call
      // get a failure result rather than an exception.
      log.error("InstanceConfiguratorTaskRunner was unable to process action: {}", action.name(),
          e);
      return false;
    }
    return true;
  }
  


}
