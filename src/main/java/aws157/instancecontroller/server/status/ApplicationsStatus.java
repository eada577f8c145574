/*
 * Mutable holder for an applications status report: the distribution type, the enabled component
 * names, the applications state record and the candidate names, each read and written through
 * plain accessors.
 */
package aws157.instancecontroller.server.status;

import aws157.instancecontroller.common.record.ApplicationsState;
import aws157.instancecontroller.distribution.DistributionType;

import java.util.List;

public class ApplicationsStatus {
	private DistributionType distributionType;

	private List<String> enabledComponents;

	private ApplicationsState applicationsState;

	/**
	 * The setters store the given references without copying or null checks. A caller that later
	 * changes a list it passed in will see that change through the getter.
	 */
	private List<String> candidates;

	public DistributionType getDistributionType() {
		return distributionType;
	}

	public void setDistributionType(DistributionType distributionType) {
		this.distributionType = distributionType;
	}

	public List<String> getEnabledComponents() {
		return enabledComponents;
	}

	public void setEnabledComponents(List<String> enabledComponents) {
		this.enabledComponents = enabledComponents;
	}

	public ApplicationsState getApplicationsState() {
		return applicationsState;
	}

	public void setApplicationsState(ApplicationsState applicationsState) {
		this.applicationsState = applicationsState;
	}

	public List<String> getCandidates() {
		return candidates;
	}

	public void setCandidates(List<String> candidates) {
		this.candidates = candidates;
	}
}
