package aws157.instancecontroller.app.action;

/*
 * Execution strategy to perform ApplicationsAction, can be first came first execute, or sequential, 
 * or rolling
 */
public interface ApplicationsActionExecutionStrategy {
	/*
	 * Check for whether an instance should execute the action
	 */
	public boolean shouldExecute(String instanceId, long currentVersion) ;
}
