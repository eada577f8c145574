/*
 * Defines a watcher that can be registered and unregistered, reports whether it is registered,
 * hands out the last ApplicationsAction it accepted, and can be told to re-read the action on
 * demand.
 */
package aws157.instancecontroller.app.action;

import aws157.instancecontroller.common.record.ApplicationsAction;

/*
 * Watcher to monitor ApplicationsAction change
 */
public interface ApplicationsActionWatcher {
	
	public boolean register();
	
	public void unregister();
	
	public boolean isRegistered();
	
	public ApplicationsAction getApplicationsAction() throws Exception;
	
	public void checkApplicationsAction() throws Exception;
	
}
