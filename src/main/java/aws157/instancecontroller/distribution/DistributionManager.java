/*
 * Declares what the rest of the controller asks of a distribution: its identity (name, id, type),
 * the applications enabled on it, and the distribution-specific protocols, config updater and
 * state checkers. DefaultDistributionManager implements it by delegating to a fixed record, an
 * application registry and a BigTop provider. DistributionUtils.createBaseApplications combines
 * four of these queries into a BaseApplications. Every method takes a Context except
 * inferApplicationComponentsFromTopology, which works from a topology message.
 */
package aws157.instancecontroller.distribution;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.app.ApplicationsConfigUpdater;
import aws157.instancecontroller.app.ApplicationsStateChecker;
import aws157.instancecontroller.app.component.ComponentStateChecker;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.Application;
import aws157.instancecontroller.common.record.Applications;
import aws157.instancecontroller.distribution.api.CoordinationProtocol;
import aws157.instancecontroller.distribution.api.DistributionProtocol;

import java.util.Collection;

/**
 * EmrDistributionManager handles various issues related to different distributions, e.g.
 * Big top, default EMR image, customer-provided image. It also abstracts away distribution
 * specific protocols, config updating and state checking for different components.
 */
public interface DistributionManager {

    String getDistributionName(Context context);

    String getDistributionId(Context context);

    DistributionType getDistributionType(Context context);

    /**
     * In DefaultDistributionManager this and the two application lookups below share one registry,
     * so they see the same set of applications.
     */
    void enableApplication(Context context, String appName);

    Applications getEnabledApplications(Context context);

    Application getApplication(Context context, String appName);

    DistributionProtocol getDistributionProtocol(Context context);

    CoordinationProtocol getCoordinationProtocol(Context context);

    ApplicationsConfigUpdater getConfigUpdater(Context context);

    /**
     * Returns a collection of per-component checkers, unlike getApplicationsStateChecker below,
     * which returns one checker for the whole set of applications.
     */
    Collection<ComponentStateChecker> getStateCheckers(Context context);

    ApplicationsStateChecker getApplicationsStateChecker(Context context);

    void inferApplicationComponentsFromTopology(InstanceControllerProtos.Topology topology);

}
