package aws157.instancecontroller.common.record;

/**
 * Every constant needs a case in ApplicationsEvent.toRecord, which throws for types it does not
 * handle, and in fromRecord, which returns null for them.
 */
public enum ApplicationsEventType {
	/** 
	 * Transition the application state from STARTING to INITIALIZING.
	 * Generated when the AM gets the first heartbeat(newRegistration) from all the ComponentInstances.
	 * Transition the componentState for all the registered componentInstances to INITIALIZING.
	 * Set AppAttempt.applicationsConfiguration to ApplicationsConfiguration
	 * Set the host information for all the registered componentInstances in the
	 * Topology for this newly generated ApplicationsConfiguration.
	 */
	APPLICATIONS_ALLOCATED,
	/**
	 * Transition the componentState of the corresponding componentInstances to
	 * READY. This will be generated when the AM gets a heartbeat from a
	 * componentInstance with STATUSUPDATE status and newStatus==READY;
	 * 
	 * Check if all registered componentInstances are in READY state:
	 *   Transition the application state from INITIALIZING to RUNNING if 
	 *   all the registered componentInstances are in the READY state.
	 */
	COMPONENT_CONFIGURED,
	/** This will be generated as a result of any heartbeat from a componentInstance. */
	COMPONENT_FAILED,
	/** Transition the state of the application to RUNNING. */
	APPLICATIONS_READY,
	/** Transition the state of all the registered componentInstances to FAILED. */
	APPLICATIONS_TIMEOUT,
	/**
	 * Transition the state of all the registered componentInstances to FAILED.
	 * Update the final state of the application attempt to FAILED
	 */
	APPLICATIONS_FAILED,
	/**
	 * Update AppAttempt.applicationsConfiguration to this newly created ApplicationsConfiguration.
	 * Set state of new componentInstances to INITIALIZING and the rest to UPDATING. 
	 * Set the host information for all the registered componentInstances in the
	 * Topology for this newly generated ApplicationsConfiguration.
	 */
	APPLICATIONS_REALLOCATED,
	/**
	 * Generated when the AM gets a STATUSUPDATE from a componentInstance with 
	 * isUpdateSucessful==true and newStatus==UPDATED:
	 * Transition the componentState of the componentInstance that sent
	 * this heartbeat to READY;
	 * Check if all registered componentInstances are in READY state:
	 *   Transition the application state to RUNNING if all the registered
	 *   componentInstances are in the READY state.
	 */
	COMPONENT_RECONFIGURED,
	/** Transition the state of all the registered componentInstances to FAILED. */
	SHUTDOWN,
	/**
	 * Sync the state of ComponentInstances belong to this application attempt 
	 * after a recovery.
	 */
	SYNC_STATE,
	/**
	 * Carries an instance id and a version, the same pair ACTION_FINISHED carries.
	 */
	ACTION_STARTED,
	ACTION_FINISHED
}
