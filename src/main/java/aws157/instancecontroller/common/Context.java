/*
 * Holds the shared runtime state of the instance controller: configuration, instance metadata,
 * application properties, component names, state store, coordinator, DAO, metrics and scale-down
 * behaviour. Every field is volatile, so a value set on one thread is seen by the next read on
 * another, though a group of several sets is not applied atomically. The constructors fill
 * configuration, instance data, metadata, properties, both name lists and metrics with defaults.
 * The state store, coordinator, DAO and scale-down behaviour stay null until set. The with*
 * methods call the matching setter and return this, so setup can be chained.
 */
package aws157.instancecontroller.common;

import aws157.instancecontroller.ApplicationProperties;
import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.config.ConfigSet;
import aws157.instancecontroller.config.ConfigSetFactory;
import aws157.instancecontroller.coordinator.Coordinator;
import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.monitor.MetricsContext;
import aws157.instancecontroller.statestore.StateStore;
import aws157.instancecontroller.util.Ec2Metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Context {

    /**
     * Starts as the empty set from ConfigSetFactory and is replaced whole by the setters rather
     * than changed in place.
     */
    private volatile ConfigSet configSet;
    private volatile Ec2Metadata ec2Metadata;
    private volatile ExtraInstanceData extraInstanceData;
    private volatile ApplicationProperties applicationProperties;
    private volatile List<String> componentNames;
    private volatile List<String> snsTopicArns;
    /**
     * Null until a setter or withStateStore supplies one; the constructors never set it.
     */
    private volatile StateStore stateStore;
    /**
     * Has no default, so the getter returns null until setScaleDownBhehavior is called.
     */
    private volatile InstanceControllerProtos.ClusterConfiguration.ScaleDownBehavior scaleDownBhehavior;
    private volatile Coordinator coordinator;
    private volatile InstanceControllerDAO instanceControllerDAO;
    private volatile MetricsContext metricsContext;

    /**
     * Loads the default ApplicationProperties, so building a Context this way always has non-null
     * properties and isHAEnabled takes its properties branch.
     */
    public Context() {
        this(ApplicationProperties.loadDefault());
    }
    
    /**
     * A null argument is stored as given, which makes isHAEnabled fall back to the haEnabled flag
     * in the extra instance data.
     */
    public Context(ApplicationProperties applicationProperties) {
        setConfigSet(ConfigSetFactory.empty());
        setExtraInstanceData(new ExtraInstanceData());
        setEc2Metadata(new Ec2Metadata());
        setApplicationProperties(applicationProperties);
        setComponentNames(new ArrayList<String>());
        setSnsTopicArns(new ArrayList<String>());
        setMetricsContext(new MetricsContext());
    }

    public ConfigSet getConfigSet() {
        return configSet;
    }

    public void setConfigSet(ConfigSet configSet) {
        this.configSet = configSet;
    }

    public Context withConfigSet(ConfigSet configSet) {
        setConfigSet(configSet);
        return this;
    }

    public Ec2Metadata getEc2Metadata() {
        return ec2Metadata;
    }

    public void setEc2Metadata(Ec2Metadata ec2Metadata) {
        this.ec2Metadata = ec2Metadata;
    }

    public Context withEc2Metadata(Ec2Metadata ec2Metadata) {
        setEc2Metadata(ec2Metadata);
        return this;
    }

    public ExtraInstanceData getExtraInstanceData() {
        return extraInstanceData;
    }

    public void setExtraInstanceData(ExtraInstanceData extraInstanceData) {
        this.extraInstanceData = extraInstanceData;
    }

    public Context withExtraInstanceData(ExtraInstanceData extraInstanceData) {
        setExtraInstanceData(extraInstanceData);
        return this;
    }

    public ApplicationProperties getApplicationProperties() {
        return applicationProperties;
    }

    public void setApplicationProperties(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    public Context withApplicationProperties(ApplicationProperties applicationProperties) {
        setApplicationProperties(applicationProperties);
        return this;
    }

    /**
     * Returns the stored list itself, already sorted by the setter, so a caller that changes it
     * changes the context's copy.
     */
    public List<String> getComponentNames() {
        return componentNames;
    }

    /**
     * Copies the input before sorting, so the caller's list keeps its order: ["b", "a"] is stored
     * as ["a", "b"]. A null argument throws NullPointerException from the ArrayList constructor.
     */
    public void setComponentNames(List<String> componentNames) {
        this.componentNames = new ArrayList<String>(componentNames);
        Collections.sort(this.componentNames);
    }

    public Context withComponentNames(List<String> componentNames) {
        setComponentNames(componentNames);
        return this;
    }

    public List<String> getSnsTopicArns() {
        return snsTopicArns;
    }

    /**
     * Stores the given reference with no copy or sort, unlike setComponentNames.
     */
    public void setSnsTopicArns(List<String> snsTopicArns) {
        this.snsTopicArns = snsTopicArns;
    }
    
    /**
     * With properties present, HA needs both the apps HA property and more than one candidate:
     * isAppsHAEnabled true with numCandidates 3 gives true, and numCandidates 1 gives false.
     * Without properties, a null haEnabled or null instance data counts as false.
     */
    public boolean isHAEnabled() {
        // Without ApplicationProperties, fall back to the flag in the extra instance data.
        if (applicationProperties != null) {
            return applicationProperties.isAppsHAEnabled() && isMultimasterEnabled();
        }
        return extraInstanceData != null && extraInstanceData.haEnabled != null ?
                extraInstanceData.haEnabled : false;
    }

    /**
     * A null extra instance data means single-master; otherwise more than one candidate is
     * required, so 2 gives true and 1 gives false.
     */
    public boolean isMultimasterEnabled() {
        return extraInstanceData != null ? extraInstanceData.numCandidates > 1 : false;
    }

    /**
     * Falls back to 1 when no extra instance data is set; otherwise returns numCandidates as
     * stored, with no range check.
     */
    public int getCandidateSize() {
        return extraInstanceData != null ? extraInstanceData.numCandidates : 1;
    }

    public StateStore getStateStore() {
        return stateStore;
    }

    public void setStateStore(StateStore stateStore) {
        this.stateStore = stateStore;
    }

    public Context withStateStore(StateStore stateStore) {
        setStateStore(stateStore);
        return this;
    }

    public Coordinator getCoordinator() {
        return coordinator;
    }

    public void setCoordinator(Coordinator coordinator) {
        this.coordinator = coordinator;
    }

    public Context withCoordinator(Coordinator coordinator) {
        setCoordinator(coordinator);
        return this;
    }

    public InstanceControllerDAO getInstanceControllerDAO() {
        return instanceControllerDAO;
    }

    public void setInstanceControllerDAO(InstanceControllerDAO dao) {
        this.instanceControllerDAO = dao;
    }

    public Context withInstanceControllerDAO(InstanceControllerDAO dao) {
        setInstanceControllerDAO(dao);
        return this;
    }

    public MetricsContext getMetricsContext() {
        return metricsContext;
    }

    public void setMetricsContext(MetricsContext metricsContext) {
        this.metricsContext = metricsContext;
    }

    public InstanceControllerProtos.ClusterConfiguration.ScaleDownBehavior getScaleDownBhehavior() {
        return scaleDownBhehavior;
    }

    public void setScaleDownBhehavior(final InstanceControllerProtos.ClusterConfiguration.ScaleDownBehavior scaleDownBhehavior) {
        this.scaleDownBhehavior = scaleDownBhehavior;
    }
}
