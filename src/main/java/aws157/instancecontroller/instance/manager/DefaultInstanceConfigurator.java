/*
 * Provisions or reprovisions the components allocated to one instance. Each entry point matches
 * the instance's allocated component instances to component definitions and sorts them
 * topologically. It then runs the distribution protocol's setup or update and passes the sorted
 * list to a loop. That loop repeatedly collects every component whose dependencies the
 * coordination protocol and per-component state checkers judge running, provisions that batch in
 * one call, and dispatches a per-component success event. On failure it reports the current batch
 * and the instance as failed and rethrows; success ends with an instance-level provisioned or
 * reprovisioned event.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.app.ApplicationsComponentConfiguredEvent;
import aws157.instancecontroller.app.ApplicationsComponentFailedEvent;
import aws157.instancecontroller.app.ApplicationsComponentReconfiguredEvent;
import aws157.instancecontroller.app.BaseApplications;
import aws157.instancecontroller.app.component.ComponentStateChecker;
import aws157.instancecontroller.app.component.ComponentTopologicalSorter;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.model.InstanceConfiguratorException;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.Component;
import aws157.instancecontroller.common.record.ComponentInstance;
import aws157.instancecontroller.common.record.ComponentInstanceAttemptId;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.distribution.DistributionUtils;
import aws157.instancecontroller.distribution.api.CoordinationProtocol;
import aws157.instancecontroller.distribution.bigtop.BigTopComponentsExecutorException;
import aws157.instancecontroller.event.Dispatcher;
import aws157.instancecontroller.instance.InstanceProvisionComponentsFailedEvent;
import aws157.instancecontroller.instance.InstanceProvisionedEvent;
import aws157.instancecontroller.instance.InstanceReprovisionFailedEvent;
import aws157.instancecontroller.instance.InstanceReprovisionedEvent;
import aws157.instancecontroller.util.InstanceStatusMessageFactory;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provision in Two steps:
 * Step 1. Initialize applications.
 * Step 2. Provision/Reprovision Components.
 */
public class DefaultInstanceConfigurator implements InstanceConfigurator {

  private static Logger logger = LoggerFactory.getLogger(DefaultInstanceConfigurator.class);

  private final Context context;
  private final Instance instance;
  private final BaseApplications applications;
  private final CoordinationProtocol coordinationProtocol;
  private final Dispatcher dispatcher;
  /**
   * Milliseconds to sleep between readiness checks when no remaining component is ready; set to
   * 1000 in the constructor and not final.
   */
  private long componentStateCheckInterval;

  public DefaultInstanceConfigurator(Context context, Instance instance,
      BaseApplications applications, CoordinationProtocol coordinationProtocol,
      Dispatcher dispatcher) {
    this.context = context;
    this.instance = instance;
    this.applications = applications;
    this.coordinationProtocol = coordinationProtocol;
    this.dispatcher = dispatcher;
    componentStateCheckInterval = 1000;
  }

  /**
   * @param version   application config version
   */
  @Override
  public void provision(long version, ApplicationsAllocation applicationsAllocation,
      InstanceControllerProtos.InstanceGroupConfiguration instanceGroupConfiguration) throws Exception {
    // Component definitions keyed by name, so each allocated component instance can be matched to
    // its definition.
    Map<String, Component> componentMap = DistributionUtils.toComponentMap(
        applications.getApplications());

    Map<String, ComponentInstance> componentInstanceMap = Maps.newHashMap();
    List<Component> sortedComponents = null;
    boolean hasComponents = true;
    // Only component instances allocated to this instance id are provisioned here; a null or empty
    // result skips component provisioning, but setup and the provisioned event still run.
    List<ComponentInstance> componentInstances =
        DistributionUtils.findServerAndClientAllocationOnInstance(instance.getInstanceId(),
            applicationsAllocation);
    if (componentInstances != null && !componentInstances.isEmpty()) {
      List<Component> components = Lists.newArrayList();
      for (ComponentInstance componentInstance : componentInstances) {
        Component component = componentMap.get(componentInstance.getComponentName());
        // An allocated component missing from the map fails the whole provision before setup runs;
        // the message lists the known names so the mismatch can be diagnosed.
        if (component == null) {
          throw new IllegalStateException(
              "Could not find component : " + componentInstance.getComponentName()
                  + ", Component Map contained : " + Joiner.on(",").join(componentMap.keySet()));
        }
        components.add(component);
        // Keyed by component name, so if two allocated instances share a component name the later
        // one wins here while the component still appears twice in the list.
        componentInstanceMap.put(component.getName(), componentInstance);
      }
      // Dependencies come before dependents in the sorted list, and each collected batch keeps
      // this order.
      sortedComponents = ComponentTopologicalSorter.sort(components);
      logger.info("Components after topological-sort: {}", Joiner.on(",").join(sortedComponents));
    } else {
      logger.info("No components are allocated to instance {}", instance.getInstanceId());
      hasComponents = false;
    }
    logger.info("Initializing applications...");
    // Setup runs before any component is provisioned, so the distribution is initialized even when
    // no component is allocated to this instance.
    applications.getDistributionProtocol().setup(context, applicationsAllocation,
        instanceGroupConfiguration);

    if (hasComponents) {
      // Exceptions from provisionComponents propagate, so the provisioned event below is
      // dispatched only after every component succeeds.
      provisionComponents(version, sortedComponents, applicationsAllocation, componentInstanceMap);
    }

    dispatcher.getEventHandler().handle(new InstanceProvisionedEvent());
    logger.info("Finished provisioning instance and instance has started");
  }

  /**
   * This method loops until each component is provisioned.
   */
  void provisionComponents(long version,
      List<Component> sortedComponents, ApplicationsAllocation applicationsAllocation,
      Map<String, ComponentInstance> componentInstanceMap) throws Exception {
    List<Component> readyToProvisionComponents = null;
    // The config version doubles as the attempt id passed to the distribution protocol; version 7
    // gives the id "7".
    String provisioningAttemptId = Long.toString(version);
    try {
      // The loop consumes the caller's list and ends only when every component has been removed
      // and provisioned. Example: with sorted [A, B] where B depends on A, the first pass collects
      // A, which has no dependencies, and provisions it; if A is not yet seen running, B stays and
      // later passes sleep and recheck A's running count until B's checker accepts it.
      while (!sortedComponents.isEmpty()) {
        // collect all ready components
        readyToProvisionComponents = collectReadyToProvisionComponents(sortedComponents);
        if (readyToProvisionComponents.isEmpty()) {
          // not ready, just wait, TODO: optimization waiting instead of busy-looping
          logger.info("No component is ready to provision, waiting for {}",
              componentStateCheckInterval);
          // After each sleep the whole remaining list is checked again from the start.
          Thread.sleep(componentStateCheckInterval);
          continue;
        }
        List<String> readyToProvisionComponentNames = new ArrayList<>();
        for (Component readyComponent : readyToProvisionComponents) {
          // Ready components leave the list before the protocol call, so a batch whose call fails
          // is not retried by this loop.
          sortedComponents.remove(readyComponent);
          readyToProvisionComponentNames.add(readyComponent.getName());
        }
        logger.info("Provisioning components '{}'",
            Joiner.on(",").join(readyToProvisionComponentNames));
        // The whole batch is provisioned in one call; if it throws, readyToProvisionComponents
        // still holds this batch for the failure handling below.
        applications.getDistributionProtocol()
            .provision(context, applicationsAllocation, provisioningAttemptId,
                readyToProvisionComponentNames);
        // Success events go out per component only after the batch call returns, each identified
        // by component name, component instance id and this instance's id.
        for (Component readyComponent : readyToProvisionComponents) {
          ComponentInstance componentInstance = componentInstanceMap.get(readyComponent.getName());
              ComponentInstanceAttemptId attemptId = ComponentInstanceAttemptId
                  .newInstance(componentInstance.getComponentName(), componentInstance.getId(),
                      instance.getInstanceId());
              dispatcher.getEventHandler().handle(new ApplicationsComponentConfiguredEvent(
                  applications.getApplications().getName(), version, attemptId));
        }
      }
    } catch (InstanceConfiguratorException e) {
      // Configurator exceptions carry their own fail reason and status message; first each
      // component of the most recently collected batch is reported failed, then the instance-level
      // event is sent.
      logger.error("Provision components failed", e);
      if (readyToProvisionComponents != null) {
        for (Component readyComponent : readyToProvisionComponents) {
          ComponentInstance componentInstance = componentInstanceMap.get(readyComponent.getName());
          ComponentInstanceAttemptId attemptId = ComponentInstanceAttemptId
              .newInstance(componentInstance.getComponentName(), componentInstance.getId(),
                  instance.getInstanceId());
          dispatcher.getEventHandler().handle(
              new ApplicationsComponentFailedEvent(applications.getApplications().getName(), version,
                  attemptId));
        }
      }

      // Only a BigTop executor exception supplies a node checkin record; every other configurator
      // exception sends null.
      InstanceControllerProtos.NodeProvisionCheckinRecord nodeProvisionCheckinRecord =
          (e instanceof BigTopComponentsExecutorException) ?
              ((BigTopComponentsExecutorException) e).getNodeProvisionCheckinRecord() : null;
      dispatcher.getEventHandler().handle(
          new InstanceProvisionComponentsFailedEvent(e.getLocalStartupFailReason(),
              e.getInstanceStatusMessage(), nodeProvisionCheckinRecord));
      // Rethrowing keeps provision from dispatching its provisioned event.
      throw e;
    } catch (Exception e) {
      // Any other exception is reported as an INTERNAL failure with UNKNOWN_ERROR_CODE and a
      // PROVISION_NODE status message built from the exception; this path sends no per-component
      // failure events.
      logger.error("Provision components failed", e);
      InstanceControllerProtos.InstanceStatusMessage.InstanceErrorCode instanceErrorCode =
          InstanceControllerProtos.InstanceStatusMessage.InstanceErrorCode.UNKNOWN_ERROR_CODE;
      InstanceStatusMessageFactory.InstanceStatusMessageInfo messageInfo = InstanceStatusMessageFactory.
          buildMessageStrings(instanceErrorCode);
      dispatcher.getEventHandler().handle(
          new InstanceProvisionComponentsFailedEvent(
              InstanceControllerProtos.LocalStartupFailReason.INTERNAL,
              InstanceStatusMessageFactory.createInstanceStatusMessage(InstanceControllerProtos.InstanceStatusMessage
                  .InstanceStatusMessageSource.PROVISION_NODE, instanceErrorCode, messageInfo, e),
              null));
      throw e;
    }
  }

  /**
   * This method loops until each component is reprovisioned.
   */
  void reprovisionComponents(long version,
      List<Component> sortedComponents, ApplicationsAllocation applicationsAllocation,
      Map<String, ComponentInstance> componentInstanceMap) throws Exception {
    // Same loop as provisionComponents, but it calls the protocol's reprovision and dispatches
    // reconfigured events per component.
    List<Component> readyToProvisionComponents = null;
    String provisioningAttemptId = Long.toString(version);
    try {
      while (!sortedComponents.isEmpty()) {
        // collect all ready components
        readyToProvisionComponents = collectReadyToProvisionComponents(sortedComponents);
        if (readyToProvisionComponents.isEmpty()) {
          // not ready, just wait, TODO: optimization waiting instead of busy-looping
          logger.info("No component is ready to provision, waiting for {}",
              componentStateCheckInterval);
          Thread.sleep(componentStateCheckInterval);
          continue;
        }
        List<String> readyToProvisionComponentNames = new ArrayList<>();
        for (Component readyComponent : readyToProvisionComponents) {
          sortedComponents.remove(readyComponent);
          readyToProvisionComponentNames.add(readyComponent.getName());
        }
        logger.info("Reprovisioning components '{}'",
            Joiner.on(",").join(readyToProvisionComponentNames));
        // Same batch contract as provisioning: the ready batch is already removed from the list
        // before this call.
        applications.getDistributionProtocol()
            .reprovision(context, applicationsAllocation, provisioningAttemptId,
                readyToProvisionComponentNames);

        for (Component readyComponent : readyToProvisionComponents) {
          ComponentInstance componentInstance = componentInstanceMap.get(readyComponent.getName());
          ComponentInstanceAttemptId attemptId = ComponentInstanceAttemptId
                  .newInstance(componentInstance.getComponentName(), componentInstance.getId(),
                      instance.getInstanceId());
              dispatcher.getEventHandler().handle(new ApplicationsComponentReconfiguredEvent(
                  applications.getApplications().getName(), version, attemptId));
        }
      }
    } catch (InstanceConfiguratorException e) {
      logger.error("Reprovision components failed", e);
      if (readyToProvisionComponents != null) {
        for (Component readyComponent : readyToProvisionComponents) {
          ComponentInstance componentInstance = componentInstanceMap.get(readyComponent.getName());
          ComponentInstanceAttemptId attemptId = ComponentInstanceAttemptId
                  .newInstance(componentInstance.getComponentName(), componentInstance.getId(),
                      instance.getInstanceId());
          dispatcher.getEventHandler().handle(
              new ApplicationsComponentFailedEvent(applications.getApplications().getName(), version,
                  attemptId));
        }
      }
      // Unlike provisioning, the instance-level failure event carries no reason, status message or
      // checkin record.
      dispatcher.getEventHandler().handle(new InstanceReprovisionFailedEvent());
      throw e;
    } catch (Exception e) {
      logger.error("Reprovision components failed", e);
      // Non-configurator failures send only the instance-level event, with no per-component
      // failure events.
      dispatcher.getEventHandler().handle(new InstanceReprovisionFailedEvent());
      throw e;
    }
  }


  /**
   * Collects the components whose dependent components are all running.
   *
   * @param components List<Component> TODO: optimization needed later, update component from
   *                   list to a map will make it easy to update
   */
  private List<Component> collectReadyToProvisionComponents(List<Component> components) {
    // Scans every remaining component, not just the head of the sorted list, so independent
    // components become ready in the same batch; each scan queries the coordination protocol once
    // per dependency checked.
    List<Component> readyToProvisionList = new ArrayList<>();
    for (Component component : components) {
      if (isReadyToProvision(component)) {
        readyToProvisionList.add(component);
      }
    }
    return readyToProvisionList;
  }

  @Override
  public void reprovision(long version, ApplicationsAllocation allocation,
      InstanceControllerProtos.InstanceGroupConfiguration instanceGroupConfiguration) throws Exception {

    // Same resolution as provision, but against the new allocation, and the protocol's update
    // takes the place of setup.
    Map<String, Component> componentMap = DistributionUtils.toComponentMap(
        applications.getApplications());
    Map<String, ComponentInstance> componentInstanceMap = Maps.newHashMap();
    List<Component> sortedComponents = null;
    boolean hasComponents = true;
    List<ComponentInstance> componentInstances =
        DistributionUtils.findServerAndClientAllocationOnInstance(instance.getInstanceId(),
            allocation);
    if (componentInstances != null && !componentInstances.isEmpty()) {
      List<Component> components = Lists.newArrayList();
      for (ComponentInstance componentInstance : componentInstances) {
        Component component = componentMap.get(componentInstance.getComponentName());
        if (component == null) {
          throw new IllegalStateException(
              "Could not find component : " + componentInstance.getComponentName()
                  + ", Component Map contained : " + Joiner.on(",").join(componentMap.keySet()));
        }
        components.add(component);
        componentInstanceMap.put(component.getName(), componentInstance);
      }
      sortedComponents = ComponentTopologicalSorter.sort(components);
      logger.info("Components after topological-sort: {}", Joiner.on(",").join(sortedComponents));
    } else {
      logger.info("No components are allocated to instance {}", instance.getInstanceId());
      hasComponents = false;
    }
    logger.info("updating applications...");
    // Update runs even when nothing is allocated to this instance.
    applications.getDistributionProtocol().update(context, allocation, instanceGroupConfiguration);

    if (hasComponents) {
      reprovisionComponents(version, sortedComponents, allocation, componentInstanceMap);
    }
    // Reached only if reprovisionComponents returned normally.
    dispatcher.getEventHandler().handle(new InstanceReprovisionedEvent());
    logger.info("Finished reprovisioning instance");
  }

  /**
   * Check if all components that the given component depends on are running in the cluster or not.
   *
   * @param component the component under test
   * @return true if all components it depends on are running in the cluster. False otherwise.
   */
  boolean isReadyToProvision(Component component) {
    // A component with null or empty dependencies is always ready.
    List<String> dependentComponents = component.getDependentComponents();
    if (dependentComponents != null && !dependentComponents.isEmpty()) {
      for (String name : dependentComponents) {
        // get running instance count from the coordination protocol
        int num;
        try {
          num = coordinationProtocol.getComponentRunningInstanceCount(name);
          logger.debug("The number of running instance of the dependent component {} is {}", name,
              num);
        } catch (Exception e) {
          logger.error("Failed to get the count of running component instances for {}", name, e);
          // A failed count lookup treats the component as ready at once, without checking its
          // remaining dependencies.
          return true;
        }

        // test state against state checker registered in the Applications object
        ComponentStateChecker componentStateChecker =
            (ComponentStateChecker) applications.getStateCheckers().get(name);
        // The checker is looked up by the dependency's name, not the component's; a missing
        // checker throws, and the provisioning loop then reports it through its generic exception
        // path.
        if (componentStateChecker == null) {
          logger.error("Cannot find ComponentStateChecker for {}", name);
          throw new IllegalArgumentException("Cannot find ComponentStateChecker for " + name);
        }

        logger.debug("Use {} ComponentStateChecker for {}", componentStateChecker.getType(), name);
        // The checker decides from the running count alone; the first dependency it rejects makes
        // the component wait, and the log lists all of its dependencies.
        if (!componentStateChecker.isRunning(num)) {
          logger.debug("Dependent component {} is not running by checker {}", name,
              componentStateChecker.getType());
          logger.info("Component {} is not ready to provision, need to wait for dependent "
              + "component {}.", component.getName(), Joiner.on(",").join(dependentComponents));
          return false;
        }
      }
    }
    // True when every dependency passed its checker or the component has none.
    return true;
  }
}
