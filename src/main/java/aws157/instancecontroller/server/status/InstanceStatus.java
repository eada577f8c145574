/*
 * Plain getter and setter pairs over four fields, with no checks and no synchronization, so a
 * value written on one thread has no guaranteed visibility on another.
 */
package aws157.instancecontroller.server.status;

import aws157.instancecontroller.common.record.InstanceState;

/**
 * Mutable status holder; unset fields stay null, and configured stays false.
 */
public class InstanceStatus {
	private String instanceId;

	private String privateDnsName;

	/**
	 * Primitive, so unlike the other fields it can never be null.
	 */
	private boolean configured;

	/**
	 * Whatever state was last set; nothing here checks moves between states.
	 */
	private InstanceState instanceState;

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getPrivateDnsName() {
		return privateDnsName;
	}

	public void setPrivateDnsName(String privateDnsName) {
		this.privateDnsName = privateDnsName;
	}

	public boolean isConfigured() {
		return configured;
	}

	public void setConfigured(boolean configured) {
		this.configured = configured;
	}

	public InstanceState getInstanceState() {
		return instanceState;
	}

	public void setInstanceState(InstanceState instanceState) {
		this.instanceState = instanceState;
	}

}
