/*
 * Mutable holder for a quorum's readiness flag and its bind information; ready reads false until
 * it is set.
 */
package aws157.instancecontroller.server.status;

public class QuorumStatus {
	private boolean ready;

	private String bindInformation;

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public String getBindInformation() {
		return bindInformation;
	}

	public void setBindInformation(String bindInformation) {
		this.bindInformation = bindInformation;
	}

}
