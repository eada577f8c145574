/*
 * Keeps the watcher it is given, but every shouldExecute call throws a RuntimeException. When this
 * ROLLING strategy is configured, that exception propagates out of the manager's execution checks,
 * which do not catch it.
 */
package aws157.instancecontroller.app.action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Token based rolling upgrade, should execute when the token has been assigned to me
 */
public class TokenBasedApplicationsActionExecutionStrategy implements ApplicationsActionExecutionStrategy {
	private static Logger log = LoggerFactory.getLogger(TokenBasedApplicationsActionExecutionStrategy.class);
	private final ApplicationsActionWatcher applicationsActionWatcher;
	
	public TokenBasedApplicationsActionExecutionStrategy(
			ApplicationsActionWatcher applicationsActionWatcher){
		this.applicationsActionWatcher = applicationsActionWatcher;
	}
	@Override
	public boolean shouldExecute(String instanceId, long currentVersion) {
		throw new RuntimeException("Not Implemented");
	}
}
