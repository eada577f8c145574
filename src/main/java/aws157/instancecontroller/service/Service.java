/*
 * Lifecycle contract for named services that are inited with a context, then started, stopped and
 * closed, and that report their current state.
 */
package aws157.instancecontroller.service;

import aws157.instancecontroller.common.Context;

import java.io.Closeable;
import java.io.IOException;

public interface Service extends Closeable{
	
	public void init(Context context);
	
	public void start();
	
	public void stop();
	
	Exception stopQuietly();

	@Override
	void close() throws IOException;
	
	public String getName();
	
	public Context getContext();
	
	public STATE getServiceState();
	
	public boolean isInState(STATE state);
	
	/**
	 * The states are declared in lifecycle order. value ranks them from 0 to 3, and toString
	 * returns the state name.
	 */
	public enum STATE{
		NOTINITED(0,"NOTINITED"),
		INITED(1, "INITED"),
		STARTED(2,"STARTED"),
		STOPPED(3,"STOPPED");
		private final int value;
		
		private final String statename;
		
		private STATE(int value,String name){
			this.value = value;
			this.statename = name;
		}
		
		public int getValue() {
			return value;
		}
		
		public String toString(){
			return statename;
		}
	}
	
}
