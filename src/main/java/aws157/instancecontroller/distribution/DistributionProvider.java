package aws157.instancecontroller.distribution;

import aws157.instancecontroller.app.ApplicationComponent;
import aws157.instancecontroller.app.ApplicationsConfigUpdater;
import aws157.instancecontroller.app.ApplicationsStateChecker;
import aws157.instancecontroller.app.component.ComponentStateChecker;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.distribution.api.CoordinationProtocol;
import aws157.instancecontroller.distribution.api.DistributionProtocol;

import java.util.Collection;
import java.util.Map;

/**
 * General interface for providing various distribution specific components and protocols
 * across the board.
 *
 * Each implementation of this interface shall encapsulate all the distribution specific
 * metadata and implementation logics.
 */
public interface DistributionProvider {

    /**
     * Each getter receives the Context so an implementation can build its part for that context.
     */
    DistributionProtocol getDistributionProtocol(Context context);

    CoordinationProtocol getCoordinationProtocol(Context context);

    ApplicationsConfigUpdater getConfigUpdater(Context context);

    Collection<ComponentStateChecker> getStateCheckers(Context context);

    ApplicationsStateChecker getApplicationsStateChecker(Context context);

    /**
     * Both maps are keyed by component. DefaultDistributionManager copies them into the
     * ApplicationsClient during serviceInit.
     */
    Map<ApplicationComponent, String> getApplicationComponentNames();

    Map<ApplicationComponent, Integer> getApplicationComponentPorts();
}
