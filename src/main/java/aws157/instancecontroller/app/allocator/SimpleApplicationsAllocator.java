/*
 * Builds an ApplicationsAllocation that places server components on server instances and gives
 * every client component to every slave instance. allocate either carries over the existing server
 * allocations, moving each terminated instance's components onto a newly appeared instance, or
 * places the server components from scratch. Client allocation is always built fresh. A fresh
 * placement mutates one InstanceAllocation per instance. Independent components go first, each
 * component instance landing on the least-loaded instance that does not yet host that component
 * name. Components with collocated components are placed after them, and only on instances that
 * already host every listed partner. Placement failures raise RuntimeException, not
 * AllocationException.
 */
package aws157.instancecontroller.app.allocator;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.Applications;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.Component;
import aws157.instancecontroller.common.record.ComponentInstance;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceAllocation;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple allocator class that matches the server Components to the
 * Instances and honors any Collocation specifications. Existing server
 * allocations are honored if possible.
 * 
 * When existing server allocations are present, Replacement Instances
 * take over the allocations of the terminated Instances; this is only
 * supported when # terminated == # added.
 * 
 * Every client Instance gets all client Components.
 */
public class SimpleApplicationsAllocator
    implements ApplicationsAllocator {
  private static final Logger logger = LoggerFactory.getLogger(SimpleApplicationsAllocator.class);

  public SimpleApplicationsAllocator() {

  }

  /**
   * Existing allocations are honored only when they hold at least one server allocation. On that
   * path the old component assignments are copied as they are, and
   * applications.getServerComponents() is not consulted.
   */
  @Override
  public ApplicationsAllocation allocate(Applications applications,
                                         ApplicationsAllocation existingAllocations,
                                         List<Instance> servers,
                                         List<Instance> slaves)
      throws AllocationException {
    List<InstanceAllocation> serverAllocations = null;
    if (existingAllocations != null &&
        existingAllocations.getServerAllocations() != null &&
        !existingAllocations.getServerAllocations().isEmpty()) {
      serverAllocations = allocateAndHonorExistingAllocations(
          applications, servers, existingAllocations.getServerAllocations());
     } else {
      // Yields null when there are no servers or no server components.
      serverAllocations = allocateNewApplications(applications.getServerComponents(), servers);
    }
    // Null when either list is null. An empty slave list yields an empty list instead.
    List<InstanceAllocation> clientAllocations = allocateNewClient(applications.getClientComponents(), slaves);
    return ApplicationsAllocation.newInstance(serverAllocations, clientAllocations);
  }

  /**
   * Every component becomes one ComponentInstance with "*" as its third argument, and each
   * instance receives that same list. For example, 2 client components and 3 slaves give 3
   * allocations of 2 component instances each.
   */
  protected List<InstanceAllocation> allocateNewClient(List<Component> components,
                                                       List<Instance> instances) {
    if (components == null || instances == null) {
      return null;
    }
    // Set component allocate lists to all instances
    List<ComponentInstance> componentInstances = Lists.newArrayList();
    for (Component component : components) {
      componentInstances.add(ComponentInstance.newInstance(
          component.getName(), component.getAppName(), "*"));
    }

    List<InstanceAllocation> list = Lists.newArrayList();
    for (Instance instance : instances) {
      list.add(InstanceAllocation.newInstance(instance, componentInstances));
    }

    return list;
  }

  /**
   * Main method that handles the allocation requests
   */
  protected List<InstanceAllocation> allocateNewApplications(List<Component> components,
                                                             List<Instance> instances) {
    // Empty input returns null here, whereas allocateNewClient returns an empty list for an empty
    // instance list.
    if (instances == null || instances.isEmpty() || components == null || components.isEmpty()) {
      return null;
    }

    // Step 0: split Components into independent ones and ones with collocatedComponents
    List<Component> independentComponents = Lists.newArrayList();
    List<Component> hasCollocatedComponents = Lists.newArrayList();
    // The split fixes the order: collocated components can only find partners that Step 2 has
    // already placed.
    for (Component component : components) {
      if (component.hasCollocatedComponents()) {
        hasCollocatedComponents.add(component);
      } else {
        independentComponents.add(component);
      }
    }

    // Step 1: prepare list of Instance Allocations
    List<InstanceAllocation> instanceAllocations = Lists.newArrayList();
    // Every instance starts with an empty list, so its load count in allocateComponentInstance
    // begins at zero.
    for (Instance instance : instances) {
      List<ComponentInstance> assignedComponents = Lists.newArrayList();
      instanceAllocations.add(InstanceAllocation.newInstance(instance, assignedComponents));
    }

    // Step 2: assign Components that do not have collocatedComponents first
    for (Component component : independentComponents) {
      // Do a load-balancing here
      for (ComponentInstance componentInstance : component.getComponentInstances()) {
        // Two instances of the same component can never share an instance, because eligibility is
        // checked by component name. With 2 servers, a component with 3 component instances fails
        // on the third.
        allocateComponentInstance(instanceAllocations, componentInstance);
      }
    }

    // Step 3: assign Components that do have collocatedComponents
    for (Component component : hasCollocatedComponents) {
      // Find the candidate InstanceAllocation by traversing the Instance list
      // An Instance is a candidate when it already includes all collocatedComponents
      List<InstanceAllocation> candidates = findCandidateWithCollocatedComponents(instanceAllocations,
          component.getCollocatedComponents());

      // Do a load-balancing here
      if (candidates != null && !candidates.isEmpty()) {
        // The same least-loaded rule runs, but only over the candidates. The number of candidates
        // therefore caps how many instances of this component fit.
        for (ComponentInstance componentInstance : component.getComponentInstances()) {
          allocateComponentInstance(candidates, componentInstance);
        }
      } else {
        logger.error("Cannot find collocated Components for Component " + component.getName());
        // Hit when no instance hosts every collocated component, for example when a partner was
        // never placed or had its own collocated list and comes later in the input.
        throw new RuntimeException("Cannot find collocated Components for Component " + component.getName());
      }
    }
    return instanceAllocations;
  }

  /**
   * Implementation of the honor existing allocations process
   */
  protected List<InstanceAllocation> allocateAndHonorExistingAllocations(Applications applications,
                                                                         List<Instance> instances,
                                                                         List<InstanceAllocation> existingAllocations) {
    // List and Verify Instances first for Terminated/Added ones
    List<Instance> oldInstances = Lists.newArrayList();
    // The previous set of instances is taken from the existing allocations, one per allocation.
    for (InstanceAllocation allocation : existingAllocations) {
      oldInstances.add(allocation.getInstance());
    }
    // Keyed by instanceId, so membership tests below compare ids rather than Instance objects;
    // duplicate ids collapse to one entry.
    Map<String, Instance> newInstanceMap = Maps.newHashMap();
    for (Instance instance : instances) {
      newInstanceMap.put(instance.getInstanceId(), instance);
    }
    Map<String, Instance> oldInstanceMap = Maps.newHashMap();
    for (Instance instance : oldInstances) {
      oldInstanceMap.put(instance.getInstanceId(), instance);
    }
    // Terminated means present in the old allocations but absent from the current instance list.
    List<Instance> terminatedInstances = Lists.newArrayList();
    for (Instance instance : oldInstances) {
      if (!newInstanceMap.keySet().contains(instance.getInstanceId())) {
        terminatedInstances.add(instance);
      }
    }
    logger.info("Terminated instances: " + Joiner.on(",").join(terminatedInstances));

    // Replacement means present now but absent from the old allocations, kept in the order of the
    // instances argument.
    List<Instance> replacementInstances = Lists.newArrayList();
    for (Instance instance : instances) {
      if (!oldInstanceMap.keySet().contains(instance.getInstanceId())) {
        replacementInstances.add(instance);
      }
    }
    logger.info("Replacement instances: " + Joiner.on(",").join(replacementInstances));

    List<InstanceAllocation> allocations = Lists.newArrayList();
    // Counts must match, including zero. For example, old {a,b,c} and new {a,c,d} give terminated
    // [b] and replacement [d]: a and c keep their allocations and b's components move to d. Pure
    // growth or shrinkage, such as 3 old and 4 new, takes the exception branch.
    if (terminatedInstances.size() == replacementInstances.size()) {
      logger.info("Copying allocations from terminated instances to new added instances");
      int count = 0;
      // Surviving allocations are reused unchanged. Each terminated one, in existing-allocation
      // order, takes the next replacement in list order.
      for (InstanceAllocation allocation : existingAllocations) {
        if (newInstanceMap.keySet().contains(allocation.getInstance().getInstanceId())) {
          allocations.add(allocation);
        } else {
          // Should replace its instanceId with a newly added instance
          allocations.add(InstanceAllocation.newInstance(
              replacementInstances.get(count), allocation.getComponentInstances()));
          count++;
        }
      }
      return allocations;
    } else {
      // Differing numbers of terminated and added Instances are not supported
      throw new RuntimeException("Not Implemented");
    }
  }

  /**
   * Name matching is exact and case-sensitive. A null allocation, or one with no component
   * instances, counts as not including anything.
   */
  boolean alreadyIncludeComponent(InstanceAllocation allocation, String componentName) {
    if (allocation == null || allocation.getComponentInstances() == null
        || allocation.getComponentInstances().isEmpty()) {
      return false;
    }

    for (ComponentInstance componentInstance : allocation.getComponentInstances()) {
      if (componentInstance.getComponentName().equals(componentName)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * The number of component instances already on an allocation serves as its load; null or empty
   * counts as 0.
   */
  int getExistingAndAllocatedComponentInstanceNum(InstanceAllocation allocation) {
    if (allocation == null || allocation.getComponentInstances() == null
        || allocation.getComponentInstances().isEmpty()) {
      return 0;
    }
    
    return allocation.getComponentInstances().size();
  }

  /**
   * The strict < comparison makes ties go to the earliest allocation in the list. For example,
   * with loads [1,0,0], the second allocation wins, and with [0,0] the first.
   */
  protected void allocateComponentInstance(List<InstanceAllocation> instanceAllocations,
                                           ComponentInstance componentInstance) {
    int size = Integer.MAX_VALUE;
    InstanceAllocation bestCandidate = null;

    for (InstanceAllocation instanceAllocation : instanceAllocations) {
      // For the best candidate:
      // (1) its existing ComponentInstances should not include this one
      // (2) its total length of ComponentInstances is lower than any other simple candidates
      if (!alreadyIncludeComponent(instanceAllocation, componentInstance.getComponentName())
          && getExistingAndAllocatedComponentInstanceNum(instanceAllocation) < size) {
        bestCandidate = instanceAllocation;
        size = getExistingAndAllocatedComponentInstanceNum(instanceAllocation);
      }
    }

    // Null when the list is empty or every allocation already hosts this component name.
    if (bestCandidate == null) {
      logger.error("Cannot allocate Component instance " + componentInstance);
      throw new RuntimeException("Cannot allocate Component instance " + componentInstance);
    }

    List<ComponentInstance> alreadyAssigned = bestCandidate.getComponentInstances();
    // A missing list is created, the component instance is appended, and the list is written back,
    // so the next call sees the higher load.
    if (alreadyAssigned == null) {
      alreadyAssigned = Lists.newArrayList();
    }
    alreadyAssigned.add(componentInstance);
    bestCandidate.setComponentInstances(alreadyAssigned);
  }

  /**
   * Returns every allocation that includes all the given names, or an empty list. An empty names
   * list makes every allocation a candidate because matched stays true.
   */
  protected List<InstanceAllocation> findCandidateWithCollocatedComponents(List<InstanceAllocation> instanceAllocations,
                                                                           List<String> collocatedComponents) {
    List<InstanceAllocation> candidates = Lists.newArrayList();
    for (InstanceAllocation instanceAllocation : instanceAllocations) {
      boolean matched = true;
      // An instance matches only if it already includes every collocated Component
      for (String componentName : collocatedComponents) {
        if (!alreadyIncludeComponent(instanceAllocation, componentName)) {
          matched = false;
          break;
        }
      }
      if (matched) {
        candidates.add(instanceAllocation);
      }
    }
    return candidates;
  }

  /**
   * The topology-based overload is not supported and always throws NotImplementedException.
   */
  @Override
  public ApplicationsAllocation allocate(InstanceControllerProtos.Topology topology,
                                         List<Instance> masters,
                                         List<Instance> slaves) throws AllocationException {
    throw new NotImplementedException();
  }
}
