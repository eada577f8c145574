/*
 * Adds a pool of scheduled daemon threads to the base service lifecycle. The pool is sized by
 * threadCount when the service is initialised and shut down at once on stop.
 */
package aws157.instancecontroller.service;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.DaemonThreadFactory;

import java.util.concurrent.ScheduledExecutorService;

public class SchedulableService extends AbstractService{
	
	protected int threadCount;
	
	protected ScheduledExecutorService executor;
	
	public SchedulableService(String name, int threadCount){
		super(name);
		this.threadCount = threadCount;
	}
	
	protected void serviceInit(Context context) throws Exception{
		super.serviceInit(context);
		executor = DaemonThreadFactory.createDaemonpool(getName(), this.threadCount);
	}
	
	protected void serviceStop() throws Exception{
		super.serviceStop();
		// The executor is created only in serviceInit, so a stop that runs without init finds
		// nothing to shut down.
		if(executor != null){
			executor.shutdownNow();
		}
	}
	
	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		// The pool size is fixed once init has built the executor, so changes after NOTINITED are
		// rejected.
		if (!isInState(STATE.NOTINITED)) {
			throw new IllegalStateException("Can't update threadCount, "
					+ getName() + " has been already initialized");
		}
		this.threadCount = threadCount;
	}

	
}
