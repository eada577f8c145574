/*
 * Mutable holder for a coordinator's status: a readiness flag, its HA state and the names of its
 * active instances.
 */
package aws157.instancecontroller.server.status;

import aws157.instancecontroller.coordinator.HAState;

import java.util.List;

public class CoordinatorStatus {
	private boolean		  ready;
	private HAState		  haState;
	/**
	 * Unlike the other fields this one is package-private, so code in the same package can reach
	 * it without the accessors.
	 */
	List<String>		  activeInstances;

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public HAState getHaState() {
		return haState;
	}

	public void setHaState(HAState haState) {
		this.haState = haState;
	}

	public List<String> getActiveInstances() {
		return activeInstances;
	}

	public void setActiveInstances(List<String> activeInstances) {
		this.activeInstances = activeInstances;
	}
}
