package aws157.instancecontroller.app;

import aws157.instancecontroller.app.component.ComponentStateChecker;
import aws157.instancecontroller.common.record.Applications;
import aws157.instancecontroller.common.record.Component;
import aws157.instancecontroller.common.record.ComponentType;
import aws157.instancecontroller.distribution.api.DistributionProtocol;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

/**
 * Base Applications data structure
 */
public class BaseApplications {

    /**
     * Applications object this class wraps
     */
    protected Applications applications;

    /**
     * Distribution Protocol instance
     */
    protected final DistributionProtocol distributionProtocol;

    /**
     * Updater for a specific set of applications
     */
    protected final ApplicationsConfigUpdater configUpdater;

    /**
     * Map of the state checkers for this set of applications
     */
    protected Map<String, ComponentStateChecker> stateCheckers;

    /**
     * The full checker list as passed in, kept beside the per-name map in stateCheckers.
     */
    private Collection<ComponentStateChecker> componentStateCheckers;

    /**
     * Constructor
     *
     * @param applications Applications
     */
    public BaseApplications(Applications applications, DistributionProtocol distributionProtocol,
            ApplicationsConfigUpdater configUpdater,
            Collection<ComponentStateChecker> componentStateCheckers) {
        this.applications = applications;
        this.distributionProtocol = distributionProtocol;
        this.configUpdater = configUpdater;
        // Throws RuntimeException when any component has no checker of its type, so construction
        // fails and no object is made.
        this.stateCheckers = createStateCheckersByComponentNames(applications, componentStateCheckers);
        this.componentStateCheckers = componentStateCheckers;
    }

    public Applications getApplications() {
        return applications;
    }

    public String getName() {
        return applications.getName();
    }

    public Collection<ComponentStateChecker> getComponentStateCheckers() {
        return componentStateCheckers;
    }

    public Map<String, ComponentStateChecker> getStateCheckers() {
        return stateCheckers;
    }

    /**
     * Using the set of checkers available, create a mapping of relevant checkers based on the number and name of the
     * Components that do exist.
     */
    protected Map<String, ComponentStateChecker> createStateCheckersByComponentNames(
                    Applications applications, Collection<ComponentStateChecker> componentStateCheckers) {

        // Mapping of ComponentType to Checker
        Map<ComponentType, ComponentStateChecker> checkerMap = Maps.newHashMap();
        // If two checkers share a type, the one iterated last wins.
        for (ComponentStateChecker checker : componentStateCheckers) {
            checkerMap.put(checker.getType(), checker);
        }

        // Mapping of Component Name to relevant sub-classed Checker
        Map<String, ComponentStateChecker> map = Maps.newConcurrentMap();
        // Neither component list is checked for null here; both must be non-null.
        for (Component component : applications.getServerComponents()) {
            ComponentStateChecker checker = checkerMap.get(component.getType());
            if (checker != null) {
                // The map is keyed by component name, and a concurrent map rejects null keys and
                // values. So a null name or a null result from cloneIfNecessary throws.
                map.put(component.getName(), checker.cloneIfNecessary(component.getExpectedNum()));
            } else {
                throw new RuntimeException("Cannot find ComponentStateChecker for type " + component.getType());
            }
        }
        // Client components go in after server ones, so a client sharing a server component's name
        // replaces its checker.
        for (Component component : applications.getClientComponents()) {
            ComponentStateChecker checker = checkerMap.get(component.getType());
            if (checker != null) {
                map.put(component.getName(), checker.cloneIfNecessary(component.getExpectedNum()));
            } else {
                throw new RuntimeException("Cannot find ComponentStateChecker for type " + component.getType());
            }
        }

        return map;
    }

    /**
     * Get the distribution protocol instance that this class wraps
     *
     * @return Distribution protocol instance
     */
    public DistributionProtocol getDistributionProtocol() {
        return distributionProtocol;
    }


}
