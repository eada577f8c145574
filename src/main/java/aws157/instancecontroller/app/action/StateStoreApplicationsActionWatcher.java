/*
 * Keeps the latest ApplicationsAction for either the master or the slave key of the StateStore,
 * and notifies a listener whenever it accepts a new one. Actions arrive three ways: the stored
 * value read right after registration, watch callbacks through handle, and explicit polls through
 * checkApplicationsAction. An action is accepted only if this EC2 instance's id is among its
 * candidates. Once one is held, a new action is accepted only if its configuration version is
 * higher than the held one.
 */
package aws157.instancecontroller.app.action;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.ApplicationsAction;
import aws157.instancecontroller.statestore.AbstractStateStoreWatcher;
import aws157.instancecontroller.statestore.StateStore;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateStoreApplicationsActionWatcher extends AbstractStateStoreWatcher implements ApplicationsActionWatcher {
	private static Logger log = LoggerFactory.getLogger(StateStoreApplicationsActionWatcher.class);
	/**
	 * Selects the store key, which store getter is read, and the flag passed to the listener.
	 */
	private final boolean forMaster;
	private final ApplicationsActionUpdateListener applicationsActionUpdateListener;
	/**
	 * Declared volatile so that a write made in the watch callback is visible to other threads
	 * reading it, such as the strategies calling getApplicationsAction.
	 */
	private volatile ApplicationsAction applicationsAction;
	
	public StateStoreApplicationsActionWatcher(Context context, boolean forMaster, ApplicationsActionUpdateListener applicationsActionUpdateListener) {
		super(context, forMaster?"ApplicationsActionForMaster":"ApplicationsActionForSlave");
		this.forMaster = forMaster;
		this.applicationsActionUpdateListener = applicationsActionUpdateListener;
	}
	
	@Override
	protected void handlePostRegister(StateStore stateStore) throws Exception {
		ApplicationsAction action = this.forMaster?stateStore.getApplicationsActionForMaster():stateStore.getApplicationsActionForSlave();
		processApplicationsNewAction(action);
	}
	
	/*
	 * Process new operation only when we are in the list of candidates, then store it and trigger new event
	 */
	void processApplicationsNewAction(ApplicationsAction action) throws Exception {
		// Null actions and actions without a configuration are dropped silently. A non-null action
		// with a null or empty candidate list throws IllegalArgumentException from Preconditions.
		if (action!=null && action.getApplicationsConfiguration()!=null) {
			List<String> candidates = action.getCandidates();
			Preconditions.checkArgument(candidates!=null && !candidates.isEmpty(), "Candidates cannot be empty");
			if (candidates.contains(context.getEc2Metadata().getInstanceId())) {
				log.info("I am part of the candidates: {}, processing ApplicationsConfiguration {}", Joiner.on(",").join(candidates), action.getApplicationsConfiguration().getVersion());
				// The action is stored before onUpdate because the listener reads it back through
				// getApplicationsAction.
				this.applicationsAction = action;
				this.applicationsActionUpdateListener.onUpdate(this.forMaster);
				
			} else{
				log.info("I am not part of the candidates: {}, skip ApplicationsConfiguration {}", Joiner.on(",").join(candidates), action.getApplicationsConfiguration().getVersion());
			}
		}
	}
	
	/*
	 * Check if we should process the new ApplicationsAction. Do it for newer ApplicationsConfiguration 
	 */
	void processApplicationsAction(ApplicationsAction action) throws Exception {
		// With nothing held, or an incoming action lacking a configuration, the version comparison
		// is skipped, and processApplicationsNewAction drops the null or configuration-less case.
		// Example: with version 4 held, an incoming 5 is processed, while an incoming 4 or 3 is
		// logged and ignored.
		if (this.applicationsAction==null || action==null || action.getApplicationsConfiguration()==null) {
			processApplicationsNewAction(action);
		}
		else if (action.getApplicationsConfiguration().getVersion() > this.applicationsAction.getApplicationsConfiguration().getVersion()) {
			processApplicationsNewAction(action);
		} else {
			log.info("Received ApplicationsAction with version {}, while last processed version was {}. Ignoring...", 
					action.getApplicationsConfiguration().getVersion(), this.applicationsAction.getApplicationsConfiguration().getVersion());
		}
	}

	@Override
	public ApplicationsAction getApplicationsAction() throws Exception {
		return this.applicationsAction;
	}

	@Override
	public void checkApplicationsAction() throws Exception {
		ApplicationsAction action = this.forMaster?context.getStateStore().getApplicationsActionForMaster():context.getStateStore().getApplicationsActionForSlave();
		processApplicationsAction(action);
		
	}

	@Override
	public void handle(String key, byte[] value) {
		// Null or empty payloads, and payloads that newInstance does not turn into an action, are
		// logged and dropped. Processing failures are caught and logged, so no exception leaves
		// the callback.
		if (value!=null && value.length!=0) {
			ApplicationsAction applicationsAction = ApplicationsAction.newInstance(value);
			if (applicationsAction!=null) {
				log.info("ApplicationsActionWatcher {} received ApplicationsAction version {}", getId(), 
						applicationsAction.getApplicationsConfiguration()==null?"unknown":applicationsAction.getApplicationsConfiguration().getVersion());
				try {
					processApplicationsAction(applicationsAction);
				} catch (Exception e) {
					log.error("Failed to process ApplicationsAction: \n{}", applicationsAction, e);
				}
			} else {
				log.warn("ApplicationsAction is null");
			}
		} else {
			log.warn("ApplicationsActionWatcher {} received empty ApplicationsAction", getId());
		}
	}
}
