/*
 * Runs as a single-threaded service that, once the StateStore is ready, registers a master and a
 * slave ApplicationsAction watcher and then keeps re-checking the master action. It resends that
 * action to the local instance whenever the master strategy approves. Watchers report newly
 * accepted actions through onUpdate. For the master, onUpdate dispatches an InstanceProvisionEvent
 * or InstanceReprovisionEvent. Slave instances pull their configuration through
 * getApplicationsConfigurationForSlave, which the slave strategy gates. Each ready pass also
 * resends an ApplicationsActionFinishedEvent when the local instance runs the stored master
 * action's configuration but its id is missing from that action's acknowledgements.
 */
package aws157.instancecontroller.app.action;

import aws157.instancecontroller.app.ApplicationsActionFinishedEvent;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.ActionStrategy;
import aws157.instancecontroller.common.record.ApplicationsAction;
import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.InstanceState;
import aws157.instancecontroller.event.Dispatcher;
import aws157.instancecontroller.instance.InstanceEvent;
import aws157.instancecontroller.instance.InstanceProvisionEvent;
import aws157.instancecontroller.instance.InstanceReprovisionEvent;
import aws157.instancecontroller.instance.manager.InstanceManager;
import aws157.instancecontroller.service.SingleThreadedService;
import aws157.instancecontroller.statestore.StateStore;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * ApplicationsActionManager which monitors for ApplicationsAction update
 */
public class DefaultApplicationsActionManager extends SingleThreadedService 
	implements ApplicationsActionManager, ApplicationsActionUpdateListener{
	private static Logger log = LoggerFactory
			.getLogger(DefaultApplicationsActionManager.class);
	/**
	 * Interval passed to the SingleThreadedService superclass: 10 * 1000 = 10000 ms.
	 */
	private final static long ACTION_CHECK_INTERVAL_MS = 10 * 1000L; 
	private final StateStore stateStore;
	private final Dispatcher dispatcher;
	private final ApplicationsActionWatcher masterActionWatcher;
	private final ApplicationsActionExecutionStrategy masterStrategy;
	private final ApplicationsActionWatcher slaveActionWatcher;
	private final ApplicationsActionExecutionStrategy slaveStrategy;
	private final InstanceManager instanceManager;
	
	public DefaultApplicationsActionManager(Context context, InstanceManager instanceManager, Dispatcher dispatcher){
		super("ApplicationsActionManager", ACTION_CHECK_INTERVAL_MS);
		this.stateStore = context.getStateStore();
		this.instanceManager = instanceManager;
		this.dispatcher = dispatcher;
		// Each watcher must be assigned before its strategy is built, because createMasterStrategy
		// and createSlaveStrategy read the watcher fields; swapping these lines would hand the
		// strategy a null watcher.
		this.masterActionWatcher = new StateStoreApplicationsActionWatcher(context, true, this);
		this.masterStrategy = createMasterStrategy(context);
		this.slaveActionWatcher = new StateStoreApplicationsActionWatcher(context, false, this);
		this.slaveStrategy = createSlaveStrategy(context);
		setContext(context);
	}
	
	/**
	 * Upper-cases the configured name before the enum lookup, so "rolling" becomes ROLLING and
	 * yields a TokenBasedApplicationsActionExecutionStrategy. A name matching no ActionStrategy
	 * constant makes valueOf throw IllegalArgumentException, and a null name fails at toUpperCase.
	 */
	ApplicationsActionExecutionStrategy toStrategy(String strategyName, ApplicationsActionWatcher watcher) {
		ActionStrategy strategyType = ActionStrategy.valueOf(strategyName.toUpperCase());
		ApplicationsActionExecutionStrategy strategy = null;
		switch (strategyType){
		case FCFS: 
			strategy = new FCFSApplicationsActionExecutionStrategy(watcher);
			break;
		case SEQUENTIAL:
			strategy = new SequentialApplicationsActionExecutionStrategy(watcher);
			break;
		case ROLLING: 
			strategy = new TokenBasedApplicationsActionExecutionStrategy(watcher);
			break;
		}
		return strategy;
	}
	
	ApplicationsActionExecutionStrategy createMasterStrategy(Context context) {
		String strategyName = context.getApplicationProperties().getMasterActionStrategy();
		return toStrategy(strategyName, this.masterActionWatcher);
	}
	
	ApplicationsActionExecutionStrategy createSlaveStrategy(Context context) {
		String strategyName = context.getApplicationProperties().getSlaveActionStrategy();
		return toStrategy(strategyName, this.slaveActionWatcher);
	}
	
	/**
	 * Returns null unless the store is ready, the slave strategy approves the caller's version,
	 * and the slave watcher holds an action with a configuration. With FCFS and a held version 5,
	 * a slave reporting version 3 receives the configuration, while a slave reporting 5 gets null.
	 */
	@Override
	public ApplicationsConfiguration getApplicationsConfigurationForSlave(String instanceId, long version) throws Exception
	{		
		ApplicationsConfiguration applicationsConfiguration = null;
		if(stateStore.isReady()){
			if (this.slaveStrategy.shouldExecute(instanceId, version)){
				ApplicationsAction applicationsAction = this.slaveActionWatcher.getApplicationsAction(); 
				if (applicationsAction!=null && applicationsAction.getApplicationsConfiguration()!=null){
					log.debug("Passing ApplicationsConfiguration {} to instance {} with version {}", applicationsAction.getApplicationsConfiguration().getVersion(), instanceId, version);
					applicationsConfiguration = applicationsAction.getApplicationsConfiguration();
				}
			}
		}
		return applicationsConfiguration;
	}
	
	@Override
	protected void serviceStart() throws Exception {
		log.info("Starting ApplicationsActionManager...");
		super.serviceStart();
	}
	
	
	@Override
	protected boolean serviceWork() throws Exception {
		if(stateStore.isReady()){
			// register master action watcher
			if (!this.masterActionWatcher.isRegistered()) {
				log.info("StateStore is ready now, registering master ApplicationsAction watcher..");
				this.masterActionWatcher.register();
			} else {
				// Reads the store directly so that an action whose watch event was missed is still
				// picked up; the watcher keeps it only if its version is newer than the one it
				// holds.
				this.masterActionWatcher.checkApplicationsAction();
				if (shouldTriggerMasterAction()) {
					ApplicationsAction applicationsAction = this.masterActionWatcher.getApplicationsAction();
					// we need to resend the action in case the event slipped
					log.debug("Resending ApplicationAction with version {} to instance", applicationsAction.getApplicationsConfiguration().getVersion());
					sendApplicationsActionToInstance(applicationsAction);
				}
			}
			// register slave action watcher
			if (!this.slaveActionWatcher.isRegistered()) {
				log.info("StateStore is ready now, registering slave ApplicationsAction watcher..");
				this.slaveActionWatcher.register();
			}
			// Runs on every ready pass, independent of whether a resend happened above.
			syncActionAcknowledgement();
		}
		// Returns true whether or not the store was ready, so the service keeps running while it
		// waits.
		return true;
	}
	
	/*
	 * If the instance runs the configuration of the master ApplicationsAction in the state store
	 * and its acknowledgement is missing there, resend it
	 */
	void syncActionAcknowledgement() throws Exception {
		// Only a RUNNING instance acknowledges. The action is read fresh from the store rather
		// than from the watcher, so the acknowledgement list is the stored one.
		if (instanceManager.getState() == InstanceState.RUNNING) {
			// there is running configuration for the instance
			ApplicationsAction applicationsAction = stateStore.getApplicationsActionForMaster();
			ApplicationsConfiguration instanceConfiguration = instanceManager.getApplicationsConfiguration(); 
			
			if (applicationsAction!=null && instanceConfiguration!=null) {
				long version = applicationsAction.getApplicationsConfiguration().getVersion();
				// Example: if the stored action has version 7 and the instance runs 7, the
				// acknowledgements are checked. If the instance runs 6, it has not applied version
				// 7 yet, so nothing is sent.
				if (version == instanceConfiguration.getVersion()) {
					// the instance runs the configuration of the action
					List<String> acknowledgments = applicationsAction.getAcknowledgements();
					if (acknowledgments!=null && 
							acknowledgments.contains(instanceManager.getInstance().getInstanceId())){
						// acknowledged, no need to send acknowledgement
						log.debug("Acknowledgment has already been received for action {}, no need to resend it", version);
					} else{
						log.info("Resending acknowledgment for action {}", version);
						// The event names MasterInstanceManager as its source and carries this
						// instance's id and the acknowledged version.
						this.dispatcher.getEventHandler().handle(
								new ApplicationsActionFinishedEvent("MasterInstanceManager",
										instanceManager.getInstance().getInstanceId(),
										version));
					}
				} else {
					log.info("ApplicationsAction has been updated from {} to {}, no need to resend acknowledgment", 
							instanceConfiguration.getVersion(), version);
				}
			}
		}
	}
	
	/*
	 * Whether we should trigger the master instance to perform ApplicationsAction
	 */
	boolean shouldTriggerMasterAction() {
		// An instance with no configuration counts as version 0, so under FCFS any held action
		// with a version above 0 triggers it.
		long currentVersion = 0;
		if (instanceManager.getApplicationsConfiguration()!=null) {
			currentVersion = instanceManager.getApplicationsConfiguration().getVersion();
		}
		return this.masterStrategy.shouldExecute(instanceManager.getInstance().getInstanceId(), currentVersion);
	}

	@Override
	protected void serviceStop() throws Exception {
		log.info("Stopping ApplicationsActionManager...");
		super.serviceStop();
		// Each watcher is unregistered only if it is registered, after the superclass has stopped
		// the service.
		if (this.masterActionWatcher.isRegistered()) {
			this.masterActionWatcher.unregister();
		}
		if (this.slaveActionWatcher.isRegistered()) {
			this.slaveActionWatcher.unregister();
		}
	}
	
	/*
	 * Send new ApplicationsAction to instance to perform action
	 */
	void sendApplicationsActionToInstance(ApplicationsAction applicationsAction){
		InstanceEvent instanceEvent;
		// Nothing is sent while the instance is provisioning or reprovisioning. Later serviceWork
		// passes retry for as long as the master strategy still approves.
		if (instanceManager.getState()!=InstanceState.PROVISIONING && instanceManager.getState()!=InstanceState.REPROVISIONING){
			log.debug("Sending ApplicationsAction with version {} to instance", applicationsAction.getApplicationsConfiguration().getVersion());
			// An already configured instance is reprovisioned and an unconfigured one is
			// provisioned; both events carry the action's configuration.
			if (this.instanceManager.isInstanceConfigured()) {
				instanceEvent = new InstanceReprovisionEvent(applicationsAction.getApplicationsConfiguration());
			} else {
				instanceEvent = new InstanceProvisionEvent(applicationsAction.getApplicationsConfiguration());
			}
			this.dispatcher.getEventHandler().handle(instanceEvent);
		}
	}

	@Override
	public void onUpdate(boolean forMaster) throws Exception {
		// A watcher calls this after storing a newly accepted action, and forMaster says which
		// watcher it was. The slave branch only logs, because slaves fetch the configuration
		// themselves through getApplicationsConfigurationForSlave.
		if (forMaster) {
			if (shouldTriggerMasterAction()){
				ApplicationsAction applicationsAction = this.masterActionWatcher.getApplicationsAction();
				sendApplicationsActionToInstance(applicationsAction);
			}
			
		} else {
			// slave watcher
			ApplicationsAction applicationsAction = this.slaveActionWatcher.getApplicationsAction();
			if (applicationsAction!=null){
				log.info("Received slave ApplicationsAction update for version {}", 
						applicationsAction.getApplicationsConfiguration()==null?"":applicationsAction.getApplicationsConfiguration().getVersion());
			}
		}
	}
}
