/*
 * Follower-side applications manager that does not drive application state itself but reacts to
 * it. It watches the state store for ApplicationsEvent records and turns each one into the
 * matching instance-manager event on the dispatcher. The watcher is registered in the constructor,
 * so events can arrive before serviceInit or serviceStart, and it is unregistered in serviceStop.
 * Leader-only operations do nothing beyond logging (handle, forward) or return null
 * (getServerAttempts).
 */
package aws157.instancecontroller.app.manager;

import aws157.instancecontroller.app.ApplicationsEvent;
import aws157.instancecontroller.app.ApplicationsFailedEvent;
import aws157.instancecontroller.app.ApplicationsTimeoutEvent;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.Applications;
import aws157.instancecontroller.common.record.ComponentInstanceAttempt;
import aws157.instancecontroller.distribution.DistributionManager;
import aws157.instancecontroller.event.Dispatcher;
import aws157.instancecontroller.instance.manager.InstanceManagerApplicationsFailedEvent;
import aws157.instancecontroller.instance.manager.InstanceManagerApplicationsReadyEvent;
import aws157.instancecontroller.instance.manager.InstanceManagerApplicationsTimeoutEvent;
import aws157.instancecontroller.service.AbstractService;
import aws157.instancecontroller.statestore.AbstractStateStoreWatcher;
import aws157.instancecontroller.statestore.StateStore;

import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FollowerApplicationsManager extends AbstractService implements ApplicationsManager {
    private static Logger log = LoggerFactory.getLogger(FollowerApplicationsManager.class);

    private final Dispatcher dispatcher;
    private final AppsEventWatcher appsEventWatcher;
    /**
     * Fetched once in the constructor and never reassigned, so getApplicationsName keeps reporting
     * the same name for the life of this object.
     */
    private final Applications applications;

    public FollowerApplicationsManager(Context context, DistributionManager distributionManager,
            Dispatcher dispatcher) throws Exception {
        super(FollowerApplicationsManager.class.getSimpleName());

        setContext(context);
        // Assigned before the watcher is registered below, because a delivered event goes straight
        // to dispatcher.getEventHandler().
        this.dispatcher = dispatcher;
        this.appsEventWatcher = new AppsEventWatcher(context);
        appsEventWatcher.register();

        this.applications = distributionManager.getEnabledApplications(context);
    }

    @Override
    public boolean isLeader() {
        // Always false: this manager never takes the leader role.
        return false;
    }

    @Override
    public String getApplicationsName() {
        return applications.getName();
    }

    @Override
    public Map<String, Map<String, ComponentInstanceAttempt>> getServerAttempts() {
        // server attempts are not available on followers
        return null;
    }

    /**
     * Watches state-store entries under the simple class name of ApplicationsEvent and forwards
     * each decoded event to the enclosing manager.
     */
    class AppsEventWatcher extends AbstractStateStoreWatcher {
        public AppsEventWatcher(Context context) {
            super(context, ApplicationsEvent.class.getSimpleName());
        }

        @Override
        public void handle(String key, byte[] value) {
            // A null or zero-length value cannot be decoded, so it is logged and dropped without
            // dispatching anything.
            if (value == null || value.length == 0) {
                log.warn("{} received empty {}", getId(), ApplicationsEvent.class.getSimpleName());
                return;
            }

            // The raw bytes are first parsed into the common.record ApplicationsEvent, then
            // converted to the app-level ApplicationsEvent of the same simple name.
            aws157.instancecontroller.common.record.ApplicationsEvent record =
                    aws157.instancecontroller.common.record.ApplicationsEvent.newInstance(value);
            ApplicationsEvent appsEvent =
                    aws157.instancecontroller.common.record.ApplicationsEvent.fromRecord(record);

            handle(appsEvent);
        }

        @Override
        protected void handlePostRegister(StateStore stateStore) throws Exception {
            ApplicationsEvent appsEvent = stateStore.getApplicationsEvent();
            if (appsEvent != null) {
                handle(appsEvent);
            }
        }

        private void handle(ApplicationsEvent appsEvent) {
            log.info("{} received {}: {}.", getId(), ApplicationsEvent.class.getSimpleName(),
                    appsEvent);
            FollowerApplicationsManager.this.handleAppsEvent(appsEvent);
        }
    }

    @Override
    protected void serviceInit(Context context) throws Exception {
        super.serviceInit(context);
    }

    @Override
    protected void serviceStart() throws Exception {
        super.serviceStart();
    }

    @Override
    protected void serviceStop() throws Exception {
        // The finally block still unregisters the watcher when the superclass stop throws, so no
        // further events reach the dispatcher.
        try {
            super.serviceStop();
        } finally {
            appsEventWatcher.unregister();
        }
    }

    /**
     * Synchronized so that events delivered concurrently are dispatched one at a time.
     */
    private synchronized void handleAppsEvent(ApplicationsEvent appsEvent) {
        switch (appsEvent.getType()) {
            case APPLICATIONS_READY:
                dispatcher.getEventHandler().handle(new InstanceManagerApplicationsReadyEvent());
                break;
            case APPLICATIONS_FAILED:
                // The casts rely on the event's type matching its subclass; a mismatch would throw
                // ClassCastException here.
                String failureReason = ((ApplicationsFailedEvent) appsEvent).getFailureReason();
                dispatcher.getEventHandler()
                        .handle(new InstanceManagerApplicationsFailedEvent(failureReason));
                break;
            case APPLICATIONS_TIMEOUT:
                Duration startWaitPeriod =
                        ((ApplicationsTimeoutEvent) appsEvent).getStartWaitPeriod();
                dispatcher.getEventHandler()
                        .handle(new InstanceManagerApplicationsTimeoutEvent(startWaitPeriod));
                break;
            // Any other event type is only logged; nothing is dispatched.
            default:
                log.warn(
                        "FollowerApplicationsManager received unexpected {}: {}",
                        aws157.instancecontroller.app.ApplicationsEvent.class.getSimpleName(),
                        appsEvent);
                break;
        }
    }

    @Override
    public void handle(ApplicationsManagerEvent event) {
        log.info("Skip {} {} on {}.", ApplicationsManagerEvent.class.getSimpleName(),
                event.getType(), FollowerApplicationsManager.class.getSimpleName());
    }

    @Override
    public void forward(ApplicationsEvent event) {
        log.warn("I am not a leader and should not handle application event {}", event.getType());
    }
}
