package aws157.instancecontroller.app.action;

import aws157.instancecontroller.common.record.ApplicationsConfiguration;

/*
 * Applications Action manager which handles applications action request from
 * StateStore
 */
public interface ApplicationsActionManager {	
	/*
	 * When a slave instance requests configuration, check if we should
	 * pass the configuration of the slave ApplicationsAction.
	 */
	ApplicationsConfiguration getApplicationsConfigurationForSlave(String instanceId, long currentVersion) throws Exception;
}
