package aws157.instancecontroller.distribution;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.Application;
import aws157.instancecontroller.common.record.Applications;

import java.util.Collection;

/**
 * Holds the application metadata.
 */
public interface ApplicationRegistry {

    /**
     * Enables the given application.
     *
     * @param appName the application name
     * @exception RuntimeException if application is not found
     */
    void enableApplication(String appName);

    /**
     * Returns the applications collected from enabled applications.
     *
     * @return the applications collected from all enabled applications
     */
    Applications getEnabledApplications();

    /**
     * Returns all enabled application names.
     *
     * @return  the names of enabled applications
     */
    Collection<String> getEnabledApplicationNames();

    /**
     * Returns the given application
     *
     * @param appName the application name
     * @return  the application instance
     * @exception RuntimeException if application is not found
     */
    Application getApplication(String appName);

    /**
     * Rebuilds the registered and enabled applications from the given topology. In the default
     * registry, a null topology is ignored, and so is a topology whose version is not newer than
     * the last one applied.
     */
    void inferApplicationComponentsFromTopology(InstanceControllerProtos.Topology topology);
}
