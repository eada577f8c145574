package aws157.instancecontroller.server.status;

/**
 * Mutable status holder; queueSize stays 0 until set.
 */
public class DispatcherStatus {
	private int queueSize;

	public int getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

}
