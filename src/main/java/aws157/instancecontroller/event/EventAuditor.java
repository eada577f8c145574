package aws157.instancecontroller.event;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.instance.manager.InstanceManager;

/**
 * An auditor that can be enabled on dispatched.
 */
public interface EventAuditor {

    /**
     * Initialize the Auditor.
     * @param context The context of the current component.
     * @param instanceStatusMonitor The instance status query interface.
     * @throws Exception Throws an exception.
     */
    void init(Context context, InstanceManager instanceStatusMonitor) throws Exception;

    /**
     * Start the auditor.
     * @throws Exception Throws an exception.
     */
    void startAuditor() throws Exception;

    /**
     * Stop the auditor execution.
     * @throws Exception Throws an exception.
     */
    void stopAuditor() throws Exception;

    /**
     * Audit an event.
     * @param event The event to be audited.
     */
    void audit(Event event);
}
