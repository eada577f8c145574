/*
 * Keeps one set of applications moving through a lifecycle state machine driven by events. An
 * allocation produces a versioned configuration that is sent to the applications manager.
 * Per-component-instance attempt reports are recorded in serverAttempts, and state checkers use
 * counts of configured instances to decide whether each component, and so the whole set, is
 * running. handle is the single entry point: under the write lock it runs the transition
 * registered for the current state and event type, and calls the state watcher when the state or
 * any recorded attempt changed. Most component transitions ignore events whose version differs
 * from the current configuration's, and outcomes are announced by handing new events to the
 * dispatcher.
 */
package aws157.instancecontroller.app;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.app.component.ComponentStateChecker;
import aws157.instancecontroller.app.manager.ApplicationsManagerAppsConfiguredEvent;
import aws157.instancecontroller.app.manager.ApplicationsManagerAppsFailedEvent;
import aws157.instancecontroller.app.manager.ApplicationsManagerAppsRunningEvent;
import aws157.instancecontroller.app.manager.ApplicationsManagerAppsTimedoutEvent;
import aws157.instancecontroller.app.manager.ApplicationsManagerConfigureAppsEvent;
import aws157.instancecontroller.app.manager.ApplicationsManagerReconfigureAppsEvent;
import aws157.instancecontroller.common.record.Applications;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.ApplicationsEventType;
import aws157.instancecontroller.common.record.ApplicationsState;
import aws157.instancecontroller.common.record.Component;
import aws157.instancecontroller.common.record.ComponentInstance;
import aws157.instancecontroller.common.record.ComponentInstanceAttempt;
import aws157.instancecontroller.common.record.ComponentInstanceAttemptId;
import aws157.instancecontroller.common.record.ComponentState;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceAllocation;
import aws157.instancecontroller.distribution.api.DistributionProtocol;
import aws157.instancecontroller.event.Dispatcher;
import aws157.instancecontroller.event.EventHandler;
import aws157.instancecontroller.instance.manager.InstanceManagerApplicationsFailedEvent;
import aws157.instancecontroller.instance.manager.InstanceManagerApplicationsReadyEvent;
import aws157.instancecontroller.instance.manager.InstanceManagerApplicationsTimeoutEvent;
import aws157.instancecontroller.state.InvalidStateTransitionException;
import aws157.instancecontroller.state.MultipleArcTransition;
import aws157.instancecontroller.state.SingleArcTransition;
import aws157.instancecontroller.state.StateMachine;
import aws157.instancecontroller.state.StateMachineFactory;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Applications. Contains applications configuration for which ApplicationsManagerImpl tries to keep all components up and running in an instance
 *
 * Usage, when recording component attempts:
 *
 * serverAttempts:          Map<COMPONENT_NAME, Map<COMPONENT_ID, ComponentInstanceAttempt>>
 *                          This map records which components are allocated, and most up to date attempt states per each component instance:
 *                          1. Start with most up to date component attempts from the Attempt Record
 *                          2. Update component attempts as new attempt events from clients come in
 *
 * ComponentInstanceAttemptId.toID() is used in different places as the identifier of a particular component instance attempt. This identifier should be unique until a new instance has been allocated.
 *
 * @see {@link ApplicationsImpl#updateServerInstanceAttemptState}
 */
public class ApplicationsImpl extends BaseApplications implements EventHandler<ApplicationsEvent> {
    private static final Logger log = LoggerFactory.getLogger(ApplicationsImpl.class);

    /**
     * Transitions send their outcomes through this dispatcher's event handler: configure and
     * reconfigure requests and status events for the applications manager, readiness, timeout and
     * failure events for the instance manager, and component events rebuilt during a state sync.
     */
    private final Dispatcher dispatcher;
    /**
     * Only the write side of a freshly created lock is kept; handle holds it for a whole
     * transition, so transitions run through handle do not interleave with one another.
     */
    private final ReentrantReadWriteLock.WriteLock writeLock;
    // instance candidates for generate applications allocation, does not represent actual allocation
    private List<Instance> candidates;
    /**
     * Latest configuration built by newApplicationsConfiguration; its version is the value that
     * component events must match to be recorded. It stays null until the first allocation unless
     * a configuration is passed to the constructor.
     */
    private ApplicationsConfiguration applicationsConfiguration;
    private final StateMachine<ApplicationsState, ApplicationsEventType, ApplicationsEvent> stateMachine;
    /**
     * Keyed first by component name, then by ComponentInstanceAttemptId.toID(). Both levels are
     * concurrent maps, so iterating them while handle writes does not throw
     * ConcurrentModificationException.
     */
    private final Map<String, Map<String, ComponentInstanceAttempt>> serverAttempts;
    /**
     * Copy of the state machine's current state, rewritten after each transition that returns
     * normally; ComponentFailedTransition returns it to stay in whichever state it was called
     * from.
     */
    private ApplicationsState state;
    private final ApplicationsStateWatcher stateWatcher;
    private final SequenceIdGenerator sequenceIdGenerator;
    /**
     * Raised during a transition whenever an attempt entry is added or changed, or when the state
     * changes; handle clears it before each transition and reads it afterwards to decide whether
     * the state watcher must persist attempts.
     */
    private final AtomicBoolean shouldPersistAttempts;

    /**
     * @param applications       applications object contains applications configurations
     * @param state              most current applications state
     */
    public ApplicationsImpl(
        Applications applications,
        ApplicationsState state,
        DistributionProtocol distributionProtocol,
        ApplicationsConfigUpdater configUpdater,
        ApplicationsStateWatcher stateWatcher,
        SequenceIdGenerator sequenceIdGenerator,
        Collection<ComponentStateChecker> stateCheckers,
        Dispatcher dispatcher) {
        // Delegates with no candidates, no prior configuration and no recovered attempts, so the
        // object starts with an empty attempt map and a null configuration.
        this(applications, state, null, distributionProtocol, configUpdater, stateWatcher, sequenceIdGenerator, stateCheckers, dispatcher, null, null);
    }

    /**
     * @param applications       applications object contains applications configurations
     * @param state              most current applications state
     * @param candidates         list of candidate instances for applications allocation
     * @param applicationsConfiguration existing ApplicationsConfiguration, can be null
     * @param componentInstanceAttempts existing ComponentInstanceAttempts, can be null
     */
    public ApplicationsImpl(
            Applications applications,
            ApplicationsState state,
            List<Instance> candidates,
            DistributionProtocol distributionProtocol,
            ApplicationsConfigUpdater configUpdater,
            ApplicationsStateWatcher stateWatcher,
            SequenceIdGenerator sequenceIdGenerator,
            Collection<ComponentStateChecker> stateCheckers,
            Dispatcher dispatcher,
            ApplicationsConfiguration applicationsConfiguration,
            List<ComponentInstanceAttempt> componentInstanceAttempts) {
        super(applications, distributionProtocol, configUpdater, stateCheckers);
        this.state = state;
        this.candidates = candidates; // instance candidates for generate applications allocation
        this.stateWatcher = stateWatcher;
        this.sequenceIdGenerator = sequenceIdGenerator;
        this.dispatcher = dispatcher;
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        this.writeLock = lock.writeLock();
        this.applicationsConfiguration = applicationsConfiguration;
        // The shared static factory builds a machine that starts at the state passed in rather
        // than at NEW, so a recovered object resumes mid-lifecycle.
        this.stateMachine = stateMachineFactory.make(this, this.state);
        this.shouldPersistAttempts = new AtomicBoolean(false);
        // serverAttempts has to exist before populateServerAttempts runs below, since it writes
        // straight into this map.
        this.serverAttempts = Maps.newConcurrentMap();

        // populate serverAttempts
        if (componentInstanceAttempts != null && !componentInstanceAttempts.isEmpty()) {
            // Recovered attempts go through the same update path as live reports. The persist flag
            // this raises is cleared at the start of the next handle call, so recovery by itself
            // does not trigger a persist.
            populateServerAttempts(componentInstanceAttempts);
        }
    }

    /**
     * Populate serverAttempts based on given componentInstanceAttempts.
     *
     * Used by the constructor when recovering from existing attempts.
     */
    public void populateServerAttempts(List<ComponentInstanceAttempt> componentInstanceAttempts) {
        // Attempts are applied in list order; for two entries with the same toID(), the later one
        // replaces the earlier whenever its state, version or timestamp differ.
        for (ComponentInstanceAttempt attempt : componentInstanceAttempts) {
            updateServerInstanceAttemptState(attempt.getState(), attempt.getComponentInstanceAttemptId(), attempt.getVersion(), attempt.getTimestamp());
        }
    }

    /**
     * Returns the list reference from the latest allocation or reallocation event, or the
     * constructor's list; with the short constructor it is null until an allocation arrives.
     */
    public List<Instance> getCandidates() {
        return candidates;
    }

    public ApplicationsConfiguration getApplicationsConfiguration() {
        return this.applicationsConfiguration;
    }

    public Map<String, Map<String, ComponentInstanceAttempt>> getServerAttempts() {
        // The outer map is a read-only view of the live map, so later updates show through it; the
        // inner per-component maps are handed out as they are and are not wrapped.
        return Collections.unmodifiableMap(serverAttempts);
    }

    public ApplicationsState getState() {
        return state;
    }

    /**
     * Lifecycle: NEW goes to CONFIGURING on allocation; CONFIGURING goes to STARTING once all
     * server components count as running, or to FAILED; STARTING goes to RUNNING, UNHEALTHY or
     * FAILED on ready, timeout or failure events; RUNNING and UNHEALTHY go to RECONFIGURING on
     * reallocation; RECONFIGURING goes back to STARTING or to UNHEALTHY. Pairs not listed here
     * have no transition, and handle logs them as invalid.
     */
    private static StateMachineFactory<ApplicationsImpl, ApplicationsState, ApplicationsEventType, ApplicationsEvent> stateMachineFactory =
            new StateMachineFactory<ApplicationsImpl, ApplicationsState, ApplicationsEventType, ApplicationsEvent>(ApplicationsState.NEW)
                    .addTransition(ApplicationsState.NEW, ApplicationsState.CONFIGURING,
                            ApplicationsEventType.APPLICATIONS_ALLOCATED,
                            new ApplicationsAllocatedTransition())
                    .addTransition(ApplicationsState.CONFIGURING,
                            EnumSet.of(ApplicationsState.CONFIGURING, ApplicationsState.STARTING),
                            ApplicationsEventType.COMPONENT_CONFIGURED,
                            new ComponentConfiguredTransition())
                    .addTransition(ApplicationsState.CONFIGURING,
                            EnumSet.of(ApplicationsState.CONFIGURING, ApplicationsState.FAILED),
                            ApplicationsEventType.COMPONENT_FAILED,
                            new ComponentFailedTransition())
                    .addTransition(ApplicationsState.CONFIGURING, ApplicationsState.CONFIGURING,
                            ApplicationsEventType.APPLICATIONS_ALLOCATED,
                            new ApplicationsStayInStateTransition())
                    .addTransition(ApplicationsState.CONFIGURING, ApplicationsState.CONFIGURING,
                            ApplicationsEventType.APPLICATIONS_REALLOCATED,
                            new ApplicationsStayInStateTransition())
                    .addTransition(ApplicationsState.CONFIGURING, ApplicationsState.CONFIGURING,
                            ApplicationsEventType.SYNC_STATE,
                            new ApplicationsSyncStateTransition())

                    .addTransition(ApplicationsState.STARTING, ApplicationsState.STARTING,
                            ApplicationsEventType.COMPONENT_CONFIGURED,
                            new ComponentConfiguredInStartingOrRunningTransition())
                    .addTransition(ApplicationsState.STARTING, ApplicationsState.STARTING,
                            ApplicationsEventType.COMPONENT_RECONFIGURED,
                            new ComponentReconfiguredTransition())
                    .addTransition(ApplicationsState.STARTING,
                            EnumSet.of(ApplicationsState.STARTING, ApplicationsState.FAILED),
                            ApplicationsEventType.COMPONENT_FAILED,
                            new ComponentFailedTransition())
                    .addTransition(ApplicationsState.STARTING, ApplicationsState.RUNNING,
                            ApplicationsEventType.APPLICATIONS_READY,
                            new ApplicationsReadyTransition())
                    .addTransition(ApplicationsState.STARTING, ApplicationsState.UNHEALTHY,
                            ApplicationsEventType.APPLICATIONS_TIMEOUT,
                            new ApplicationsTimeoutTransition())
                    .addTransition(ApplicationsState.STARTING, ApplicationsState.FAILED,
                            ApplicationsEventType.APPLICATIONS_FAILED,
                            new ApplicationsFailedTransition())
                    .addTransition(ApplicationsState.STARTING, ApplicationsState.STARTING,
                            ApplicationsEventType.APPLICATIONS_REALLOCATED,
                            new ApplicationsStayInStateTransition())
                    .addTransition(ApplicationsState.STARTING, ApplicationsState.STARTING,
                            ApplicationsEventType.SYNC_STATE,
                            new ApplicationsSyncStateTransition())

                    .addTransition(ApplicationsState.RUNNING, ApplicationsState.RUNNING,
                            ApplicationsEventType.COMPONENT_CONFIGURED,
                            new ComponentConfiguredInStartingOrRunningTransition())
                    .addTransition(ApplicationsState.RUNNING, ApplicationsState.RUNNING,
                            ApplicationsEventType.COMPONENT_RECONFIGURED,
                            new ComponentReconfiguredTransition())
                    .addTransition(ApplicationsState.RUNNING,
                            EnumSet.of(ApplicationsState.RUNNING, ApplicationsState.UNHEALTHY),
                            ApplicationsEventType.COMPONENT_FAILED,
                            new ComponentFailedInRunningTransition())
                    .addTransition(ApplicationsState.RUNNING, ApplicationsState.RECONFIGURING,
                            ApplicationsEventType.APPLICATIONS_REALLOCATED,
                            new ApplicationsReallocatedTransition())
                    .addTransition(ApplicationsState.RUNNING, ApplicationsState.RUNNING,
                            ApplicationsEventType.SYNC_STATE,
                            new ApplicationsSyncStateTransition())

                    .addTransition(ApplicationsState.UNHEALTHY, ApplicationsState.UNHEALTHY,
                            ApplicationsEventType.COMPONENT_CONFIGURED,
                            new ComponentConfiguredInUnhealthyTransition())
                    .addTransition(ApplicationsState.UNHEALTHY, ApplicationsState.UNHEALTHY,
                            ApplicationsEventType.COMPONENT_RECONFIGURED,
                            new ComponentReconfiguredInUnhealtyTransition())
                    .addTransition(ApplicationsState.UNHEALTHY, ApplicationsState.UNHEALTHY,
                            ApplicationsEventType.COMPONENT_FAILED,
                            new ComponentFailedInUnhealthyTransition())
                    .addTransition(ApplicationsState.UNHEALTHY, ApplicationsState.RECONFIGURING,
                            ApplicationsEventType.APPLICATIONS_REALLOCATED,
                            new ApplicationsReallocatedTransition())
                    .addTransition(ApplicationsState.UNHEALTHY, ApplicationsState.UNHEALTHY,
                            ApplicationsEventType.SYNC_STATE,
                            new ApplicationsSyncStateTransition())

                    .addTransition(ApplicationsState.FAILED, ApplicationsState.FAILED,
                            ApplicationsEventType.COMPONENT_CONFIGURED,
                            new ComponentConfiguredInFailedTransition())
                    .addTransition(ApplicationsState.FAILED, ApplicationsState.FAILED,
                            ApplicationsEventType.COMPONENT_RECONFIGURED,
                            new ComponentReconfiguredTransition())
                    .addTransition(ApplicationsState.FAILED, ApplicationsState.FAILED,
                            ApplicationsEventType.COMPONENT_FAILED,
                            new ComponentFailedInFailedTransition())
                    .addTransition(ApplicationsState.FAILED, ApplicationsState.FAILED,
                            ApplicationsEventType.APPLICATIONS_REALLOCATED,
                            new ApplicationsStayInStateTransition())
                    .addTransition(ApplicationsState.FAILED, ApplicationsState.FAILED,
                            ApplicationsEventType.SYNC_STATE,
                            new ApplicationsSyncStateTransition())

                    .addTransition(ApplicationsState.RECONFIGURING,
                            EnumSet.of(ApplicationsState.RECONFIGURING, ApplicationsState.STARTING),
                            ApplicationsEventType.COMPONENT_CONFIGURED,
                            new ComponentConfiguredInReconfigurationTransition())
                    .addTransition(ApplicationsState.RECONFIGURING,
                            EnumSet.of(ApplicationsState.RECONFIGURING, ApplicationsState.STARTING),
                            ApplicationsEventType.COMPONENT_RECONFIGURED,
                            new ComponentReconfiguredInReconfigurationTransition())
                    .addTransition(ApplicationsState.RECONFIGURING,
                            EnumSet.of(ApplicationsState.RECONFIGURING, ApplicationsState.UNHEALTHY),
                            ApplicationsEventType.COMPONENT_FAILED,
                            new ComponentFailedInReconfigurationTransition())
                    .addTransition(ApplicationsState.RECONFIGURING, ApplicationsState.RECONFIGURING,
                            ApplicationsEventType.APPLICATIONS_REALLOCATED,
                            new ApplicationsStayInStateTransition())
                    .addTransition(ApplicationsState.RECONFIGURING, ApplicationsState.RECONFIGURING,
                            ApplicationsEventType.SYNC_STATE,
                            new ApplicationsSyncStateTransition())
            ;

    /**
     * Reconciles against a reported list of server attempts. Each attempt whose state is unknown
     * locally or differs from the recorded one becomes a component event that is handed to the
     * dispatcher, so the regular component transitions, with their version checks, apply it rather
     * than this code. Matching attempts produce nothing, and a null list does nothing.
     */
    static class ApplicationsSyncStateTransition implements SingleArcTransition<ApplicationsImpl, ApplicationsEvent> {
        @Override
        public void transition(ApplicationsImpl applications, ApplicationsEvent applicationsEvent) {
            ApplicationsSyncStateEvent event = (ApplicationsSyncStateEvent) applicationsEvent;
            List<ComponentInstanceAttempt> serverAttempts = event.getServerComponentAttempts();
            if (serverAttempts != null) {
                String applicationsName = applications.getName();
                for (ComponentInstanceAttempt attempt: serverAttempts) {
                    ComponentState knownState = applications.getServerInstanceAttemptState(attempt.getComponentInstanceAttemptId());
                    // A null known state covers both an unknown component and an unknown attempt
                    // id; only the state is compared here, not the version or the timestamp.
                    if (knownState == null || knownState != attempt.getState()) {
                        ApplicationsComponentEvent componentEvent = ApplicationsComponentEvent.fromComponentAttempt(applicationsName, attempt);
                        applications.dispatcher.getEventHandler().handle(componentEvent);
                    }
                }
            }
        }
    }

    /**
     * Registered where an event must be accepted without effect, such as a second allocation while
     * CONFIGURING or a reallocation while STARTING or FAILED, so handle does not log it as an
     * invalid transition.
     */
    static class ApplicationsStayInStateTransition implements SingleArcTransition<ApplicationsImpl, ApplicationsEvent> {
        @Override
        public void transition(ApplicationsImpl applications, ApplicationsEvent applicationsEvent) {
            // NO OP
        }
    }

    /**
     * Runs on NEW to CONFIGURING. It corrects instance ids in the allocation against the
     * candidates, builds a configuration with a new version that also becomes the current one,
     * records the candidates, and asks the applications manager to configure apps on those
     * instances.
     */
    static class ApplicationsAllocatedTransition implements SingleArcTransition<ApplicationsImpl, ApplicationsEvent> {
        @Override
        public void transition(ApplicationsImpl applications, ApplicationsEvent applicationsEvent) {
            ApplicationsAllocatedEvent event = (ApplicationsAllocatedEvent) applicationsEvent;

            // If an allocated instance is missing from the candidates,
            // safeGuardInstanceIdsInAllocation throws before the configuration or the candidates
            // are replaced; handle logs the error and keeps its state field.
            ApplicationsConfiguration applicationsConfiguration = applications.newApplicationsConfiguration(
                    event.getClusterConfiguration(), safeGuardInstanceIdsInAllocation(event.getInstances(), event.getAllocation()),
                    event.getTopology());
            applications.candidates = event.getInstances();
            log.info("Applications allocated and generated new ApplicationsConfiguration with version {} for candidates: {}", applicationsConfiguration.getVersion(),
                    Joiner.on(",").join(applications.getCandidates()));

            // The configuration, and so its version, is set before this dispatch, so component
            // reports for that version pass the version checks when they arrive.
            applications.dispatcher.getEventHandler().handle(
                    new ApplicationsManagerConfigureAppsEvent(event.getInstances(), applicationsConfiguration));
        }
    }

    /**
     * Sets the id of each allocated instance to the id of the candidate with the same instanceId.
     * Throws if an allocated instance is not among the candidates.
     */
    static ApplicationsAllocation safeGuardInstanceIdsInAllocation(List<Instance> candidates, ApplicationsAllocation applicationsAllocation) {
        // Maps each candidate's instanceId to its id; if an instanceId repeats among the
        // candidates, the last one's id wins. Example: candidates i-a with id 4 and i-b with id 7,
        // and an allocation naming i-b, give that allocated instance id 7.
        Map<String, Integer> instanceIdMap = Maps.newHashMap();
        for (Instance instance : candidates) {
            instanceIdMap.put(instance.getInstanceId(), instance.getId());
        }

        // The allocation is changed in place through setId and the same object is returned. An
        // instanceId that is not among the candidates aborts with a RuntimeException, and
        // allocations handled before it keep their updated ids.
        for (InstanceAllocation instanceAllocation : applicationsAllocation.getServerAllocations()) {
            Instance instance = instanceAllocation.getInstance();
            Integer id = instanceIdMap.get(instance.getInstanceId());
            if (id == null) {
                throw new RuntimeException("Could not find Id for instance " + instance.getInstanceId());
            } else {
                log.debug("Set the id to {} for instance {}", id, instance.getInstanceId());
                instanceAllocation.getInstance().setId(id);
            }
        }

        return applicationsAllocation;
    }

    /**
     * Used from RUNNING and UNHEALTHY to reach RECONFIGURING. It follows the allocated
     * transition's steps but requests a reconfigure, then clears all recorded attempts so
     * readiness is judged only from reports for the new version.
     */
    static class ApplicationsReallocatedTransition implements SingleArcTransition<ApplicationsImpl, ApplicationsEvent> {
        @Override
        public void transition(ApplicationsImpl applications, ApplicationsEvent applicationsEvent) {
            ApplicationsReallocatedEvent event = (ApplicationsReallocatedEvent) applicationsEvent;

            ApplicationsConfiguration applicationsConfiguration = applications.newApplicationsConfiguration(
                    event.getClusterConfiguration(), safeGuardInstanceIdsInAllocation(event.getInstances(), event.getAllocation()),
                    event.getTopology());
            applications.candidates = event.getInstances();
            log.info("Applications reallocated and generated new ApplicationsConfiguration with version {} for candidates: {}",
                     applicationsConfiguration.getVersion(), Joiner.on(",").join(applications.getCandidates()));

            applications.dispatcher.getEventHandler().handle(
                    new ApplicationsManagerReconfigureAppsEvent(event.getInstances(), applicationsConfiguration));

            // drop all attempts known from the previous allocation
            applications.clearServerAttempts();
        }
    }

    /**
     * In UNHEALTHY, configured, reconfigured and failed reports are recorded without the version
     * check the other states apply, and the state stays UNHEALTHY; leaving it happens only through
     * reallocation.
     */
    static class ComponentConfiguredInUnhealthyTransition implements SingleArcTransition<ApplicationsImpl, ApplicationsEvent> {
        @Override
        public void transition(ApplicationsImpl applications, ApplicationsEvent applicationsEvent) {
            ApplicationsComponentConfiguredEvent event = (ApplicationsComponentConfiguredEvent) applicationsEvent;
            applications.updateServerInstanceAttemptState(ComponentState.CONFIGURED, event.getComponentInstanceAttemptId(),
                    event.getVersion(), event.getTimestamp());
        }
    }

    /**
     * Like the configured case in UNHEALTHY, it records RECONFIGURED with no version check and no
     * readiness check.
     */
    static class ComponentReconfiguredInUnhealtyTransition implements SingleArcTransition<ApplicationsImpl, ApplicationsEvent> {
        @Override
        public void transition(ApplicationsImpl applications, ApplicationsEvent applicationsEvent) {
            ApplicationsComponentReconfiguredEvent event = (ApplicationsComponentReconfiguredEvent) applicationsEvent;
            applications.updateServerInstanceAttemptState(ComponentState.RECONFIGURED, event.getComponentInstanceAttemptId(),
                    event.getVersion(), event.getTimestamp());
        }
    }

    /**
     * Records the failure with no version check; UNHEALTHY is kept however many instances have
     * failed.
     */
    static class ComponentFailedInUnhealthyTransition implements SingleArcTransition<ApplicationsImpl, ApplicationsEvent> {
        @Override
        public void transition(ApplicationsImpl applications, ApplicationsEvent applicationsEvent) {
            ApplicationsComponentFailedEvent event = (ApplicationsComponentFailedEvent) applicationsEvent;
            applications.updateServerInstanceAttemptState(ComponentState.FAILED, event.getComponentInstanceAttemptId(),
                    event.getVersion(), event.getTimestamp());
        }
    }

    /**
     * Handles CONFIGURED reports while CONFIGURING. A current-version report is recorded, then the
     * whole set is checked; once every server component passes its checker, the applications
     * manager is told and STARTING is returned. Example: components A and B, each with a checker
     * that needs one configured instance: A's report keeps CONFIGURING, then B's report finds both
     * running and returns STARTING.
     */
    static class ComponentConfiguredTransition implements MultipleArcTransition<ApplicationsImpl, ApplicationsEvent, ApplicationsState> {
        @Override
        public ApplicationsState transition(ApplicationsImpl applications, ApplicationsEvent applicationsEvent) {
            ApplicationsComponentConfiguredEvent event = (ApplicationsComponentConfiguredEvent) applicationsEvent;
            if (event.getVersion() == applications.getApplicationsConfiguration().getVersion()) {
                applications.updateServerInstanceAttemptState(ComponentState.CONFIGURED, event.getComponentInstanceAttemptId(),
                        event.getVersion(), event.getTimestamp());
                // The check reads every recorded attempt, so it has to come after the update above
                // to count this report.
                if (applications.areAllServerComponentsRunning()) {
                    applications.dispatcher.getEventHandler().handle(new ApplicationsManagerAppsConfiguredEvent());
                    return ApplicationsState.STARTING;
                }
            } else {
                log.debug("Skip event {}, current version {}", event, applications.getApplicationsConfiguration().getVersion());
            }

            return ApplicationsState.CONFIGURING;
        }
    }

    /**
     * Records current-version RECONFIGURED reports without any readiness check; used in STARTING,
     * RUNNING and FAILED, where the state stays as it is.
     */
    static class ComponentReconfiguredTransition implements SingleArcTransition<ApplicationsImpl, ApplicationsEvent> {
        @Override
        public void transition(ApplicationsImpl applications, ApplicationsEvent applicationsEvent) {
            ApplicationsComponentReconfiguredEvent event = (ApplicationsComponentReconfiguredEvent) applicationsEvent;
            if (event.getVersion() == applications.getApplicationsConfiguration().getVersion()) {
                applications.updateServerInstanceAttemptState(ComponentState.RECONFIGURED, event.getComponentInstanceAttemptId(),
                        event.getVersion(), event.getTimestamp());
            } else {
                log.debug("Skip event {}, current version {}", event, applications.getApplicationsConfiguration().getVersion());
            }
        }
    }

    /**
     * Like ComponentConfiguredTransition, but while RECONFIGURING. Because reallocation cleared
     * serverAttempts, only reports made after it count toward the all-running check that leads to
     * STARTING.
     */
    static class ComponentConfiguredInReconfigurationTransition implements MultipleArcTransition<ApplicationsImpl, ApplicationsEvent, ApplicationsState> {
        @Override
        public ApplicationsState transition(ApplicationsImpl applications, ApplicationsEvent applicationsEvent) {
            ApplicationsComponentConfiguredEvent event = (ApplicationsComponentConfiguredEvent) applicationsEvent;
            if (event.getVersion() == applications.getApplicationsConfiguration().getVersion()) {
                applications.updateServerInstanceAttemptState(ComponentState.CONFIGURED, event.getComponentInstanceAttemptId(),
                        event.getVersion(), event.getTimestamp());
                if (applications.areAllServerComponentsRunning()) {
                    applications.dispatcher.getEventHandler().handle(new ApplicationsManagerAppsConfiguredEvent());
                    return ApplicationsState.STARTING;
                }
            } else {
                log.debug("Skip event {}, current version {}", event, applications.getApplicationsConfiguration().getVersion());
            }

            return ApplicationsState.RECONFIGURING;
        }
    }

    /**
     * RECONFIGURED attempts count as running instances too, so the same all-running check follows
     * the update here.
     */
    static class ComponentReconfiguredInReconfigurationTransition implements  MultipleArcTransition<ApplicationsImpl, ApplicationsEvent, ApplicationsState> {
        @Override
        public ApplicationsState transition(ApplicationsImpl applications, ApplicationsEvent applicationsEvent) {
            ApplicationsComponentReconfiguredEvent event = (ApplicationsComponentReconfiguredEvent) applicationsEvent;
            if (event.getVersion() == applications.getApplicationsConfiguration().getVersion()) {
                applications.updateServerInstanceAttemptState(ComponentState.RECONFIGURED, event.getComponentInstanceAttemptId(),
                        event.getVersion(), event.getTimestamp());
                if (applications.areAllServerComponentsRunning()) {
                    applications.dispatcher.getEventHandler().handle(new ApplicationsManagerAppsConfiguredEvent());
                    return ApplicationsState.STARTING;
                }
            } else {
                log.debug("Skip event {}, current version {}", event, applications.getApplicationsConfiguration().getVersion());
            }

            return ApplicationsState.RECONFIGURING;
        }
    }

    /**
     * Used in CONFIGURING and STARTING. After a current-version failure is recorded, the
     * component's expected instance count comes from the current allocation and isComponentFailed
     * decides whether the result is FAILED. Otherwise getState() is returned, which keeps
     * whichever of the two states is current. No event is dispatched on the FAILED path here.
     */
    static class ComponentFailedTransition implements MultipleArcTransition<ApplicationsImpl, ApplicationsEvent, ApplicationsState> {
        @Override
        public ApplicationsState transition(ApplicationsImpl applications, ApplicationsEvent applicationsEvent) {
            ApplicationsComponentFailedEvent event = (ApplicationsComponentFailedEvent) applicationsEvent;
            if (event.getVersion() == applications.getApplicationsConfiguration().getVersion()) {
                applications.updateServerInstanceAttemptState(ComponentState.FAILED, event.getComponentInstanceAttemptId(),
                        event.getVersion(), event.getTimestamp());
                String componentName = event.getComponentInstanceAttemptId().getName();
                // Example: an allocation places component A on two instances, giving 2; with
                // attempts A#1 FAILED and A#2 CONFIGURED known, isComponentFailed passes 1 running
                // instance to A's checker.
                int expectedInstanceNum = applications.getAllocatedComponentInstanceCount(applications.getApplicationsConfiguration().getApplicationsAllocation(),
                        componentName);
                if (applications.isComponentFailed(componentName, expectedInstanceNum)) {
                    return ApplicationsState.FAILED;
                }
            } else {
                log.debug("Skip event {}, current version {}", event, applications.getApplicationsConfiguration().getVersion());
            }

            return applications.getState();
        }
    }

    /**
     * STARTING to RUNNING: notifies the applications manager and then the instance manager;
     * nothing else in this object changes apart from the state that handle records.
     */
    static class ApplicationsReadyTransition implements SingleArcTransition<ApplicationsImpl, ApplicationsEvent> {
        @Override
        public void transition(ApplicationsImpl applications, ApplicationsEvent applicationsEvent) {
            applications.dispatcher.getEventHandler().handle(new ApplicationsManagerAppsRunningEvent());
            applications.dispatcher.getEventHandler().handle(new InstanceManagerApplicationsReadyEvent());
        }
    }

    /**
     * STARTING to UNHEALTHY: the start wait period carried by the timeout event is passed on to
     * the instance manager.
     */
    static class ApplicationsTimeoutTransition implements SingleArcTransition<ApplicationsImpl, ApplicationsEvent> {
        @Override
        public void transition(ApplicationsImpl applications, ApplicationsEvent applicationsEvent) {
            ApplicationsTimeoutEvent timeoutEvent = (ApplicationsTimeoutEvent) applicationsEvent;
            applications.dispatcher.getEventHandler().handle(new ApplicationsManagerAppsTimedoutEvent());
            applications.dispatcher.getEventHandler().handle(new InstanceManagerApplicationsTimeoutEvent(timeoutEvent.getStartWaitPeriod()));
        }
    }

    /**
     * STARTING to FAILED: the failure reason from the event is passed on to the instance manager.
     */
    static class ApplicationsFailedTransition implements SingleArcTransition<ApplicationsImpl, ApplicationsEvent> {
        @Override
        public void transition(ApplicationsImpl applications, ApplicationsEvent applicationsEvent) {
            ApplicationsFailedEvent event = (ApplicationsFailedEvent) applicationsEvent;
            applications.dispatcher.getEventHandler().handle(new ApplicationsManagerAppsFailedEvent());
            applications.dispatcher.getEventHandler().handle(new InstanceManagerApplicationsFailedEvent(event.getFailureReason()));
        }
    }

    /**
     * In STARTING and RUNNING a configured report is only recorded; leaving STARTING depends on
     * the ready, timeout or failed events, not on these reports.
     */
    static class ComponentConfiguredInStartingOrRunningTransition implements SingleArcTransition<ApplicationsImpl, ApplicationsEvent> {
        @Override
        public void transition(ApplicationsImpl applications, ApplicationsEvent applicationsEvent) {
            ApplicationsComponentConfiguredEvent event = (ApplicationsComponentConfiguredEvent) applicationsEvent;
            if (event.getVersion() == applications.getApplicationsConfiguration().getVersion()) {
                applications.updateServerInstanceAttemptState(ComponentState.CONFIGURED, event.getComponentInstanceAttemptId(),
                        event.getVersion(), event.getTimestamp());
            } else {
                log.debug("Skip event {}, current version {}", event, applications.getApplicationsConfiguration().getVersion());
            }
        }
    }

    /**
     * Current-version reports are still recorded in FAILED, which keeps serverAttempts current for
     * the sync comparison and for persistence, while the state stays FAILED.
     */
    static class ComponentConfiguredInFailedTransition implements SingleArcTransition<ApplicationsImpl, ApplicationsEvent> {
        @Override
        public void transition(ApplicationsImpl applications, ApplicationsEvent applicationsEvent) {
            ApplicationsComponentConfiguredEvent event = (ApplicationsComponentConfiguredEvent) applicationsEvent;
            if (event.getVersion() == applications.getApplicationsConfiguration().getVersion()) {
                applications.updateServerInstanceAttemptState(ComponentState.CONFIGURED, event.getComponentInstanceAttemptId(),
                        event.getVersion(), event.getTimestamp());
            } else {
                log.debug("Skip event {}, current version {}", event, applications.getApplicationsConfiguration().getVersion());
            }
        }
    }

    /**
     * In RUNNING, a current-version failure is recorded and the whole set is checked again.
     * RUNNING is kept while every server component still passes its checker, so a failure that a
     * checker tolerates changes nothing; otherwise the result is UNHEALTHY.
     */
    static class ComponentFailedInRunningTransition implements MultipleArcTransition<ApplicationsImpl, ApplicationsEvent, ApplicationsState> {
        @Override
        public ApplicationsState transition(ApplicationsImpl applications, ApplicationsEvent applicationsEvent) {
            ApplicationsComponentFailedEvent event = (ApplicationsComponentFailedEvent) applicationsEvent;
            if (event.getVersion() == applications.getApplicationsConfiguration().getVersion()) {
                applications.updateServerInstanceAttemptState(ComponentState.FAILED, event.getComponentInstanceAttemptId(),
                        event.getVersion(), event.getTimestamp());
                if (applications.areAllServerComponentsRunning()) {
                    return ApplicationsState.RUNNING;
                }
            } else {
                log.debug("Skip event {}, current version {}", event, applications.getApplicationsConfiguration().getVersion());
            }

            return ApplicationsState.UNHEALTHY;
        }
    }

    /**
     * Only current-version failures are recorded; FAILED has no outgoing transition in the table,
     * so the state stays.
     */
    static class ComponentFailedInFailedTransition implements SingleArcTransition<ApplicationsImpl, ApplicationsEvent> {
        @Override
        public void transition(ApplicationsImpl applications, ApplicationsEvent applicationsEvent) {
            ApplicationsComponentFailedEvent event = (ApplicationsComponentFailedEvent) applicationsEvent;
            if (event.getVersion() == applications.getApplicationsConfiguration().getVersion()) {
                applications.updateServerInstanceAttemptState(ComponentState.FAILED, event.getComponentInstanceAttemptId(),
                        event.getVersion(), event.getTimestamp());
            } else {
                log.debug("Skip event {}, current version {}", event, applications.getApplicationsConfiguration().getVersion());
            }
        }
    }

    /**
     * RECONFIGURING is kept while every component still counts as running, and for stale-version
     * events, which are skipped. Otherwise the result is UNHEALTHY.
     */
    static class ComponentFailedInReconfigurationTransition implements MultipleArcTransition<ApplicationsImpl, ApplicationsEvent, ApplicationsState> {
        @Override
        public ApplicationsState transition(ApplicationsImpl applications, ApplicationsEvent applicationsEvent) {
            ApplicationsComponentFailedEvent event = (ApplicationsComponentFailedEvent) applicationsEvent;
            if (event.getVersion() == applications.getApplicationsConfiguration().getVersion()) {
                applications.updateServerInstanceAttemptState(ComponentState.FAILED, event.getComponentInstanceAttemptId(),
                        event.getVersion(), event.getTimestamp());
                // Example: one of three instances of A fails and A's checker still accepts two
                // running instances, so RECONFIGURING is kept.
                if (applications.areAllServerComponentsRunning()) {
                    return ApplicationsState.RECONFIGURING;
                }
            } else {
                log.debug("Skip event {}, current version {}", event, applications.getApplicationsConfiguration().getVersion());
                return ApplicationsState.RECONFIGURING;
            }

            return ApplicationsState.UNHEALTHY;
        }
    }

    /**
     * Get server component instance attempt state based on given componentInstanceAttemptId
     * @return ComponentState for the given componentInstanceAttemptId
     * null if no component with given id found
     */
    ComponentState getServerInstanceAttemptState(ComponentInstanceAttemptId componentInstanceAttemptId) {
        // Two lookups, first by component name and then by toID() within that component's map; a
        // miss at either level gives null, which the sync transition treats as an unknown attempt.
        Map<String, ComponentInstanceAttempt> componentAttempts = serverAttempts.get(componentInstanceAttemptId.getName());
        if (componentAttempts == null) {
            return null;
        } else {
            ComponentInstanceAttempt attempt = componentAttempts.get(componentInstanceAttemptId.toID());
            if (attempt != null) {
                return attempt.getState();
            }
        }

        return null;
    }

    /**
     * Update the state of an entry of server component instance attempts based on given componentInstanceAttemptId
     *
     * serverAttempts:   Map<COMPONENT_NAME, Map<COMPONENT_ID, ComponentInstanceAttempt>>
     *                   This map records which components are allocated, and most up to date attempt states per each component instance
     *
     * If this componentInstanceAttemptId is not found, it is added to the attempts
     * This assumes:
     * 1. The id of a component instance attempt is unique, and any new attempt is an update
     * 2. Any intermediate component instance attempt that's not recorded in the map is outdated, given a new attempt of same component instance id is seen
     *
     * @param componentInstanceAttemptId this is used as component identifier in the map
     * @param timestamp timestamp of this event to track latest event
     */
    void updateServerInstanceAttemptState(ComponentState componentState,
                                          ComponentInstanceAttemptId componentInstanceAttemptId,
                                          long version,
                                          long timestamp) {
        Map<String, ComponentInstanceAttempt> componentAttempts = serverAttempts.get(componentInstanceAttemptId.getName());
        // First report for a component: its inner concurrent map is created and registered before
        // the attempt is stored in it.
        if (componentAttempts == null) {
            componentAttempts = Maps.newConcurrentMap();
            serverAttempts.put(componentInstanceAttemptId.getName(), componentAttempts);
            componentAttempts.put(componentInstanceAttemptId.toID(),
                    ComponentInstanceAttempt.newInstance(componentInstanceAttemptId, componentState, version, timestamp));
            shouldPersistAttempts.compareAndSet(false, true);
        } else {
            ComponentInstanceAttempt existing = componentAttempts.get(componentInstanceAttemptId.toID());
            // An existing entry is replaced only when its state, version or timestamp differ. Any
            // difference counts, so the last call wins rather than the latest timestamp. Example:
            // stored A#1 CONFIGURED v5 t100, then a call with FAILED v5 t120 replaces it and
            // raises the persist flag; an identical second call changes nothing.
            if (existing == null
                    || hasComponentInstanceAttemptBeenChanged(existing, componentState, version, timestamp)) {
                componentAttempts.put(componentInstanceAttemptId.toID(),
                        ComponentInstanceAttempt.newInstance(componentInstanceAttemptId, componentState, version, timestamp));
                shouldPersistAttempts.compareAndSet(false, true);
            }
        }
    }

    /**
     * Used to check if the given componentState, version and timestamp
     * differ from those in the existing componentInstanceAttempt
     */
    boolean hasComponentInstanceAttemptBeenChanged(ComponentInstanceAttempt attempt,
                                                   ComponentState componentState,
                                                   long version,
                                                   long timestamp) {
        // Example: stored FAILED v5 t100 against FAILED v5 t100 gives false; a difference in any
        // one of the three fields gives true.
        return (attempt.getState() != componentState
                || attempt.getVersion() != version
                || attempt.getTimestamp() != timestamp);
    }

    /**
     * Get the count of instances allocated for a particular component from given applicationsAllocation
     * @return number of instances allocated for a particular component, 0 if not found
     */
    int getAllocatedComponentInstanceCount(ApplicationsAllocation applicationsAllocation, String name) {
        // Counts component-instance entries with this name across all server allocations, so a
        // component placed twice on one instance counts twice. Example: instance_a holding A, A, B
        // and instance_b holding A give 3 for A and 1 for B. A null allocation, server list or
        // component list adds 0.
        int count = 0;
        if (applicationsAllocation != null && applicationsAllocation.getServerAllocations() != null) {
            for (InstanceAllocation instanceAllocation : applicationsAllocation.getServerAllocations()) {
                if (instanceAllocation.getComponentInstances() != null) {
                    for (ComponentInstance componentInstance : instanceAllocation.getComponentInstances()) {
                        if (componentInstance.getComponentName().equals(name)) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Check if the given component is marked failed based on number of running instances and its state checker
     *
     * Used along with {@link ApplicationsImpl#getAllocatedComponentInstanceCount(ApplicationsAllocation, String)}.
     *
     * @param expectedInstanceNum  number of instances that is expected, if fewer attempts are known, the component is not treated as failed
     */
    boolean isComponentFailed(String name, int expectedInstanceNum) {
        // Fewer known attempts than expected means some instances have not reported yet, so
        // failure is not decided. Example: with 3 expected and only A#1 and A#2 known, the result
        // is false even if both failed; once a third is known with one CONFIGURED, the result is
        // the negation of checker.isRunning(1).
        if (this.serverAttempts.get(name) == null || this.serverAttempts.get(name).size() < expectedInstanceNum) {
            return false;
        }

        // A component with no checker throws here; inside a transition, handle catches and logs
        // the exception.
        ComponentStateChecker checker = stateCheckers.get(name);
        if (checker == null) {
            throw new RuntimeException("Cannot find State checker for component " + name);
        }

        // Only CONFIGURED and RECONFIGURED attempts count as running; any other state, FAILED
        // included, adds nothing.
        int numOfRunningInstances = 0;
        for (ComponentInstanceAttempt attempt : this.serverAttempts.get(name).values()) {
            if (attempt.getState() == ComponentState.CONFIGURED
                    || attempt.getState() == ComponentState.RECONFIGURED) {
                numOfRunningInstances++;
            }
        }

        return !checker.isRunning(numOfRunningInstances);
    }

    /**
     * Determine whether ALL server components are running or not
     * @return true if all components are running
     * false otherwise
     */
    protected boolean areAllServerComponentsRunning() {
        // Compares the server component names of this.applications with the names that
        // getRunningComponents accepts; extra running names do not matter, and with no server
        // components the result is true. Example: components A and B with only A running gives
        // false.
        Set<String> serverComponents = new HashSet();
        for (Component component : this.applications.getServerComponents()) {
            serverComponents.add(component.getName());
        }

        return getRunningComponents().containsAll(serverComponents);
    }

    /**
     * Get the names of running components
     * @return {@link Set<String>} of the Components currently considered running
     */
    protected  Set<String> getRunningComponents() {
        // Only components with at least one recorded attempt are considered, so a server component
        // that has never reported is absent whatever its checker would say about zero instances.
        // Each component's count of CONFIGURED plus RECONFIGURED attempts goes to its checker; for
        // example A with CONFIGURED, RECONFIGURED and FAILED attempts passes 2. A recorded
        // component with no checker throws and aborts the whole check.
        Set<String> runningComponents = new HashSet<>();
        for (String name : this.serverAttempts.keySet()) {
            ComponentStateChecker checker = this.stateCheckers.get(name);
            if (checker == null) {
                throw new RuntimeException("Cannot find State checker for component " + name);
            }
            int numOfRunningInstances = 0;
            for (ComponentInstanceAttempt attempt : this.serverAttempts.get(name).values()) {
                if (attempt.getState() == ComponentState.CONFIGURED
                        || attempt.getState() == ComponentState.RECONFIGURED) {
                    numOfRunningInstances++;
                }
            }
            if (checker.isRunning(numOfRunningInstances)) {
                log.info("Component {} has {} instance(s) checked in, and is treated as RUNNING by checker {}.",
                        name, numOfRunningInstances, checker.getClass().getSimpleName());
                runningComponents.add(name);
            }
        }
        return runningComponents;
    }

    /**
     * Reset serverAttempts with new set of attempts based on given applicationsAllocation.
     * It only includes existing component instance attempts from the given component instance attempts,
     * rather than rebuild the exact set of component instance attempts for the given applicationsAllocation.
     */
    void resetServerAttempts(ApplicationsAllocation applicationsAllocation) {
        // The rebuilt map is computed from the current contents first, because the clear below
        // empties the same map that the rebuild reads.
        Map<String, Map<String, ComponentInstanceAttempt>> newServerAttempts =
                rebuildServerAttemptsBasedOnAllocation(serverAttempts, applicationsAllocation);

        // Clearing and refilling keeps the same map object, so views returned earlier by
        // getServerAttempts still reflect its contents.
        this.serverAttempts.clear();
        this.serverAttempts.putAll(newServerAttempts);
    }

    /**
     * Clear all known component instance attempts
     */
    void clearServerAttempts() {
        this.serverAttempts.clear();
    }

    /**
     * Rebuild the attempts based on given currentServerAttempts and applicationsAllocation
     *
     * Based on given applicationsAllocation's serverAllocations which contains the instances to be used to run a set of components.,
     * create another Map<COMPONENT_NAME, Map<COMPONENT_ID, ComponentInstanceAttempt>> containing the component instance attempts from given attempts that are recorded on the given allocated instances.
     *
     * Give an example:
     * given currentServerAttempts          = <A, <A#1, CONFIGURED> <A#2, CONFIGURED> <A#3, LAUNCHED>>
     *                                        <B  , <B#1, CONFIGURED> <B#2, LAUNCHED>>
     * and given applicationsAllocation contains serverAllocation with instance_a
     *                                                              serverAllocation with instance_b
     * where instance_a has components <A#1, A#2, A#4>, and instance_b has component <B#2>
     *
     * we should produce
     *                                     <A, <A#1, CONFIGURED> <A#2, CONFIGURED>>
     *                                     <B  , <B#2, LAUNCHED>>
     *
     * If given attempts or applicationsAllocation is null, then attempts is returned as is.
     * @return Map<COMPONENT_NAME, Map<COMPONENT_ID, ComponentInstanceAttempt>>,
     *         where the outputs component attempts are on allocated instances in given applicationsAllocation
     */
    Map<String, Map<String, ComponentInstanceAttempt>> rebuildServerAttemptsBasedOnAllocation(
            Map<String, Map<String, ComponentInstanceAttempt>> currentServerAttempts,
            ApplicationsAllocation applicationsAllocation) {
        // Attempts are kept by the instanceId stored in each attempt's id, not by the component
        // lists of the allocation; a component whose attempts all fall outside the allocated
        // instances is dropped entirely.
        if (currentServerAttempts != null && applicationsAllocation != null
                && applicationsAllocation.getServerAllocations() != null) {
            Set<String> allocatedInstances = Sets.newHashSet();  // all allocated instances in a given applicationsAllocation
            for (InstanceAllocation instanceAllocation : applicationsAllocation.getServerAllocations()) {
                allocatedInstances.add(instanceAllocation.getInstance().getInstanceId());
            }

            Map<String, Map<String, ComponentInstanceAttempt>> newServerAttempts = Maps.newConcurrentMap();
            for (String name : currentServerAttempts.keySet()) { // component A , B , etc
                Map<String, ComponentInstanceAttempt> componentInstanceAttemptMap = currentServerAttempts.get(name);
                if (componentInstanceAttemptMap != null) {
                    Map<String, ComponentInstanceAttempt> newComponentInstanceAttemptMap = Maps.newConcurrentMap();
                    for (ComponentInstanceAttempt componentInstanceAttempt : componentInstanceAttemptMap.values()) {
                        if (allocatedInstances.contains(componentInstanceAttempt.getComponentInstanceAttemptId().getInstanceId())) {
                            newComponentInstanceAttemptMap.put(componentInstanceAttempt.getComponentInstanceAttemptId().toID(),
                                    componentInstanceAttempt);
                        }
                    }
                    // Empty component maps are not kept, so no component appears in the result
                    // with zero attempts.
                    if (!newComponentInstanceAttemptMap.isEmpty()) {
                        newServerAttempts.put(name, newComponentInstanceAttemptMap);
                    }
                }
            }
            return newServerAttempts;
        }

        return currentServerAttempts;
    }

    /**
     * Update this.applications for configuration
     * @param applications new Applications object
     */
    public void updateApplicationsRecord(Applications applications) {
        // Throws NullPointerException with this message before any field changes.
        Preconditions.checkNotNull(applications, "updateApplicationsRecord cannot be called with null parameter");

        log.info("Update application records, new applications are: {}", applications);
        this.applications = applications;
        // Rebuilt together with the record, so that stateCheckers, which getRunningComponents and
        // isComponentFailed look up by component name, matches the new applications.
        this.stateCheckers = createStateCheckersByComponentNames(applications, this.getComponentStateCheckers()); // sync state checkers
    }

    /**
     * Build new ApplicationsConfiguration based on ClusterConfiguration and ApplicationsAllocation with a newly generated version
     *
     * @param clusterConfiguration new cluster configuration
     * @param applicationsAllocation new applications allocation
     */
    ApplicationsConfiguration newApplicationsConfiguration(InstanceControllerProtos.ClusterConfiguration clusterConfiguration,
                                                           ApplicationsAllocation applicationsAllocation,
                                                           InstanceControllerProtos.Topology topology) {
        // Each call takes a new id from the sequence generator as the version and replaces the
        // current configuration, so version-checking transitions skip reports carrying the
        // previous version from then on.
        this.applicationsConfiguration = ApplicationsConfiguration.newInstance(this.sequenceIdGenerator.generateId(), clusterConfiguration,
                applicationsAllocation, topology);
        return this.applicationsConfiguration;
    }

    @Override
    public void handle(ApplicationsEvent event) {
        // Taken before any state is read and released in the finally block below, so an exception
        // cannot leave the lock held.
        writeLock.lock();
        try {
            log.info("Applications state machine is processing {}", event);
            try {
                // Cleared first so that the flag reflects only this event; attempt changes inside
                // the transition, or a state change below, raise it again.
                shouldPersistAttempts.set(false);
                ApplicationsState oldState = stateMachine.getCurrentState();
                // Runs the transition registered for the current state and event type; the result
                // is copied into the state field only when this returns normally.
                ApplicationsState newState = stateMachine.doTransition(event.getType(), event);
                state = newState;
                // A state change alone is enough to persist, even when no attempt changed.
                if (oldState != newState) {
                    log.info("Applications transitioned from {} to {}", oldState, newState);
                    shouldPersistAttempts.compareAndSet(false, true);
                } else {
                    log.debug("Applications stay in state {}", newState);
                }
                if (shouldPersistAttempts.get()) {
                    // The watcher is called while the write lock is still held, after the state
                    // field has been updated.
                    stateWatcher.updateApplicationsAttempt();
                }
            } catch (InvalidStateTransitionException e) {
                // The event is dropped with a warning, and the state field keeps its old value.
                log.warn("Can't handle this event at current state", e);
            } catch (Exception e) {
                // Other exceptions, such as a missing state checker or an allocated instance
                // missing from the candidates, are logged. Attempt updates the transition made
                // before throwing remain in serverAttempts, and the watcher is not called for this
                // event.
                log.error("Failed to process applications event {}", event.getType(), e);
            }
        } finally {
            writeLock.unlock();
        }
    }
}
