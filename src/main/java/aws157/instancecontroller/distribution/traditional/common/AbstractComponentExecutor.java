/*
 * Holds the identity shared by component executors, which is the application name, component name
 * and coordination protocol, all fixed at construction. Concrete subclasses supply the lifecycle
 * methods that ComponentExecutor declares.
 */
package aws157.instancecontroller.distribution.traditional.common;

import aws157.instancecontroller.distribution.api.CoordinationProtocol;

public abstract class AbstractComponentExecutor implements ComponentExecutor {

    private final String name;
    private final String appName;
    private final CoordinationProtocol coordinationProtocol;

    /**
     * Takes appName before name, the reverse of the field order, so swapped arguments silently
     * swap what the two getters return.
     */
    public AbstractComponentExecutor(String appName, String name,
                                     CoordinationProtocol coordinationProtocol) {
        this.appName = appName;
        this.name = name;
        this.coordinationProtocol = coordinationProtocol;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public String getName() {
        return name;
    }

    public CoordinationProtocol getCoordinationProtocol() {
        return coordinationProtocol;
    }

}
