/*
 * Shared base for distribution providers. The constructor builds, once, an ordered list of
 * component state checkers and an applications state checker that combines HDFS, YARN and
 * MapReduce checkers. The getters return those same objects along with the three protected
 * protocol and updater fields, which this class never assigns and which stay null until a subclass
 * sets them. Every getter ignores its Context argument; the objects stay bound to the context
 * given to the constructor.
 */
package aws157.instancecontroller.distribution;

import aws157.instancecontroller.app.ApplicationStateChecker;
import aws157.instancecontroller.app.ApplicationsConfigUpdater;
import aws157.instancecontroller.app.ApplicationsStateChecker;
import aws157.instancecontroller.app.GenericApplicationsStateChecker;
import aws157.instancecontroller.app.client.ApplicationsClient;
import aws157.instancecontroller.app.component.ActiveStandbyComponentStateChecker;
import aws157.instancecontroller.app.component.AnyComponentStateChecker;
import aws157.instancecontroller.app.component.BackupComponentStateChecker;
import aws157.instancecontroller.app.component.ComponentStateChecker;
import aws157.instancecontroller.app.component.PeerComponentStateChecker;
import aws157.instancecontroller.app.component.QuorumComponentStateChecker;
import aws157.instancecontroller.app.component.StandaloneComponentStateChecker;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.HadoopConnector;
import aws157.instancecontroller.distribution.api.CoordinationProtocol;
import aws157.instancecontroller.distribution.api.DistributionProtocol;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HdfsStateChecker;
import aws157.instancecontroller.distribution.traditional.app.hadoop.MapredStateChecker;
import aws157.instancecontroller.distribution.traditional.app.hadoop.YarnStateChecker;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * Base implementation of {@link DistributionProvider} for
 * sharing common logic among different implementations.
 */
public abstract class BaseDistributionProvider implements DistributionProvider {
    protected final Context context;
    /**
     * Not set here; subclasses are expected to assign this, and the matching getter returns null
     * until they do.
     */
    protected DistributionProtocol distributionProtocol;
    protected CoordinationProtocol coordinationProtocol;
    protected ApplicationsConfigUpdater configUpdater;
    /**
     * Built once in the constructor and returned as-is by getStateCheckers, so all callers share
     * this one mutable list.
     */
    private final List<ComponentStateChecker> stateCheckers;
    private final ApplicationsClient applicationsClient;
    private final ApplicationsStateChecker applicationsStateChecker;

    public BaseDistributionProvider(Context context, ApplicationsClient applicationsClient) {
        this.context = context;
        this.applicationsClient = applicationsClient;

        stateCheckers = Lists.newArrayList();
        // Needs the context set just above, because the quorum and peer checkers read its
        // candidate size.
        populateStateCheckers(this.context, stateCheckers);

        // A single new HadoopConnector is shared by the HDFS and MapReduce checkers.
        applicationsStateChecker =
                createApplicationsStateChecker(context, this.applicationsClient, new HadoopConnector());
    }

    private void populateStateCheckers(Context context, List<ComponentStateChecker> stateCheckers) {
        stateCheckers.add(new StandaloneComponentStateChecker());
        stateCheckers.add(new ActiveStandbyComponentStateChecker());
        // The candidate size is read only once, here; later changes to it in the context do not
        // reach these checkers.
        stateCheckers.add(new QuorumComponentStateChecker(context.getCandidateSize()));
        stateCheckers.add(new BackupComponentStateChecker());
        stateCheckers.add(new PeerComponentStateChecker(context.getCandidateSize()));
        // Adds AnyComponentStateChecker as last one for fallback
        stateCheckers.add(new AnyComponentStateChecker());
    }

    /**
     * Package-private and called from the constructor, so it runs before any subclass constructor
     * body. It wraps the checkers in the order HDFS, YARN, MapReduce.
     */
    ApplicationsStateChecker createApplicationsStateChecker(
            Context context, ApplicationsClient applicationsClient, HadoopConnector hadoopConnector) {
        List<ApplicationStateChecker> checkerList = Lists.newArrayList();
        checkerList.add(new HdfsStateChecker(hadoopConnector));
        checkerList.add(new YarnStateChecker(context, applicationsClient));
        checkerList.add(new MapredStateChecker(hadoopConnector));
        return new GenericApplicationsStateChecker(context, checkerList);
    }

    @Override
    public DistributionProtocol getDistributionProtocol(Context context) {
        return this.distributionProtocol;
    }

    @Override
    public CoordinationProtocol getCoordinationProtocol(Context context) {
        return this.coordinationProtocol;
    }

    @Override
    public ApplicationsConfigUpdater getConfigUpdater(Context context) {
        return this.configUpdater;
    }

    @Override
    public Collection<ComponentStateChecker> getStateCheckers(Context context) {
        return this.stateCheckers;
    }

    @Override
    public ApplicationsStateChecker getApplicationsStateChecker(
            Context context) {
        return this.applicationsStateChecker;
    }
}
