/*
 * Approves execution when the watcher holds an action with a configuration whose version is
 * strictly greater than the caller's current version.
 */
package aws157.instancecontroller.app.action;

import aws157.instancecontroller.common.record.ApplicationsAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * FCFS should execute if the action version number is larger than 
 * what the instance is executing currently
 */
public class FCFSApplicationsActionExecutionStrategy implements ApplicationsActionExecutionStrategy {
	private static Logger log = LoggerFactory.getLogger(FCFSApplicationsActionExecutionStrategy.class);
	private final ApplicationsActionWatcher applicationsActionWatcher;
	
	public FCFSApplicationsActionExecutionStrategy(
			ApplicationsActionWatcher applicationsActionWatcher){
		this.applicationsActionWatcher = applicationsActionWatcher;
	}
	@Override
	public boolean shouldExecute(String instanceId, long currentVersion) {
		try {
			ApplicationsAction applicationsAction = this.applicationsActionWatcher.getApplicationsAction();
			// Example: with a held version 5, current 4 gives true and current 5 or 6 gives false.
			// A missing action or configuration, or an exception from the watcher, also gives
			// false, so a failed read never triggers execution.
			if (applicationsAction==null || applicationsAction.getApplicationsConfiguration()==null) {
				return false;
			} else 
				return applicationsAction.getApplicationsConfiguration().getVersion() > currentVersion;
		} catch (Exception e) {
			log.error("Failed to fetch ApplicationsAction", e);
			return false;
		}
	}
}
