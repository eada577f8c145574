/*
 * Tracks this host's lifecycle (join, bootstrap, provision, reprovision and recovery after a
 * reboot) by running each incoming InstanceEvent through one static transition table. Most
 * transitions forward a matching request event to the dispatcher's handler. handle() takes the
 * write lock, runs a single transition, copies the resulting state into the Instance record, and
 * calls the optional watcher only when the state really changed. When handleReboot is set, a
 * non-INIT starting state is replaced by REBOOTED. The REBOOTED transition then either starts over
 * at INIT or enters RECOVERING, and a later RECOVERED event resumes the phase the host was in
 * before the reboot.
 */
package aws157.instancecontroller.instance;

import aws157.instancecontroller.app.client.ApplicationsClientUpdateConfigEvent;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.Candidate;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceState;
import aws157.instancecontroller.event.Dispatcher;
import aws157.instancecontroller.event.EventHandler;
import aws157.instancecontroller.instance.manager.InstanceManagerBootstrapActionFailedEvent;
import aws157.instancecontroller.instance.manager.InstanceManagerBootstrapInstanceEvent;
import aws157.instancecontroller.instance.manager.InstanceManagerPrepareRegisterInstanceEvent;
import aws157.instancecontroller.instance.manager.InstanceManagerProvisionComponentsFailedEvent;
import aws157.instancecontroller.instance.manager.InstanceManagerProvisionInstanceEvent;
import aws157.instancecontroller.instance.manager.InstanceManagerProvisionedInstanceEvent;
import aws157.instancecontroller.instance.manager.InstanceManagerRecoverInstanceEvent;
import aws157.instancecontroller.instance.manager.InstanceManagerRegisterInstanceEvent;
import aws157.instancecontroller.instance.manager.InstanceManagerRegisteredInstanceEvent;
import aws157.instancecontroller.instance.manager.InstanceManagerReprovisionFailedEvent;
import aws157.instancecontroller.instance.manager.InstanceManagerReprovisionInstanceEvent;
import aws157.instancecontroller.instance.manager.InstanceManagerReprovisionedInstanceEvent;
import aws157.instancecontroller.state.InvalidStateTransitionException;
import aws157.instancecontroller.state.MultipleArcTransition;
import aws157.instancecontroller.state.SingleArcTransition;
import aws157.instancecontroller.state.StateMachine;
import aws157.instancecontroller.state.StateMachineFactory;
import aws157.instancecontroller.util.userdata.UserDataProvider;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the state of this instance and drives it through its state machine. Transitions either change state
 * directly or dispatch further events to the managers.
 */
public class InstanceImpl implements EventHandler<InstanceEvent> {
    private static Logger log = LoggerFactory.getLogger(InstanceImpl.class);

    private final Context context;
    private final Dispatcher dispatcher;
    /**
     * Only the write half of the lock is kept, and handle takes it for every event, so transitions
     * run one at a time; the getters do not lock.
     */
    private final ReentrantReadWriteLock.WriteLock writeLock;

    /**
     * Created from the shared static factory and bound to this object; after each completed handle
     * call its current state and the record's state are the same.
     */
    private final StateMachine<InstanceState, InstanceEventType, InstanceEvent> stateMachine;

    /**
     * Built once from EC2 metadata in the constructor; handle overwrites only its state, and only
     * after a transition returns without throwing.
     */
    private final Instance instance;
    /**
     * Not final because setInstanceStateWatcher can replace it later; null means transitions
     * happen without notification.
     */
    private InstanceStateWatcher instanceStateWatcher;

    /**
     * Read once at construction; it decides which pre-reboot states InstanceRebootedTransition
     * restarts from INIT and which it recovers.
     */
    private final boolean isMaster;

    /**
     * The state passed to the constructor, kept before the REBOOTED substitution, so initState
     * RUNNING gives getBootingState() RUNNING while getState() returns REBOOTED.
     */
    private final InstanceState bootingState;

    public InstanceImpl(
        Context context,
        Dispatcher dispatcher,
        InstanceState initState) {
        // Passes a null watcher, so no transition is reported until setInstanceStateWatcher is
        // called; handleReboot is true, so any non-INIT initState starts in REBOOTED.
        this(context, dispatcher, null, initState, true);
    }

    /**
     * @param context            Provides the context
     * @param dispatcher         Provides the event dispatcher
     * @param instanceStateWatcher Notified synchronously after each state transition that changes the state.
     */
    public InstanceImpl(Context context, Dispatcher dispatcher, InstanceStateWatcher instanceStateWatcher) {
        // Starts in INIT, so the reboot substitution never applies and the first expected event is
        // INITIALIZE.
        this(context, dispatcher, instanceStateWatcher, InstanceState.INIT, true);
    }

    /**
     * @param context
     * @param dispatcher
     * @param instanceStateWatcher
     * @param initState            Used to supply a pre-set initial state; it is also kept as the booting state.
     * @param handleReboot         whether a non-INIT initState starts the instance in REBOOTED instead
     */
    public InstanceImpl(
        Context context,
        Dispatcher dispatcher,
        InstanceStateWatcher instanceStateWatcher,
        InstanceState initState,
        boolean handleReboot) {
        log.info("Starting instance from state {}", initState);
        this.context = context;
        this.dispatcher = dispatcher;
        this.instanceStateWatcher = instanceStateWatcher;
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        writeLock = lock.writeLock();

        bootingState = initState;

        // Any state other than INIT means the instance is coming back from a reboot.
        InstanceState rebootState = initState;
        // Example: initState BOOTSTRAPPED with handleReboot true gives REBOOTED; with handleReboot
        // false the machine starts directly in BOOTSTRAPPED, and INIT stays INIT either way.
        if (handleReboot && initState != InstanceState.INIT) {
            rebootState = InstanceState.REBOOTED;
        }

        // Values not known at start are passed as -1 or null; the state is rebootState, so the
        // record and the state machine begin in the same state.
        this.instance = Instance.newInstance(
            context.getEc2Metadata().getInstanceId(),
            -1,
            null,
            context.getEc2Metadata().getPrivateDnsName(),
            context.getExtraInstanceData().instanceRole,
            rebootState,
            context.getEc2Metadata().getPrivateIp(),
            null,
            context.getEc2Metadata().getAvailabilityZone(),
            -1,
            -1L,
            null,
            null
        );
        // The static factory is fully built during class initialization, before any constructor
        // runs, so this call only creates a machine for this object starting at rebootState.
        this.stateMachine = stateMachineFactory.make(this, rebootState);
        // Read once, so later user data does not change how a reboot is handled for this object.
        this.isMaster = UserDataProvider.getUserData().isMaster;
    }

    public Instance getInstance() {
        return instance;
    }

    public InstanceState getState() {
        // Reflects the record, which handle updates only after doTransition returns normally.
        return instance.getState();
    }

    public InstanceState getBootingState() {
        return bootingState;
    }

    public void setInstanceStateWatcher(InstanceStateWatcher instanceStateWatcher) {
        // Takes effect for later transitions; passing null turns notifications off.
        this.instanceStateWatcher = instanceStateWatcher;
    }

    /**
     * State machine transitions of the instance.
     */
    private static StateMachineFactory
        <InstanceImpl, InstanceState, InstanceEventType, InstanceEvent>
        stateMachineFactory
        = new StateMachineFactory<InstanceImpl, InstanceState, InstanceEventType, InstanceEvent>(InstanceState.INIT)

        /**
         * Instance triggers candidate registration and the join process.
         */
        .addTransition(
            InstanceState.INIT,
            InstanceState.PENDING_JOIN,
            InstanceEventType.INITIALIZE,
            new InstanceStartInitializingTransition())
        .addTransition(
            InstanceState.PENDING_JOIN,
            InstanceState.JOINING,
            InstanceEventType.JOIN,
            new InstanceStartJoiningTransition())
        .addTransition(
            InstanceState.JOINING,
            InstanceState.READY,
            InstanceEventType.JOINED,
            new InstanceJoinedTransition())

        /**
         * Bootstrap the instance.
         */
        .addTransition(
            InstanceState.READY,
            InstanceState.BOOTSTRAPPING,
            InstanceEventType.BOOTSTRAP,
            new InstanceBootstrapTransition())
        .addTransition(
            InstanceState.BOOTSTRAPPING,
            InstanceState.BOOTSTRAPPING,
            InstanceEventType.BOOTSTRAP,
            new InstanceStayInStateTransition())
        .addTransition(
            InstanceState.BOOTSTRAPPING,
            InstanceState.BOOTSTRAPPED,
            InstanceEventType.BOOTSTRAPPED,
            new InstanceBootstrappedTransition())
        .addTransition(
            InstanceState.BOOTSTRAPPING,
            InstanceState.FAILED,
            InstanceEventType.BOOTSTRAPACTION_FAILED,
            new InstanceBootstrappFailedTransition())

        /**
         * Provision components.
         */
        .addTransition(
            InstanceState.BOOTSTRAPPED,
            InstanceState.PROVISIONING,
            InstanceEventType.PROVISION,
            new InstanceProvisionTransition())
        .addTransition(
            InstanceState.PROVISIONING,
            InstanceState.RUNNING,
            InstanceEventType.PROVISIONED,
            new InstanceProvisionedTransition())
        .addTransition(
            InstanceState.PROVISIONING,
            InstanceState.FAILED,
            InstanceEventType.PROVISION_FAILED,
            new InstanceProvisionComponentsFailedTransition())
        .addTransition(
            InstanceState.FAILED,
            InstanceState.REPROVISIONING,
            InstanceEventType.REPROVISION,
            new InstanceReprovisionTransition())
        .addTransition(
            InstanceState.RUNNING,
            InstanceState.REPROVISIONING,
            InstanceEventType.REPROVISION,
            new InstanceReprovisionTransition())
        .addTransition(
            InstanceState.REPROVISIONING,
            InstanceState.RUNNING,
            InstanceEventType.REPROVISIONED,
            new InstanceReprovisionedTransition())
        .addTransition(
            InstanceState.REPROVISIONING, 
            InstanceState.FAILED,
            InstanceEventType.REPROVISION_FAILED,
            new InstanceReprovisionFailedTransition())

        /**
         * Recover from reboot: handle reboot from different state.
         */
        .addTransition(
            InstanceState.REBOOTED,
            EnumSet.of(InstanceState.INIT, InstanceState.RECOVERING),
            InstanceEventType.REBOOTED,
            new InstanceRebootedTransition()
        )
        .addTransition(
            InstanceState.RECOVERING,
            EnumSet.of(InstanceState.READY, InstanceState.BOOTSTRAPPING,
                InstanceState.PROVISIONING, InstanceState.REPROVISIONING, InstanceState.RUNNING),
            InstanceEventType.RECOVERED,
            new InstanceRecoveredTransition()
        );

    /**
     * Registered for BOOTSTRAP while already BOOTSTRAPPING, so a repeated bootstrap request is
     * absorbed without a second manager request, and handle logs it as staying in state without
     * calling the watcher.
     */
    static class InstanceStayInStateTransition implements SingleArcTransition<InstanceImpl, InstanceEvent> {
        @Override
        public void transition(InstanceImpl instance, InstanceEvent instanceEvent) {
            // Do nothing.
        }
    }

    /**
     * INIT to PENDING_JOIN. The cast means an INITIALIZE event must be an InstanceInitializeEvent.
     * Its candidate list is passed on as it is, including null from the no-argument constructor
     * used in the non-master reboot path.
     */
    static class InstanceStartInitializingTransition implements SingleArcTransition<InstanceImpl, InstanceEvent> {
        @Override
        public void transition(InstanceImpl instance, InstanceEvent instanceEvent) {
            List<Candidate> candidates = ((InstanceInitializeEvent) instanceEvent).getCandidates();
            InstanceManagerPrepareRegisterInstanceEvent prepareRegisterInstanceEvent
                = new InstanceManagerPrepareRegisterInstanceEvent(candidates);
            instance.dispatcher.getEventHandler().handle(prepareRegisterInstanceEvent);
        }
    }

    /**
     * PENDING_JOIN to JOINING: asks the manager to register this instance.
     */
    static class InstanceStartJoiningTransition implements SingleArcTransition<InstanceImpl, InstanceEvent> {
        @Override
        public void transition(InstanceImpl instance, InstanceEvent instanceEvent) {
            instance.dispatcher.getEventHandler().handle(new InstanceManagerRegisterInstanceEvent());
        }
    }

    /**
     * JOINING to READY: tells the manager that registration finished; bootstrapping then waits for
     * a BOOTSTRAP event.
     */
    static class InstanceJoinedTransition implements SingleArcTransition<InstanceImpl, InstanceEvent> {
        @Override
        public void transition(InstanceImpl instance, InstanceEvent instanceEvent) {
            instance.dispatcher.getEventHandler().handle(new InstanceManagerRegisteredInstanceEvent());
        }
    }

    /**
     * READY to BOOTSTRAPPING: asks the manager to run the bootstrap.
     */
    static class InstanceBootstrapTransition implements SingleArcTransition<InstanceImpl, InstanceEvent> {
        @Override
        public void transition(InstanceImpl instance, InstanceEvent instanceEvent) {
            instance.dispatcher.getEventHandler().handle(new InstanceManagerBootstrapInstanceEvent());
        }
    }

    /**
     * Transition from BOOTSTRAPPING -> BOOTSTRAPPED. Only the state changes; no further event is dispatched.
     */
    static class InstanceBootstrappedTransition implements SingleArcTransition<InstanceImpl, InstanceEvent> {
        /**
         * Nothing is dispatched, so leaving BOOTSTRAPPED needs a separate PROVISION event.
         */
        @Override
        public void transition(InstanceImpl instance, InstanceEvent instanceEvent) {
            // Do nothing.
        }
    }

    /**
     * Transition from BOOTSTRAPPING -> FAILED. Passes the failure details on to the manager.
     */
    static class InstanceBootstrappFailedTransition implements SingleArcTransition<InstanceImpl, InstanceEvent> {
        @Override
        public void transition(InstanceImpl instance, InstanceEvent instanceEvent) {
            // BOOTSTRAPACTION_FAILED must carry this class; any other class throws
            // ClassCastException, which handle logs as an error while the record keeps its state.
            InstanceBoostrapActionFailedEvent event = (InstanceBoostrapActionFailedEvent) instanceEvent;
            instance.dispatcher.getEventHandler().handle(
                new InstanceManagerBootstrapActionFailedEvent(
                    event.getLocalStartupFailReason(),
                    event.getInstanceStatusMessage()));
        }
    }

    /**
     * BOOTSTRAPPED to PROVISIONING: hands the event's applications configuration to the manager.
     */
    static class InstanceProvisionTransition implements SingleArcTransition<InstanceImpl, InstanceEvent> {
        @Override
        public void transition(InstanceImpl instance, InstanceEvent instanceEvent) {
            InstanceProvisionEvent provisionEvent = (InstanceProvisionEvent) instanceEvent;
            instance.dispatcher.getEventHandler().handle(
                new InstanceManagerProvisionInstanceEvent(provisionEvent.getApplicationsConfiguration()));
        }
    }

    /**
     * PROVISIONING to RUNNING: tells the manager that provisioning completed.
     */
    static class InstanceProvisionedTransition implements SingleArcTransition<InstanceImpl, InstanceEvent> {
        @Override
        public void transition(InstanceImpl instance, InstanceEvent instanceEvent) {
            instance.dispatcher.getEventHandler().handle(
                new InstanceManagerProvisionedInstanceEvent());
        }
    }

    /**
     * Registered for both FAILED and RUNNING, so a reprovision can follow a failure or a running
     * instance, each time with the configuration carried by the event.
     */
    static class InstanceReprovisionTransition implements SingleArcTransition<InstanceImpl, InstanceEvent> {
        @Override
        public void transition(InstanceImpl instance, InstanceEvent instanceEvent) {
            InstanceReprovisionEvent provisionEvent = (InstanceReprovisionEvent) instanceEvent;
            instance.dispatcher.getEventHandler().handle(
                new InstanceManagerReprovisionInstanceEvent(provisionEvent.getApplicationsConfiguration()));
        }
    }

    /**
     * Transition from REPROVISIONING -> RUNNING. Notifies the manager.
     */
    static class InstanceReprovisionedTransition implements SingleArcTransition<InstanceImpl, InstanceEvent> {
        @Override
        public void transition(InstanceImpl instance, InstanceEvent instanceEvent) {
            instance.dispatcher.getEventHandler().handle(
                new InstanceManagerReprovisionedInstanceEvent());
        }
    }

    /**
     * Transition from PROVISIONING -> FAILED. Passes the failure details on to the manager.
     */
    static class InstanceProvisionComponentsFailedTransition implements SingleArcTransition<InstanceImpl, InstanceEvent> {
        @Override
        public void transition(InstanceImpl instance, InstanceEvent instanceEvent) {
            // Forwards the reason, the status message and the check-in record; the bootstrap
            // failure path forwards only the first two.
            InstanceProvisionComponentsFailedEvent event = (InstanceProvisionComponentsFailedEvent) instanceEvent;
            instance.dispatcher.getEventHandler().handle(
                new InstanceManagerProvisionComponentsFailedEvent(
                    event.getLocalStartupFailReason(),
                    event.getInstanceStatusMessage(),
                    event.getNodeProvisionCheckinRecord()));
        }
    }

    /**
     * Transition from REPROVISIONING -> FAILED. Notifies the manager.
     */
    static class InstanceReprovisionFailedTransition implements SingleArcTransition<InstanceImpl, InstanceEvent> {
        @Override
        public void transition(InstanceImpl instance, InstanceEvent instanceEvent) {
            // The manager event gets no details from the incoming event.
            instance.dispatcher.getEventHandler().handle(
                new InstanceManagerReprovisionFailedEvent());
        }
    }

    /**
     * Handles the rebooted transition based on the state before the reboot: either starts over from INIT or
     * asks the manager to recover the instance.
     */
    static class InstanceRebootedTransition implements MultipleArcTransition<InstanceImpl, InstanceEvent, InstanceState> {
        @Override
        public InstanceState transition(InstanceImpl instance, InstanceEvent instanceEvent) {
            // The pre-reboot state comes from the event, not from this machine, which is in
            // REBOOTED at this point.
            InstanceState rebootedState = ((InstanceRebootedEvent) instanceEvent).getRebootedState();
            // Masters and other nodes split differently: a master rebooted in BOOTSTRAPPED goes to
            // RECOVERING, while a non-master in BOOTSTRAPPED restarts registration at INIT.
            if (instance.isMaster) {
                switch (rebootedState) {
                    case PENDING_JOIN:
                        // A master rebooted before joining returns to INIT without dispatching
                        // anything, so joining restarts only when another INITIALIZE event
                        // arrives.
                        return InstanceState.INIT;
                    case JOINING:
                    case READY:
                    case BOOTSTRAPPING:
                    case BOOTSTRAPPED:
                    case PROVISIONING:
                    case REPROVISIONING:
                    case RUNNING:
                        // Asks the manager to recover the given phase; the matching RECOVERED
                        // event later chooses the final state.
                        instance.dispatcher.getEventHandler()
                            .handle(new InstanceManagerRecoverInstanceEvent(rebootedState));
                        return InstanceState.RECOVERING;
                    default:
                        // Any other previous state, such as INIT, FAILED or REBOOTED, throws;
                        // handle logs the error and the record stays REBOOTED.
                        throw new UnsupportedOperationException("rebooted from previous state: " + rebootedState);
                }
            } else {
                // Non-master nodes redo registration for every phase before provisioning and
                // recover only from provisioning onward.
                switch (rebootedState) {
                    case PENDING_JOIN:
                    case JOINING:
                    case READY:
                    case BOOTSTRAPPING:
                    case BOOTSTRAPPED:
                        // Re-register node.
                        instance.dispatcher.getEventHandler().handle(new InstanceInitializeEvent());
                        return InstanceState.INIT;
                    case PROVISIONING:
                    case REPROVISIONING:
                    case RUNNING:
                        // Same recovery request as on a master, but only for PROVISIONING,
                        // REPROVISIONING and RUNNING.
                        instance.dispatcher.getEventHandler()
                            .handle(new InstanceManagerRecoverInstanceEvent(rebootedState));
                        return InstanceState.RECOVERING;
                    default:
                        // States outside both groups throw here as on a master, and handle logs
                        // the failure.
                        throw new UnsupportedOperationException("rebooted from previous state: " + rebootedState);
                }
            }
        }
    }

    /**
     * Transition to recovered state of the instance after the recovery operation. State watcher will then be able to
     * handle regular events, based on this recovering state.
     */
    static class InstanceRecoveredTransition implements MultipleArcTransition<InstanceImpl, InstanceEvent, InstanceState> {
        @Override
        public InstanceState transition(InstanceImpl instance, InstanceEvent instanceEvent) {
            InstanceRecoveredEvent recoveredEvent = (InstanceRecoveredEvent) instanceEvent;
            // The state before the reboot selects which phase resumes; the configuration is
            // whatever the recovery step supplied and may be null.
            InstanceState rebootedState = recoveredEvent.getRebootedState();
            ApplicationsConfiguration appsConf = recoveredEvent.getApplicationsConfiguration();
            switch (rebootedState) {
                // Both JOINING and READY resume at READY and queue a BOOTSTRAP event, which moves
                // READY to BOOTSTRAPPING once it is handled.
                case JOINING:
                case READY:
                    try {
                        instance.dispatcher.getEventHandler().handle(new InstanceBootstrapEvent());
                        return InstanceState.READY;
                    } catch (Exception e) {
                        log.error("Exception caught while fetching ApplicationsConfiguration from state store.", e);
                        throw new RuntimeException(e);
                    }
                // Re-sends the bootstrap request to the manager directly, because a BOOTSTRAP
                // event while BOOTSTRAPPING would take the do-nothing self-transition.
                case BOOTSTRAPPING:
                    instance.dispatcher.getEventHandler().handle(
                        new InstanceManagerBootstrapInstanceEvent());
                    return InstanceState.BOOTSTRAPPING;
                case BOOTSTRAPPED:
                    // With a recovered configuration a PROVISION event is queued; without one,
                    // provisioning waits for a PROVISION event from elsewhere.
                    if (appsConf != null) {
                        instance.dispatcher.getEventHandler().handle(new InstanceProvisionEvent(appsConf));
                    }
                    // Provisioning is only triggered when a configuration was recovered; either way, stay at
                    // bootstrapped.
                    return InstanceState.BOOTSTRAPPED;
                // Re-sends the provision request and pushes the same configuration to the
                // applications client; a failure in either dispatch is logged and rethrown, and
                // handle logs it again.
                case PROVISIONING:
                    try {
                        instance.dispatcher.getEventHandler().handle(
                            new InstanceManagerProvisionInstanceEvent(appsConf));
                        instance.dispatcher.getEventHandler().handle(
                            new ApplicationsClientUpdateConfigEvent(appsConf));
                        return InstanceState.PROVISIONING;
                    } catch (Exception e) {
                        log.error("Exception caught while fetching ApplicationsConfiguration from state store.", e);
                        throw new RuntimeException(e);
                    }
                // Same as the PROVISIONING case but with a reprovision request, resuming in
                // REPROVISIONING.
                case REPROVISIONING:
                    try {
                        instance.dispatcher.getEventHandler().handle(
                            new InstanceManagerReprovisionInstanceEvent(appsConf));
                        instance.dispatcher.getEventHandler().handle(
                            new ApplicationsClientUpdateConfigEvent(appsConf));
                        return InstanceState.REPROVISIONING;
                    } catch (Exception e) {
                        log.error("Exception caught while fetching ApplicationsConfiguration from state store.", e);
                        throw new RuntimeException(e);
                    }
                // The instance was already running, so the manager is only told that provisioning
                // is done, and the applications client gets the recovered configuration.
                case RUNNING:
                    instance.dispatcher.getEventHandler().handle(
                        new InstanceManagerProvisionedInstanceEvent());
                    instance.dispatcher.getEventHandler().handle(
                        new ApplicationsClientUpdateConfigEvent(appsConf));
                    return InstanceState.RUNNING;
                default:
                    // Only the eight cases above resume; any other state throws, and handle leaves
                    // the record in RECOVERING.
                    throw new UnsupportedOperationException("rebooted with previous state: " + rebootedState);
            }
        }
    }

    @Override
    public void handle(InstanceEvent event) {
        // Taken before the transition and released in finally. The lock is reentrant, so a nested
        // handle call from the same thread does not block.
        writeLock.lock();
        try {
            log.info("Processing {}", event);
            try {
                // Captured before the transition so that self-transitions, such as BOOTSTRAP while
                // BOOTSTRAPPING, can be told apart from real changes.
                InstanceState oldState = stateMachine.getCurrentState();
                InstanceState newState = stateMachine.doTransition(event.getType(), event);
                // Not reached when doTransition throws, so a rejected or failing event leaves the
                // record's state unchanged.
                instance.setState(newState);

                if (oldState != newState) {
                    log.info("Instance transitioned from {} to {}", oldState, newState);
                    if (instanceStateWatcher != null) {
                        // Called while the write lock is still held, so the watcher runs before
                        // the next event is processed.
                        instanceStateWatcher.onStateTransition(oldState, newState);
                    }
                } else {
                    log.debug("Instance stays in state {}", newState);
                }
            } catch (InvalidStateTransitionException e) {
                // For example, a PROVISION event arriving in READY has no registered arc; it is
                // logged as a warning and dropped.
                log.warn("Can't handle this event at current state", e);
            } catch (Exception e) {
                // Every other exception, including the RuntimeException from the recovery cases
                // and ClassCastException from a wrong event class, is logged and does not reach
                // the dispatcher.
                log.error(e.getMessage(), e);
            }
        } finally {
            writeLock.unlock();
        }
    }
}
