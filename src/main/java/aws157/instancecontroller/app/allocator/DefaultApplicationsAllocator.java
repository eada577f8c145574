/*
 * Places application components onto server and slave instances. The topology variant copies each
 * topology node's component names onto servers matched by node id and onto clients matched by
 * role. The component variant seeds each instance with its existing placements and turns
 * still-unplaced component instances into equal-sized collocation bundles. It then assigns the
 * bundles, largest first, to the least-loaded eligible machine that holds no instance of the same
 * components. The fields hold working state that each such call rebuilds in order: components and
 * instances, then existing placements, then bundles.
 */
package aws157.instancecontroller.app.allocator;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.Applications;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.Component;
import aws157.instancecontroller.common.record.ComponentInstance;
import aws157.instancecontroller.common.record.ComponentRole;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceAllocation;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultApplicationsAllocator implements ApplicationsAllocator {
	/**
	 * Slave id meaning any instance of a role; during allocation it is expanded to "*" plus the
	 * role so each role gets its own key.
	 */
	private static String WILD_MATCH_ID = "*";
	private static Logger log = LoggerFactory
			.getLogger(DefaultApplicationsAllocator.class);
	/**
	 * Components of the current call keyed by name; a later duplicate name replaces an earlier
	 * one.
	 */
	private HashMap<String, Component> componentsToAllocate;
	/**
	 * Instance id to the component instances placed on it, both carried over and newly assigned;
	 * the list size is the load used to pick machines.
	 */
	private HashMap<String, List<ComponentInstance>> instanceAllocationsMap;
	private Map<String, Instance> instancesMap;
	/**
	 * Ids of server instances; only SERVER components may go there.
	 */
	private Set<String> servers;
	/**
	 * Ids of slave instances with wildcard ids already expanded; only CLIENT components may go
	 * there.
	 */
	private Set<String> slaves;
	/**
	 * Groups of component instances that must land on one machine, one instance from each
	 * component of a collocation bundle.
	 */
	private List<List<ComponentInstance>> componentInstanceBundles;

	/**
	 * Role and node id keys share one lowercased map, so a node id equal to another node's role
	 * replaces that entry. Servers must match a node by node id or the call fails. Clients are
	 * matched by role and are left out without error when no node has it.
	 */
	@Override
	public ApplicationsAllocation allocate(InstanceControllerProtos.Topology topology,
			List<Instance> servers, List<Instance> clients)
			throws AllocationException {
		Preconditions.checkNotNull(topology, "topology can't be null");
		Preconditions.checkNotNull(topology.getNodeList(),
				"topology node list can't be null");
		Preconditions.checkState(topology.getNodeList().size() > 0,
				"topology node list can't be empty");
		Preconditions.checkNotNull(servers, "servers can't be null");
		Preconditions.checkState(servers.size() > 0, "servers count can't be 0");
		List<InstanceAllocation> serverAllocations = new ArrayList<InstanceAllocation>();
		List<InstanceAllocation> clientAllocations = new ArrayList<InstanceAllocation>();
		Map<String, InstanceControllerProtos.TopologyNode> topologyNodeMap = new HashMap<String, InstanceControllerProtos.TopologyNode>();
		for (InstanceControllerProtos.TopologyNode topologyNode : topology.getNodeList()) {
			topologyNodeMap
					.put(topologyNode.getRole().toLowerCase(), topologyNode);
			String nodeId = topologyNode.getNodeId();
			if (nodeId != null) {
				topologyNodeMap.put(nodeId.toLowerCase(), topologyNode);
			}
		}
		for (Instance masterInstance : servers) {
			String nodeId = masterInstance.getNodeId().toLowerCase();
			if (topologyNodeMap.containsKey(nodeId)) {
				InstanceControllerProtos.TopologyNode topologyNode = topologyNodeMap.get(nodeId);
				List<ComponentInstance> serverComponentInstances = new ArrayList<ComponentInstance>();
				for (String masterComponent : topologyNode
						.getComponentNameList()) {
					serverComponentInstances.add(ComponentInstance.newInstance(
							masterComponent,
							"EMR", null));
				}
				serverAllocations.add(InstanceAllocation.newInstance(
						masterInstance, serverComponentInstances));
			} else {
				throw new AllocationException("Master '" + nodeId
						+ "' has no topology information");
			}
		}
		for (Instance slaveInstance : clients) {
			String role = slaveInstance.getRole().toLowerCase();
			if (topologyNodeMap.containsKey(role)) {
				InstanceControllerProtos.TopologyNode topologyNode = topologyNodeMap.get(role);
				List<ComponentInstance> slaveComponentInstances = new ArrayList<ComponentInstance>();
				for (String slaveComponent : topologyNode.getComponentNameList()) {
					slaveComponentInstances.add(ComponentInstance.newInstance(
							slaveComponent,
							"EMR", null));
				}
				clientAllocations.add(InstanceAllocation.newInstance(
						slaveInstance, slaveComponentInstances));
			}
		}
		return ApplicationsAllocation.newInstance(serverAllocations,
				clientAllocations);
	}

	/**
	 * Order matters: extractExistingAllocations needs instancesMap, and
	 * extractComponentInstanceBundles needs the allocation map that it builds. Wildcard slave ids
	 * are rewritten on the passed objects during the call and reset before returning.
	 */
	@Override
	public ApplicationsAllocation allocate(Applications applications,
			ApplicationsAllocation currentAllocation,
			List<Instance> servers, List<Instance> slaves)
			throws AllocationException {
		Preconditions.checkNotNull(applications, "applications can't be null");
		Preconditions.checkNotNull(applications.getComponents(),
				"application components can't be null");
		Preconditions.checkNotNull(servers, "servers can't be null");
		Preconditions.checkState(servers.size() > 0, "servers count can't be 0");
		componentsToAllocate = new HashMap<String, Component>();
		for (Component component : applications.getComponents()) {
			componentsToAllocate.put(component.getName(), component);
		}
		instancesMap = new HashMap<String, Instance>();
		this.servers = new HashSet<String>();
		this.slaves = new HashSet<String>();
		for (Instance serverInstance : servers) {
			this.servers.add(serverInstance.getInstanceId());
			instancesMap.put(serverInstance.getInstanceId(), serverInstance);
		}
		if (slaves != null) {
			for (Instance slaveInstance : slaves) {
				// Example: a slave with id "*" and role "task" is stored under "*task"; two
				// wildcard slaves with the same role collapse into one entry.
				if (WILD_MATCH_ID.equals(slaveInstance.getInstanceId())) {
					slaveInstance.setInstanceId(WILD_MATCH_ID
							+ slaveInstance.getRole());
				}
				this.slaves.add(slaveInstance.getInstanceId());
				instancesMap.put(slaveInstance.getInstanceId(), slaveInstance);
			}
		}
		extractExistingAllocations(currentAllocation);
		extractComponentInstanceBundles();
		ApplicationsAllocation allocationResult = getApplicationsAllocation();

		//restoring back slave instances ids that were changed from WILD_MATCH_ID to derived
		if (slaves != null) {
			for(Instance slaveInstance : slaves){
				if(slaveInstance.getInstanceId().startsWith(WILD_MATCH_ID)){
					slaveInstance.setInstanceId(WILD_MATCH_ID);
				}
			}
		}
		// The result's client instances are reset as well, so no client allocation in the result
		// carries an expanded id.
		for(InstanceAllocation clientAllocation : allocationResult.getClientAllocations()){
			Instance slaveInstance = clientAllocation.getInstance();
			if(slaveInstance.getInstanceId().startsWith(WILD_MATCH_ID)){
				slaveInstance.setInstanceId(WILD_MATCH_ID);
			}
			clientAllocation.setInstance(slaveInstance);
		}
		return allocationResult;
	}

	private ApplicationsAllocation getApplicationsAllocation()
			throws AllocationException {
		// largest bundles first
		Collections.sort(componentInstanceBundles,
				new Comparator<List<ComponentInstance>>() {
					// The reversed arguments give descending size order.
					@Override
					public int compare(List<ComponentInstance> o1,
							List<ComponentInstance> o2) {
						return Integer.compare(o2.size(), o1.size());
					}
				});
		// Each bundle is added to its machine's list immediately, so later, smaller bundles see
		// the increased load and the same-component exclusion.
		for (List<ComponentInstance> componentInstanceBundle : componentInstanceBundles) {
			String bestMachineInstanceId = getBestMachineForBundle(componentInstanceBundle);
			List<ComponentInstance> machineAllocations = instanceAllocationsMap
					.get(bestMachineInstanceId);
			machineAllocations.addAll(componentInstanceBundle);
		}
		return createApplicationsAllocationResultObject();
	}

	/**
	 * Splits each instance's component instances by the component's role: SERVER goes to the
	 * server list and every other role to the client list. An instance gets an entry for each
	 * non-empty list, so it can appear in both lists and is omitted when nothing is placed on it.
	 */
	private ApplicationsAllocation createApplicationsAllocationResultObject() {
		List<InstanceAllocation> serverAllocations = new ArrayList<InstanceAllocation>();
		List<InstanceAllocation> clientAllocations = new ArrayList<InstanceAllocation>();
		for (String instanceId : instanceAllocationsMap.keySet()) {
			Instance instance = instancesMap.get(instanceId);
			List<ComponentInstance> serverComponentInstances = new ArrayList<ComponentInstance>();
			List<ComponentInstance> clientComponentInstances = new ArrayList<ComponentInstance>();
			for (ComponentInstance componentInstance : instanceAllocationsMap
					.get(instanceId)) {
				if (componentsToAllocate.get(
						componentInstance.getComponentName()).getRole() == ComponentRole.SERVER) {
					serverComponentInstances.add(componentInstance);
				} else {
					clientComponentInstances.add(componentInstance);
				}
			}

			if (serverComponentInstances.size() > 0) {
				serverAllocations.add(InstanceAllocation.newInstance(instance,
						serverComponentInstances));
			}

			if (clientComponentInstances.size() > 0) {
				clientAllocations.add(InstanceAllocation.newInstance(instance,
						clientComponentInstances));
			}
		}
		ApplicationsAllocation applicationsAllocation = ApplicationsAllocation
				.newInstance(serverAllocations, clientAllocations);
		return applicationsAllocation;
	}

	/**
	 * Component instances whose names already appear in any machine's list are skipped. The rest
	 * are grouped by component name, keeping the component's own order, and then cut into bundles
	 * that follow the collocation groups.
	 */
	private void extractComponentInstanceBundles() throws AllocationException {
		HashMap<String, List<ComponentInstance>> componentInstancesToAllocate = new HashMap<String, List<ComponentInstance>>();
		HashSet<String> alreadyAllocatedComponentInstances = new HashSet<String>();
		for (List<ComponentInstance> allocatedComponentInstances : instanceAllocationsMap
				.values()) {
			for (ComponentInstance allocatedComponentInstance : allocatedComponentInstances) {
				alreadyAllocatedComponentInstances.add(allocatedComponentInstance
						.getName());
			}
		}
		for (Component component : componentsToAllocate.values()) {
			for (ComponentInstance componentInstance : component
					.getComponentInstances()) {
				if (!alreadyAllocatedComponentInstances
						.contains(componentInstance.getName())) {
					List<ComponentInstance> componentInstances = componentInstancesToAllocate
							.get(component.getName());
					if (componentInstances == null) {
						componentInstances = new ArrayList<ComponentInstance>();
						componentInstancesToAllocate.put(component.getName(),
								componentInstances);
					}
					componentInstances.add(componentInstance);
				}
			}
		}
		CollocationHelper collocationHelper = new CollocationHelper(
				componentsToAllocate);
		Collection<Collection<String>> componentBundles = collocationHelper
				.getComponentBundles();
		createComponentInstanceBundles(componentBundles,
				componentInstancesToAllocate);
	}

	/**
	 * All components in one collocation group must have the same number of pending instances, and
	 * a component with none counts as zero. Example: group {A,B} with pending A1, A2 and B1, B2
	 * yields bundles [A1,B1] and [A2,B2]. If B had only B1, A's count of 2 meets 1 and an
	 * AllocationException is thrown. A group with zero pending instances everywhere yields no
	 * bundles.
	 */
	private void createComponentInstanceBundles(
			Collection<Collection<String>> componentBundles,
			HashMap<String, List<ComponentInstance>> componentInstancesToAllocate)
			throws AllocationException {
		componentInstanceBundles = new ArrayList<List<ComponentInstance>>();
		for (Collection<String> componentBundle : componentBundles) {
			// The value -1 marks that no component of the group has been counted yet.
			int bundleInstancesNum = -1;
			for (String componentName : componentBundle) {
				int currentComponentInstanceCount = 0;
				if (componentInstancesToAllocate.containsKey(componentName)) {
					currentComponentInstanceCount = componentInstancesToAllocate
							.get(componentName).size();
				}
				if (bundleInstancesNum == -1) {
					bundleInstancesNum = currentComponentInstanceCount;
				} else if (bundleInstancesNum != currentComponentInstanceCount) {
					throw new AllocationException("Component : '" + componentName
							+ "', doesn't have required number of component instance : "
							+ bundleInstancesNum);
				}
			}
			for (int i = 1; i <= bundleInstancesNum; i++) {
				List<ComponentInstance> componentInstanceBundle = new ArrayList<ComponentInstance>();
				// remove(0) consumes pending instances front to back, pairing the i-th instance of
				// each component.
				for (String componentName : componentBundle) {
					componentInstanceBundle.add(componentInstancesToAllocate.get(
							componentName).remove(0));
				}
				componentInstanceBundles.add(componentInstanceBundle);
			}
		}
		// Bundle contents are logged at info level, one component instance name per line.
		StringBuilder builder = new StringBuilder();
		for (List<ComponentInstance> bundle : componentInstanceBundles) {
			builder.append("Bundle : \n");
			for (ComponentInstance instance : bundle) {
				builder.append(instance.getName() + "\n");
			}
			builder.append("---------------\n");
		}
		log.info("Collocation bundles are : \n" + builder.toString());
	}

	/**
	 * Every known instance starts with an empty list, so later lookups never miss. Placements from
	 * the current allocation are copied only for instances still present; those of other instances
	 * are dropped.
	 */
	private void extractExistingAllocations(
			ApplicationsAllocation currentAllocation) {
		instanceAllocationsMap = new HashMap<String, List<ComponentInstance>>();
		for (String instanceId : instancesMap.keySet()) {
			instanceAllocationsMap.put(instanceId,
					new ArrayList<ComponentInstance>());
		}
		if (currentAllocation != null
				&& currentAllocation.getAllocations() != null) {
			for (InstanceAllocation existingAllocation : currentAllocation
					.getAllocations()) {
				String allocationInstanceId = existingAllocation.getInstance()
						.getInstanceId();
				if (instancesMap.containsKey(allocationInstanceId)) {
					List<ComponentInstance> allocatedComponentInstances = instanceAllocationsMap
							.get(allocationInstanceId);
					allocatedComponentInstances.addAll(existingAllocation
							.getComponentInstances());
				}
			}
		}
	}

	/**
	 * An instance qualifies when every component instance of the bundle may run on it and it holds
	 * no instance of any of the bundle's components. Among qualifying instances, the one with the
	 * fewest placed component instances wins, and ties keep the first met in hash map order.
	 * Example: eligible loads of 3 and 1 pick the machine with 1. If no instance qualifies, an
	 * AllocationException is raised.
	 */
	private String getBestMachineForBundle(
			List<ComponentInstance> componentInstanceBundle)
			throws AllocationException {
		String bestCandidateMachineInstanceId = null;
		forInstance: for (Instance instance : this.instancesMap.values()) {
			for (ComponentInstance componentInstance : componentInstanceBundle) {
				if (!canRunOnInstance(instance, componentInstance)) {
					continue forInstance;
				}
			}

			if (machineContainsAnyOfComponents(instance,
					componentInstanceBundle)) {
				continue;
			}

			if (bestCandidateMachineInstanceId == null) {
				bestCandidateMachineInstanceId = instance.getInstanceId();
			} else if (this.instanceAllocationsMap.get(instance.getInstanceId())
					.size() < this.instanceAllocationsMap.get(
					bestCandidateMachineInstanceId).size()) {
				bestCandidateMachineInstanceId = instance.getInstanceId();
			}
		}
		if (bestCandidateMachineInstanceId != null) {
			return bestCandidateMachineInstanceId;
		} else {
			throw new AllocationException(
					"Allocation Exception : Could not find a instance to run component instance bundle : "
							+ componentInstanceBundle + ", on instances : "
							+ this.instancesMap.values());
		}
	}

	/**
	 * SERVER components need a server id; CLIENT components need a slave id whose role is not in
	 * the component's disallowed roles; any other role runs nowhere.
	 */
	private boolean canRunOnInstance(Instance instance,
			ComponentInstance componentInstance) {
		Component currentComponent = componentsToAllocate
				.get(componentInstance.getComponentName());
		if (currentComponent.getRole() == ComponentRole.SERVER) {
			if (!this.servers.contains(instance.getInstanceId())) {
				return false;
			}
			return true;
		} else if (currentComponent.getRole() == ComponentRole.CLIENT) {
			if (!this.slaves.contains(instance.getInstanceId())) {
				return false;
			}
			List<String> disallowedInstanceRoles = currentComponent
					.getDisallowedInstanceRoles();
			if (disallowedInstanceRoles != null
					&& disallowedInstanceRoles.contains(instance.getRole())) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Compares component names, not instance names, so two instances of one component never share
	 * a machine; a component with N instances therefore needs N distinct eligible machines.
	 */
	private boolean machineContainsAnyOfComponents(Instance machineCandidate,
			List<ComponentInstance> componentInstanceBundle) {
		for (ComponentInstance allocatedComponentInstance : instanceAllocationsMap
				.get(machineCandidate.getInstanceId())) {
			for (ComponentInstance componentInstanceToCheck : componentInstanceBundle) {
				if (allocatedComponentInstance.getComponentName().equals(
						componentInstanceToCheck.getComponentName())) {
					return true;
				}
			}
		}
		return false;
	}
}
