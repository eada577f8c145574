/*
 * Builds the model objects that the REST layer returns, reading shared state through RpcContext:
 * the DAO's local instance state and applications configuration, and the context's instance data,
 * EC2 metadata and config set. Every method is static and keeps no state, so each call reads
 * current values afresh. buildTopology and getClusterTopology walk the same ApplicationsAllocation
 * and throw IllegalStateException until it exists. buildConfiguration calls buildTopology and
 * treats that failure as a missing topology rather than an error.
 */
package aws157.instancecontroller.instance.rest;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.ComponentInstance;
import aws157.instancecontroller.common.record.InstanceAllocation;
import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.instance.manager.MasterRpcHandler;
import aws157.instancecontroller.instance.manager.SlaveRpcHandler;
import aws157.instancecontroller.instance.rest.model.ComponentAllocation;
import aws157.instancecontroller.instance.rest.model.Configuration;
import aws157.instancecontroller.instance.rest.model.Instance;
import aws157.instancecontroller.instance.rest.model.NodeStatus;
import aws157.instancecontroller.instance.rest.model.NodeTopology;
import aws157.instancecontroller.instance.rest.model.Topology;
import aws157.instancecontroller.instance.rest.v1.Cluster;
import aws157.instancecontroller.master.RpcContext;
import aws157.instancecontroller.util.userdata.UserDataProvider;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate model objects that are returned from REST API.
 *
 */
public class RestHelper {
    /**
     * Log entries from this class go out under the Cluster class's logger name, not RestHelper's.
     */
    public static final Logger logger = LoggerFactory.getLogger(Cluster.class);

    /**
     * Special node value for getClusterTopology that matches this instance by its EC2 instance id
     * instead of by node id.
     */
    public static final String NODE_SELF = "self";

    /**
     * Fills the id and startup state from the stored local instance state, then asks the role's
     * RPC handler for policies, the shutdown flag and the log pusher flag. Failures inside the try
     * block are rethrown as RuntimeException; a failure while reading the local state happens
     * before the try and propagates unchanged.
     */
    public static NodeStatus buildNodeStatus() {
        NodeStatus status = new NodeStatus();
        RpcContext.getContext();
        InstanceControllerDAO icDao = RpcContext.getIcDao();

        LocalInstanceState state = icDao.fetchLocalInstanceState();
        status.setId(state.getId());
        status.setLocalStartupState(state.getCir().getLocalStartupState().toString());

        // The user data flag picks the handler, and only the master branch reads debugging
        // policies, so on a slave the debugging list stays empty.
        boolean isMaster = UserDataProvider.getUserData().isMaster;
        List<InstanceControllerProtos.SignedPolicy> signedPolicies = Collections.emptyList();
        List<InstanceControllerProtos.DebuggingSignedPolicy> debuggingSignedPolicies = Collections.emptyList();
        try {
            if (isMaster) {
                MasterRpcHandler masterRpcHandler = RpcContext.getMasterRpcHandler();
                signedPolicies = masterRpcHandler.getSignedPolicies();
                debuggingSignedPolicies = masterRpcHandler.getDebuggingSignedPolicies();
                status.setShutdownStarted(masterRpcHandler.shouldDoShutDown());
                status.setLogpusherDone(masterRpcHandler.getLogPusherDone());
            } else {
                SlaveRpcHandler slaveRpcHandler = RpcContext.getSlaveRpcHandler();
                signedPolicies = slaveRpcHandler.getSignedPolicies();
                status.setShutdownStarted(slaveRpcHandler.shouldDoShutDown());
                status.setLogpusherDone(slaveRpcHandler.getLogPusherDone());
            }
            // Policies are exposed as their toString text. For example, a slave holding two signed
            // policies yields two strings here and an empty activeDebuggingPolicies list.
            List<String> activePolicies = new ArrayList<String>(signedPolicies.size());
            for (InstanceControllerProtos.SignedPolicy p : signedPolicies) {
                activePolicies.add(p.toString());
            }
            List<String> activeDebuggingPolicies = new ArrayList<String>(debuggingSignedPolicies.size());
            for (InstanceControllerProtos.DebuggingSignedPolicy dp : debuggingSignedPolicies) {
                activeDebuggingPolicies.add(dp.toString());
            }
            status.setActivePolicies(activePolicies);
            status.setActiveDebuggingPolicies(activeDebuggingPolicies);
        } catch (Exception e) {
            throw new RuntimeException("Failed to build node status response", e);
        }
        return status;
    }

    /**
     *
     * @return topology if available
     * @throws Exception if the topology is not ready or failed to load
     */
    public static Topology buildTopology() throws Exception {
        Topology topology = new Topology();
        // Groups instance ids by component name as the allocations are walked; its values become
        // the component allocations, in HashMap order rather than allocation order.
        HashMap<String, ComponentAllocation> componentAllocations = new HashMap<String, ComponentAllocation>();
        topology.setInstances(new ArrayList<Instance>());

        InstanceControllerDAO dao = RpcContext.getIcDao();

        ApplicationsConfiguration appsConfig = dao.getApplicationsConfiguration();
        // Both the configuration and its allocation must exist, otherwise IllegalStateException is
        // thrown, which buildConfiguration catches and logs.
        if (appsConfig == null || appsConfig.getApplicationsAllocation() == null) {
            throw new IllegalStateException("Topology is not ready");
        }

        ApplicationsAllocation appsAllocation = appsConfig.getApplicationsAllocation();
        for (InstanceAllocation instanceAllocation : appsAllocation.getAllocations()) {
            for (ComponentInstance componentInstance : instanceAllocation.getComponentInstances()) {
                String componentName = componentInstance.getComponentName();
                // The first sighting of a component creates its entry with an empty id list, and
                // every sighting then appends. If i-1 runs A and B and i-2 runs A, the result is
                // A:[i-1, i-2] and B:[i-1]; a component listed twice on one instance adds that id
                // twice.
                if (!componentAllocations.containsKey(componentName)) {
                    ComponentAllocation componentAllocation = new ComponentAllocation();
                    componentAllocation.setComponentName(componentName);
                    componentAllocation.setInstanceIds(new ArrayList<String>());
                    componentAllocations.put(componentName, componentAllocation);
                }
                componentAllocations.get(componentName).getInstanceIds().add(instanceAllocation.getInstance().getInstanceId());
            }
            // One Instance entry per allocation, added in allocation order, whether or not it runs
            // any component.
            Instance instance = new Instance();
            instance.setInstanceId(instanceAllocation.getInstance().getInstanceId());
            instance.setPrivateDnsName(instanceAllocation.getInstance().getPrivateDnsName());
            instance.setNodeId(instanceAllocation.getInstance().getNodeId());
            topology.getInstances().add(instance);
        }

        // Passes the map's live values view, not a copied list.
        topology.setComponentAllocations(componentAllocations.values());
        return topology;
    }

    /**
     * Copies identity fields from the context's extra instance data and EC2 metadata, plus the
     * component names and a copy of the config set groups, then tries to attach the current
     * topology. Errors while reading the context propagate to the caller.
     */
    public static Configuration buildConfiguration() throws Exception {
        Context context = RpcContext.getContext();
        ExtraInstanceData extraInstanceData = context.getExtraInstanceData();

        Configuration configuration = new Configuration();
        configuration.setNodeType(extraInstanceData.instanceRole);
        configuration.setReleaseLabel(extraInstanceData.releaseLabel);
        configuration.setInstanceType(extraInstanceData.instanceGroupInstanceType);
        configuration.setClusterId(extraInstanceData.jobFlowId);
        configuration.setInstanceId(context.getEc2Metadata().getInstanceId());
        List<String> componentNames = context.getComponentNames();
        configuration.setComponentNames(componentNames);
        configuration.setPrivateDnsName(context.getEc2Metadata().getPrivateDnsName());
        configuration.setConfigurations(new ArrayList<>(context.getConfigSet().getGroups()));

        // A topology failure such as the not-ready state is logged with its message only and
        // leaves the topology unset, so the configuration is still returned early in startup.
        try {
            Topology currentTopology = buildTopology();
            configuration.setTopology(currentTopology);
        } catch (Exception e) {
            // Just log the exception as the topology may not be ready yet.
            logger.error("Failed to load current topology: {}", e.getMessage());
        }

        return configuration;

    }

    /**
     * Helper method to reconcile the parameters and get the NodeTopology model if available
     * @param node node id to filter on, "self" for this instance, or null for all nodes
     * @param components components to filter on; empty for all components
     * @return matching nodes sorted by node id
     * @throws Exception if the topology is not initialized yet
     */
    public static List<NodeTopology> getClusterTopology(String node, final List<String> components) throws Exception {
        InstanceControllerDAO dao = RpcContext.getIcDao();
        ApplicationsConfiguration appsConfig = dao.getApplicationsConfiguration();

        if (appsConfig == null || appsConfig.getApplicationsAllocation() == null) {
            throw new IllegalStateException("Topology not initialized yet");
        }

        // components must not be null, because the HashSet constructor rejects a null collection;
        // an empty list turns component filtering off.
        Set<String> requestedComponents = new HashSet<String>(components);
        String thisInstanceId = RpcContext.getContext().getEc2Metadata().getInstanceId();
        ApplicationsAllocation appsAllocation = appsConfig.getApplicationsAllocation();
        List<NodeTopology> result = new ArrayList<NodeTopology>();
        for (InstanceAllocation instanceAllocation : appsAllocation.getAllocations()) {

            aws157.instancecontroller.common.record.Instance instance = instanceAllocation.getInstance();
            // Skipping nodes without a node id also keeps the node id comparison and the sort
            // below free of null ids.
            if (instance.getNodeId() == null) {
                // Skip instances without a node id
                continue;
            }

            Set<String> allocatedComponents = new HashSet<String>();
            for (ComponentInstance componentInstance : instanceAllocation.getComponentInstances()) {
                allocatedComponents.add(componentInstance.getComponentName());
            }

            // A null node matches every node; "self" matches the instance whose id equals this
            // instance's EC2 instance id; any other value is compared with the node id.
            boolean nodeFilterSatisfied =
                    node == null ||
                            (NODE_SELF.equals(node) && thisInstanceId.equals(instance.getInstanceId())) ||
                            instance.getNodeId().equals(node);
            // Any overlap suffices. With components [A], a node running A and B is kept and
            // reports both A and B, since it lists all its allocated components; a node running
            // only C is dropped.
            boolean componentFilterSatisfied =
                    requestedComponents.isEmpty() ||
                            !Sets.intersection(requestedComponents, allocatedComponents).isEmpty();
            if (nodeFilterSatisfied && componentFilterSatisfied) {
                NodeTopology nodeTopology = new NodeTopology();
                nodeTopology.setPrivateIp(instance.getPrivateIp());
                nodeTopology.setInstanceId(instance.getInstanceId());
                nodeTopology.setNodeId(instance.getNodeId());
                nodeTopology.setComponents(new ArrayList<String>(allocatedComponents));
                result.add(nodeTopology);
            }
        }

        // Node ids are compared as strings, so the order is lexicographic: node "10" sorts before
        // node "2".
        Collections.sort(result, new Comparator<NodeTopology>() {
            @Override
            public int compare(NodeTopology o1, NodeTopology o2) {
                return o1.getNodeId().compareTo(o2.getNodeId());
            }
        });

        return result;
    }
}
