package aws157.instancecontroller.event;

import java.util.concurrent.BlockingQueue;

/**
 * AuditorAwareAsyncDispatcher adds an extra step of auditing before
 * dispatching the event.
 */
public class AuditorAwareAsyncDispatcher extends AsyncDispatcher {
    /**
     * Every event passes through this auditor before it reaches any handler.
     */
    private final EventAuditor eventAuditor;

    /**
     * Creates a new <code>AuditorAwareAsyncDispatcher</code> object.
     * @param eventAuditor The EventAuditor.
     */
    public AuditorAwareAsyncDispatcher(EventAuditor eventAuditor) {
        // The queue is whatever AsyncDispatcher's no-argument constructor sets up.
        this.eventAuditor = eventAuditor;
    }

    /**
     * Creates a new <code>AuditorAwareAsyncDispatcher</code> object.
     * @param eventQueue The queue containing the event.
     * @param eventAuditor The EventAuditor.
     */
    public AuditorAwareAsyncDispatcher(
            BlockingQueue<Event> eventQueue,
            EventAuditor eventAuditor) {
        super(eventQueue);
        this.eventAuditor = eventAuditor;
    }

    @Override
    protected void dispatch(Event event) {
        // Auditing runs first, on the dispatching thread. If audit throws, the event is not
        // dispatched.
        eventAuditor.audit(event);
        super.dispatch(event);
    }
}
