package aws157.instancecontroller.app.action;

/*
 * ApplicationsActionUpdateListener receives executable ApplicationsAction update event
 */
public interface ApplicationsActionUpdateListener {
	/**
	 * forMaster is true for the master watcher's update, false for the slave watcher's.
	 */
	public void onUpdate(boolean forMaster) throws Exception;
}
