package aws157.instancecontroller.server.status;

/**
 * Mutable status holder; ready stays false until set.
 */
public class StateStoreStatus {
	private boolean ready;

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

}
