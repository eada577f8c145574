/*
 * Builds and serves the metadata, application registry and distribution-specific components for a
 * BigTop distribution, as a service whose init step must run before any query. serviceInit creates
 * a fixed Distribution record, then a registry bound to that record, then a BigTop provider, and
 * copies the provider's component names and ports into the shared ApplicationsClient. After that,
 * each query delegates to one of those three objects. Name, id and type come from the record,
 * application queries go to the registry, and protocol, config updater and state checker queries
 * go to the provider. Most getters guard their backing field with Preconditions.checkArgument, so
 * a call before init fails with IllegalArgumentException instead of a null dereference.
 */
package aws157.instancecontroller.distribution;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.app.ApplicationsConfigUpdater;
import aws157.instancecontroller.app.ApplicationsStateChecker;
import aws157.instancecontroller.app.client.ApplicationsClient;
import aws157.instancecontroller.app.component.ComponentStateChecker;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.Application;
import aws157.instancecontroller.common.record.Applications;
import aws157.instancecontroller.distribution.api.CoordinationProtocol;
import aws157.instancecontroller.distribution.api.DistributionProtocol;
import aws157.instancecontroller.distribution.bigtop.BigTopDistributionProvider;
import aws157.instancecontroller.distribution.metadata.Distribution;
import aws157.instancecontroller.service.AbstractService;

import com.google.common.base.Preconditions;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default EmrDistributionManager implementation
 */
public class DefaultDistributionManager extends AbstractService
        implements DistributionManager {
    private static Logger log = LoggerFactory.getLogger(DefaultDistributionManager.class);

    /**
     * Assigned only in serviceInit and null before it, which the application getters check for.
     */
    private ApplicationRegistry applicationRegistry;
    /**
     * Assigned only in serviceInit; the protocol, updater and checker getters all go through it
     * and check it for null first.
     */
    private DistributionProvider distributionProvider;
    /**
     * Built from constants, not read by a loader, so name, id and type are the same fixed values
     * for every manager of this class.
     */
    private Distribution distribution;
    /**
     * Supplied at construction and configured during serviceInit with the provider's component
     * names and ports.
     */
    private final ApplicationsClient applicationsClient;

    public DefaultDistributionManager(ApplicationsClient applicationsClient) {
        // Passes the service name used by AbstractService for this manager.
        super("EmrDistributionManager");
        this.applicationsClient = applicationsClient;
    }

    @Override
    protected void serviceInit(Context context) throws Exception {
        distribution = new Distribution("emr-bigtop-default", DistributionType.BigTop,
                "emr-uninitialized-distribution");
        // Must follow the record's creation, because the registry is handed that record.
        applicationRegistry = new DefaultApplicationRegistry(context, distribution);
        // The provider shares the same client it later configures, so it must exist before the two
        // calls below read its maps.
        distributionProvider = new BigTopDistributionProvider(context, applicationsClient);
        applicationsClient.setApplicationComponentNames(distributionProvider.getApplicationComponentNames());
        applicationsClient.setApplicationComponentPorts(distributionProvider.getApplicationComponentPorts());
        // Base initialization runs only after every field is set, so nothing the base class does
        // can see a half-built manager.
        super.serviceInit(context);
    }

    @Override
    protected void serviceStart() throws Exception {
        // Start and stop add nothing beyond the base service; all setup happens in serviceInit.
        super.serviceStart();
    }

    @Override
    protected void serviceStop() throws Exception {
        super.serviceStop();
    }

    @Override
    public String getDistributionName(Context context) {
        // checkArgument throws IllegalArgumentException carrying this message when init has not
        // yet run; the same guard repeats in the id and type getters.
        Preconditions.checkArgument(distribution != null, "Distribution metadata is not available");
        return distribution.getName();
    }

    @Override
    public String getDistributionId(Context context) {
        Preconditions.checkArgument(distribution != null, "Distribution metadata is not available");
        return distribution.getId();
    }

    @Override
    public DistributionType getDistributionType(Context context) {
        Preconditions.checkArgument(distribution != null, "Distribution metadata is not available");
        return distribution.getType();
    }

    @Override
    public void enableApplication(Context context, String appName) {
        // Guards against use before serviceInit; enabling and reading applications both go through
        // this one registry instance.
        Preconditions.checkArgument(applicationRegistry != null, "ApplicationRegistry has not been initialized");
        applicationRegistry.enableApplication(appName);
    }

    @Override
    public Applications getEnabledApplications(Context context) {
        Preconditions.checkArgument(applicationRegistry != null, "ApplicationRegistry has not been initialized");
        return applicationRegistry.getEnabledApplications();
    }

    @Override
    public Application getApplication(Context context, String appName) {
        Preconditions.checkArgument(applicationRegistry != null, "ApplicationRegistry has not been initialized");
        return applicationRegistry.getApplication(appName);
    }

    @Override
    public DistributionProtocol getDistributionProtocol(Context context) {
        // Each provider-backed getter forwards the context unchanged, so what is returned is
        // entirely up to the BigTop provider.
        Preconditions.checkArgument(distributionProvider != null, "Distribution provider has not been initialized");
        return distributionProvider.getDistributionProtocol(context);
    }

    @Override
    public CoordinationProtocol getCoordinationProtocol(Context context) {
        Preconditions.checkArgument(distributionProvider != null, "Distribution provider has not been initialized");
        return distributionProvider.getCoordinationProtocol(context);
    }

    @Override
    public ApplicationsConfigUpdater getConfigUpdater(Context context) {
        Preconditions.checkArgument(distributionProvider != null, "Distribution provider has not been initialized");
        return distributionProvider.getConfigUpdater(context);
    }

    @Override
    public Collection<ComponentStateChecker> getStateCheckers(Context context) {
        Preconditions.checkArgument(distributionProvider != null, "Distribution provider has not been initialized");
        return distributionProvider.getStateCheckers(context);
    }

    @Override
    public ApplicationsStateChecker getApplicationsStateChecker(Context context) {
        Preconditions.checkArgument(distributionProvider != null, "Distribution provider has not been initialized");
        return distributionProvider.getApplicationsStateChecker(context);
    }

    @Override
    public void inferApplicationComponentsFromTopology(InstanceControllerProtos.Topology topology) {
        applicationRegistry.inferApplicationComponentsFromTopology(topology);
    }
}
