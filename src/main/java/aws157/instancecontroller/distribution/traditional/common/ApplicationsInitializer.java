package aws157.instancecontroller.distribution.traditional.common;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.ApplicationsAllocation;

import java.io.IOException;

/**
 * Applications initializer interface.
 */
public interface ApplicationsInitializer {

    /**
     * Set the applications up based on {@link ApplicationsAllocation}.
     *
     * @param context       The execution context.
     * @param allocation    The allocation of all the applications.
     * @param configuration The instance group configuration.
     * @throws IOException if fails to set the applications up.
     */
    void setup(Context context,
               ApplicationsAllocation allocation,
               InstanceControllerProtos.InstanceGroupConfiguration configuration) throws IOException;

    /**
     * Update the applications allocations with {@link ApplicationsAllocation}.
     *
     * @param context       The execution context.
     * @param allocation    The allocation of all the applications.
     * @param configuration The instance group configuration.
     * @throws IOException if fails to update the allocations.
     */
    void update(Context context,
                ApplicationsAllocation allocation,
                InstanceControllerProtos.InstanceGroupConfiguration configuration) throws IOException;
}
