package aws157.instancecontroller.distribution.traditional.common;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.ApplicationsAllocation;

import java.io.IOException;

/**
 * Component execution interface. Each component in the applications is supposed to implement this.
 */
public interface ComponentExecutor {

    /**
     * @return The name of the component.
     */
    String getName();

    /**
     * Returns the name of the application this component belongs to. In AbstractComponentExecutor
     * it is set once in the constructor and never changes. Of the lifecycle methods below, reinit
     * declares only IOException while the others declare Exception, so callers of reinit need no
     * generic catch.
     */
    String getAppName();

    /**
     * Initialize the component with the given allocation.
     *
     * @param context    context
     * @param allocation allocation
     * @throws Exception exception
     */
    void init(Context context, ApplicationsAllocation allocation)
        throws Exception;

    /**
     * prepare the component so it is ready to start.
     *
     * @param context context
     * @throws Exception exception
     */
    void prepare(Context context)
        throws Exception;

    /**
     * start the component. Ideally this should be called after prepare.
     *
     * @param context context
     * @throws Exception exception
     */
    void start(Context context)
        throws Exception;

    /**
     * stop the component.
     *
     * @param context context
     * @throws Exception exception
     */
    void stop(Context context)
        throws Exception;

    /**
     * restart the component.
     *
     * @param context context
     * @throws Exception exception
     */
    void restart(Context context)
        throws Exception;

    /**
     * reconfigure the component.
     *
     * @param context context
     * @throws Exception exception
     */
    void reconfigure(Context context)
        throws Exception;

    /**
     * Reinitialize the component with the given {@link aws157.instancecontroller.common.record.ApplicationsAllocation}.
     *
     * @param context context
     * @param allocation allocation
     * @throws IOException io exception
     */
    void reinit(Context context, ApplicationsAllocation allocation) throws IOException;
}
