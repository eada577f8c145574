/*
 * Keeps an in-memory map from application name to Application record, along with a set of enabled
 * names. It assembles the components of the enabled applications into one Applications value,
 * split into server and client lists. When given distribution metadata, it builds every
 * application's components at construction and enables the distribution's default applications, or
 * a dummy application when none are set. Server components get instances numbered "1" to n, where
 * n is capped by the candidate size and fixed by the component type; client components get one
 * instance per allowed instance role. inferApplicationComponentsFromTopology later replaces the
 * whole map and enabled set from a newer topology, grouping components under Bigtop application
 * names or "EMR".
 */
package aws157.instancecontroller.distribution;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.client.UserData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.Application;
import aws157.instancecontroller.common.record.Applications;
import aws157.instancecontroller.common.record.ComponentInstance;
import aws157.instancecontroller.common.record.ComponentRole;
import aws157.instancecontroller.common.record.ComponentType;
import aws157.instancecontroller.common.record.InstanceRole;
import aws157.instancecontroller.distribution.bigtop.BigtopHadoopComponentType;
import aws157.instancecontroller.distribution.metadata.Component;
import aws157.instancecontroller.distribution.metadata.Distribution;
import aws157.instancecontroller.distribution.traditional.app.ApplicationType;
import aws157.instancecontroller.util.userdata.UserDataProvider;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generic in-memory application registry.
 */
public class DefaultApplicationRegistry implements ApplicationRegistry {
    /**
     * Used as both the distribution name and the distribution id when the registry has no
     * distribution metadata.
     */
    private static final String BIG_TOP = "BigTop";
    public static final String EMR_APPLICATION_NAME = "EMR";
    private static Logger logger = LoggerFactory.getLogger(DefaultApplicationRegistry.class);
    private final Context context;
    /**
     * This map is concurrent, but enabledApplicationNames is a plain HashSet with no
     * synchronization around it.
     */
    private final Map<String, Application> applicationMap;

    private final Distribution distribution;

    // enabled application data
    private final Set<String> enabledApplicationNames;
    /**
     * Starts at -1 so that any first topology with version 0 or higher is applied.
     */
    private volatile long currentTopologyVersion = -1L;

    /** Create a registry with no application */
    public DefaultApplicationRegistry(Context context) {
        // With no distribution, the map is empty and nothing is enabled, so getEnabledApplications
        // returns empty lists labelled "BigTop" until a topology is applied.
        this.context = context;
        this.applicationMap = new ConcurrentHashMap<>();
        this.enabledApplicationNames = Sets.newHashSet();
        this.distribution = null;
    }

    public DefaultApplicationRegistry(Context context, Distribution distribution) {
        // A null distribution is rejected with an IllegalArgumentException before any state is
        // set.
        Preconditions.checkArgument(distribution != null, "Distribution metadata cannot be null");

        this.context = context;
        this.applicationMap = new ConcurrentHashMap<>();
        this.distribution = distribution;

        // The default names added below are not checked against this map; a default name with no
        // application only fails later, inside getEnabledApplications.
        populateRegistry(this.context, this.applicationMap, this.distribution);
        this.enabledApplicationNames = Sets.newHashSet();

        if (this.distribution.getApplicationsEnabledByDefault() != null
                && !this.distribution.getApplicationsEnabledByDefault().isEmpty()) {
            this.enabledApplicationNames.addAll(this.distribution.getApplicationsEnabledByDefault());
        }

        // Add dummy application if no-one is enabled and configured so.
        if (this.enabledApplicationNames.isEmpty()
                && context.getApplicationProperties().isUseDummyApplicationForEmptyComponents()) {
            // Runs only when the distribution enables nothing by default and the property is on.
            // The enabled name is ApplicationType.Dummy.name(), and getEnabledApplications later
            // looks that name up in the map.
            populateDummyApplication(context, this.applicationMap);
            this.enabledApplicationNames.add(ApplicationType.Dummy.name());
        }
    }

    /**
     * Return the instance number for component based on the type.
     * For standalone and active/standby component, the number is fixed at 1 or 2.
     * @param type the component type
     * @param expectedNum expected instance number
     * @return the component instance number
     */
    protected int getComponentInstanceNumByType(ComponentType type, int expectedNum) {
        // Types other than STANDALONE and ACTIVE_STANDBY keep the expected number; for example,
        // QUORUM with 3 stays 3, while STANDALONE with 3 becomes 1.
        int num = expectedNum;
        switch(type) {
            case STANDALONE:
                num = 1;
                break;
            case ACTIVE_STANDBY:
                num = 2;
                break;
            default:
                break;
        }

        return num;
    }

    /**
     * Populates the registry.
     *
     * If HA is enabled, HA-supported applications that define HA
     * components are built from those components instead.
     *
     * @param context  the execution context
     * @param applicationMap  the map for holding application
     *                        tuple (name, application)
     * @param distribution  the distribution to get applications
     */
    void populateRegistry(
            Context context,
            Map<String, Application> applicationMap,
            Distribution distribution) {

        // With HA disabled, the HA component lists are never consulted.
        if (context.isHAEnabled()) {
            for(aws157.instancecontroller.distribution
                .metadata.Application applicationMetadata : distribution.getApplications()) {
                // The HA list is used only when the application supports HA and its HA list is
                // non-null and non-empty; otherwise the regular components are used. The single &
                // evaluates both operands, but the result is the same as with &&.
                if (applicationMetadata.isHaSupported() & (applicationMetadata.getComponentsForHA() != null)
                        && (!applicationMetadata.getComponentsForHA().isEmpty())) {
                    applicationMap.put(applicationMetadata.getAppName(),
                            buildApplication(context,
                                    applicationMetadata.getAppName(),
                                    applicationMetadata.getComponentsForHA()));
                } else {
                    applicationMap.put(applicationMetadata.getAppName(),
                            buildApplication(context,
                                    applicationMetadata.getAppName(),
                                    applicationMetadata.getComponents()));
                }
            }
        } else {
            for(aws157.instancecontroller.distribution
                .metadata.Application applicationMetadata : distribution.getApplications()) {
                    // If two applications share a name, the later one replaces the earlier.
                    applicationMap.put(applicationMetadata.getAppName(),
                            buildApplication(context,
                                    applicationMetadata.getAppName(),
                                    applicationMetadata.getComponents()));
            }
        }
    }


    void populateDummyApplication(
            Context context,
            Map<String, Application> applicationMap) {
        Application dummy = DistributionUtils.buildDummyApplication(context);
        applicationMap.put(dummy.getAppName(), dummy);
    }

    /**
     * Every component whose role is not SERVER is built as a client component. The result keeps
     * the metadata order.
     */
    Application buildApplication(Context context,
            String appName, List<Component> components) {
        List<aws157.instancecontroller.common.record.Component> list = Lists.newArrayList();
        for (Component componentMetadata : components) {
            if (componentMetadata.getRole() == ComponentRole.SERVER) {
                list.add(buildServerComponent(context, appName, componentMetadata));
            } else {
                list.add(buildClientComponent(context, appName, componentMetadata));
            }
        }

        return Application.newInstance(appName, list);
    }

    aws157.instancecontroller.common.record.Component
            buildServerComponent(Context context,
            String appName, Component componentMetadata) {
        // A non-positive expected number is treated as 1, then capped at the candidate size, then
        // overridden by type. For example, expected 5 with candidate size 3 gives 3, and
        // ACTIVE_STANDBY then makes it 2. ACTIVE_STANDBY still gives 2 when the candidate size is
        // 1, because the type override comes after the cap.
        int expectedInstance = 1;
        if (componentMetadata.getExpectedNum() > 0) {
            expectedInstance = componentMetadata.getExpectedNum();
        }
        if (expectedInstance > context.getCandidateSize()) {
            expectedInstance = context.getCandidateSize();
        }

        int instanceNum = getComponentInstanceNumByType(
                componentMetadata.getType(), expectedInstance);
        List<ComponentInstance> instances = Lists.newArrayList();
        // Server instance ids are 1-based strings, "1" through instanceNum; a count of 0
        // (candidate size 0 with a type other than STANDALONE or ACTIVE_STANDBY) yields no
        // instances.
        for (int i=1; i <= instanceNum; i++) {
            instances.add(ComponentInstance.newInstance(componentMetadata.getName(), appName,
                    Integer.toString(i)));
        }

        return aws157.instancecontroller.common.record.Component.newInstance(
                componentMetadata.getName(),
                appName,
                componentMetadata.getType(),
                componentMetadata.getRole(),
                instanceNum,
                componentMetadata.getCollocatedComponents(),
                componentMetadata.getDependentComponents(),
                Lists.newArrayList(instances),
                componentMetadata.getDisallowedInstanceRoles());
    }

    aws157.instancecontroller.common.record.Component
            buildClientComponent(Context context,
            String appName, Component componentMetadata) {
        List<ComponentInstance> instances = new ArrayList<>();

        // User data is fetched again for each client component built.
        UserData userData = UserDataProvider.getUserData();
        // The MASTER role gets a client instance only when this node is both master and slave.
        final boolean mastersOnlyCluster = userData.isMaster && userData.isSlave;

        // Client ids are 0-based and advance only when an instance is created, following the
        // declaration order of InstanceRole. For example, if the first role is skipped, the next
        // allowed role gets id "0".
        int idCounter = 0;
        for(InstanceRole instanceRole : InstanceRole.values()) {
            List<String> disallowedInstanceRoles = componentMetadata
                .getDisallowedInstanceRoles();
            String instanceRoleName = instanceRole.name();
            if (disallowedInstanceRoles != null
                && disallowedInstanceRoles.contains(instanceRoleName)) {
                logger.debug("Client '{}' Component Instance " +
                    "on instance group '{}' was disallowed",
                    componentMetadata.getName(), instanceRoleName);
            } else if (InstanceRole.MASTER.name().equals(instanceRoleName)
                    && !mastersOnlyCluster) {
                logger.debug("Client '{}' Component Instance " +
                    "on instance group '{}' was disallowed",
                    componentMetadata.getName(), instanceRoleName);
            } else {
                ComponentInstance componentInstance = ComponentInstance
                    .newInstance(componentMetadata.getName(), appName,
                    Integer.toString(idCounter));
                instances.add(componentInstance);
                logger.debug("Client '{}' Component Instance " +
                    "on instance group '{}' was created",
                    componentMetadata.getName(), instanceRoleName);
                idCounter++;
            }
        }

        // Unlike server components, the expected number is passed through from metadata unchanged
        // instead of being set to the number of instances created.
        return aws157.instancecontroller.common.record.Component.newInstance(
                componentMetadata.getName(),
                appName,
                componentMetadata.getType(),
                componentMetadata.getRole(),
                componentMetadata.getExpectedNum(),
                componentMetadata.getCollocatedComponents(),
                componentMetadata.getDependentComponents(),
                instances,
                componentMetadata.getDisallowedInstanceRoles());
    }


    @Override
    public void enableApplication(String appName) {
        // Only names already in the map can be enabled; enabling an already-enabled name has no
        // effect because the names are kept in a set.
        Application application = applicationMap.get(appName);
        if (application == null) {
            throw new RuntimeException("Cannot find application " + appName);
        }
        this.enabledApplicationNames.add(appName);
    }

    @Override
    public Applications getEnabledApplications() {
        List<aws157.instancecontroller.common.record.Component> serverComponents = Lists.newArrayList();
        List<aws157.instancecontroller.common.record.Component> clientComponents = Lists.newArrayList();

        // Components are gathered in the set's iteration order, so application order in the result
        // is not defined.
        Collection<String> enabledAppNames = this.enabledApplicationNames;
        if (enabledAppNames != null && !enabledAppNames.isEmpty()) {
            for (String appName : enabledAppNames) {
                Application application = this.applicationMap.get(appName);
                if (application == null) {
                    // An enabled name with no application, such as an unknown default name, makes
                    // the whole call throw.
                    throw new RuntimeException("Cannot find default application " + appName);
                }

                for(aws157.instancecontroller.common.record.Component component : application.getComponents()) {
                    if (component.getRole() == ComponentRole.SERVER) {
                        serverComponents.add(component);
                    } else {
                        clientComponents.add(component);
                    }
                }
            }
        }
        // Falls back to "BigTop" for both values when the registry was built without distribution
        // metadata.
        String distributionName = BIG_TOP;
        String distributionId = BIG_TOP;
        if (this.distribution != null) {
            distributionName = this.distribution.getName();
            distributionId = this.distribution.getId();
        }
        return Applications.newInstance(distributionName, distributionId, serverComponents, clientComponents);
    }

    @Override
    public Collection<String> getEnabledApplicationNames() {
        // Returns the live set rather than a copy, so later enableApplication or topology updates
        // are visible to the caller.
        return enabledApplicationNames;
    }

    @Override
    public Application getApplication(String appName) {
        Application application = this.applicationMap.get(appName);
        if (application == null) {
            throw new RuntimeException("Cannot find application " + appName);
        }

        return application;
    }

    @Override
    public void inferApplicationComponentsFromTopology (InstanceControllerProtos.Topology topology) {
        // A null topology is logged and ignored; the registry is left unchanged.
        if (topology == null) {
            logger.info("Received empty topology from CM");
            return;
        }
        long topologyVersion = topology.getVersion();
        // Only strictly newer versions are applied; for example, with the current version at 4, a
        // topology of version 4 or lower returns silently.
        if(topologyVersion > this.currentTopologyVersion) {
            logger.info("Updating the distribution application registry with topology version {} " +
                "received from CM : {}", topologyVersion,topology);            
        } else {
            return;
        }
        
        // map of component name to component
        Map<String, aws157.instancecontroller.
            common.record.Component> componentsMap = new HashMap<>();
        Map<String, List<aws157.instancecontroller.
            common.record.Component>> appMap = new HashMap<>();
        // Map<component name,component metadata>
        Map<String, InstanceControllerProtos.ComponentMetadata> componentMetadataMap = new HashMap<>();
        // Metadata is indexed by component name; if a name appears twice, the last entry wins.
        for(InstanceControllerProtos.ComponentMetadata componentMetadata :
            topology.getComponentMetadataList()) {
            componentMetadataMap.put(componentMetadata.getComponentName(), componentMetadata);
        }
        for(InstanceControllerProtos.TopologyNode topologyNode : topology.getNodeList()) {
            for (String componentName : topologyNode.getComponentNameList()) {
                // Each later node listing the same component adds 1 to its expected number, while
                // role, type and dependencies stay as set by the first node. For example, a
                // component on 3 nodes ends with expected number 3.
                if(componentsMap.containsKey(componentName)) {
                    aws157.instancecontroller.
                        common.record.Component component = componentsMap.get(componentName);
                    component.setExpectedNum(component.getExpectedNum() + 1);
                } else {
                    //mark the component as server or client:
                    //nodes without a node id that are not masters hold clients,
                    //all others hold servers
                    ComponentRole componentRole = ComponentRole.SERVER;
                    // The role comes from the first node that lists the component.
                    if(!topologyNode.hasNodeId()
                        && !topologyNode.getRole().equalsIgnoreCase(InstanceRole.MASTER.name())) {
                        componentRole = ComponentRole.CLIENT;
                    }

                    // Components with no metadata entry get type ANY and no dependencies.
                    List<String> dependencies = new ArrayList<>();
                    ComponentType componentType = ComponentType.ANY;
                    if(componentMetadataMap.containsKey(componentName)) {
                        InstanceControllerProtos.ComponentMetadata compMetadata = componentMetadataMap.get(componentName);
                        dependencies = compMetadata.getStartupPrerequisiteComponentNamesList();
                        componentType = convertComponentType(compMetadata.getType());
                    }
                    String appName = getApplicationNameForComponent(componentName);

                    // Instances and collocated components are left null here, unlike components
                    // built from distribution metadata, which always get an instance list.
                    aws157.instancecontroller.
                        common.record.Component component =
                            aws157.instancecontroller.
                                common.record.
                                    Component.newInstance(
                                            /*name*/componentName,
                                            /*app name*/appName,
                                            /*componentType*/componentType,
                                            /*componentRole*/componentRole,
                                            /*expected num*/1,
                                            /*collocatedComponents*/null,
                                            /*dependencies*/dependencies,
                                            /*componentInstances*/null,
                                            /*disallowedInstanceRoles*/ null);
                    componentsMap.put(componentName,component);
                    List<aws157.instancecontroller.
                        common.record.Component> componentsForApp = appMap.get(appName);
                    if (componentsForApp == null) {
                        componentsForApp = new ArrayList<>();
                        appMap.put(appName, componentsForApp);
                    }
                    componentsForApp.add(component);
                }
            }
        }
        //update the distribution application registry
        this.applicationMap.clear();
        // The map was just cleared, so applications from distribution metadata or the dummy
        // application are dropped; only applications found in this topology remain, and readers
        // may briefly see an empty map.
        for(String appName : appMap.keySet()) {
            this.applicationMap.put(appName,
                aws157.instancecontroller.common.record.Application.newInstance(
                    appName, appMap.get(appName)));
        }
        // The enabled set becomes exactly the topology's applications, discarding any earlier
        // enableApplication calls.
        this.enabledApplicationNames.clear();
        this.enabledApplicationNames.addAll(appMap.keySet());
        // The version is recorded only after the map and enabled set have been rebuilt.
        this.currentTopologyVersion = topologyVersion;
    }

    /**
     * Returns the application name of the given component, falling back
     * to {@link #EMR_APPLICATION_NAME} for components not known to Bigtop.
     *
     * @param componentName the component name
     * @return the application name
     */
    private String getApplicationNameForComponent(String componentName) {
        // A null result means Bigtop does not recognize the component, and it falls under the
        // "EMR" application.
        BigtopHadoopComponentType componentType =
            BigtopHadoopComponentType.fromComponentName(componentName);
        if (componentType != null) {
            return componentType.getAppName();
        }
        return EMR_APPLICATION_NAME;
    }

    /**
     * Maps {@link InstanceControllerProtos.ComponentMetadata.ComponentType}
     * into {@link ComponentType}.
     */
    private ComponentType convertComponentType(InstanceControllerProtos.ComponentMetadata.ComponentType type) {
        // OTHER and any value not listed here both map to ANY.
        switch (type) {
        case ACTIVE_STANDBY_SERVICE:
            return ComponentType.ACTIVE_STANDBY;
        case QUORUM_SERVICE:
            return ComponentType.QUORUM;
        case PEER_SERVICE:
            return ComponentType.PEER;
        case OTHER:
            return ComponentType.ANY;
        default:
            return ComponentType.ANY;
        }
    }
}
