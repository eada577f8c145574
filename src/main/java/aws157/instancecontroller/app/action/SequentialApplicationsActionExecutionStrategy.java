/*
 * Keeps the watcher it is given, but every shouldExecute call throws a RuntimeException. When this
 * strategy is configured, that exception propagates out of the manager's execution checks, since
 * shouldTriggerMasterAction does not catch it.
 */
package aws157.instancecontroller.app.action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Execute the master instance one by one according to group's order
 */
public class SequentialApplicationsActionExecutionStrategy implements ApplicationsActionExecutionStrategy {
	private static Logger log = LoggerFactory.getLogger(SequentialApplicationsActionExecutionStrategy.class);
	private final ApplicationsActionWatcher applicationsActionWatcher;
	
	public SequentialApplicationsActionExecutionStrategy(
			ApplicationsActionWatcher applicationsActionWatcher){
		this.applicationsActionWatcher = applicationsActionWatcher;
	}
	@Override
	public boolean shouldExecute(String instanceId, long currentVersion) {
		throw new RuntimeException("Not implemented");		
	}
}
