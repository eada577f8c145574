/*
 * Abstract record of one attempt to run an Applications group. It holds the attempt's timestamp,
 * HA flag, state, candidate instances, configuration, and the per-component attempts for servers
 * and clients. Instances come from RecordFactory, either assembled by newInstance, which sets
 * every field and then calls build, or decoded from bytes.
 */
package aws157.instancecontroller.common.record;

import aws157.instancecontroller.util.RecordFactory;

import java.util.List;

public abstract class ApplicationsAttempt {
	/**
	 * Creates a new ApplicationsAttempt record.
	 */
	public static ApplicationsAttempt newInstance(
	    long timestamp, boolean haEnabled, Applications applications,
	    ApplicationsState appState, List<Instance> candidates, ApplicationsConfiguration appsConf,
			List<ComponentInstanceAttempt> serverComponentInstanceAttempts, List<ComponentInstanceAttempt> clientComponentInstanceAttempts) {
		ApplicationsAttempt appAttempt = RecordFactory.newRecord(ApplicationsAttempt.class);
		appAttempt.setTimestamp(timestamp);
		appAttempt.setHAEnabled(haEnabled);
		appAttempt.setApplications(applications);
		appAttempt.setState(appState);
		appAttempt.setCandidates(candidates);
		appAttempt.setApplicationsConfiguration(appsConf);
		// Server and client attempts are kept in separate lists, matching the server/client split
		// in Applications.
		appAttempt.setServerComponentAttempts(serverComponentInstanceAttempts);
		appAttempt.setClientComponentAttempts(clientComponentInstanceAttempts);
		// build is called only after every setter has run; its contract requires at least the
		// timestamp and candidates.
		appAttempt.build();
		return appAttempt;
	}

	public static ApplicationsAttempt newInstance(byte[] bytes) {
		return RecordFactory.newRecord(ApplicationsAttempt.class, bytes);
	}
	
	public abstract long getTimestamp();
	public abstract void setTimestamp(long timestamp);
	
	public abstract boolean isHAEnabled();
	public abstract void setHAEnabled(boolean haEnabled);
	
	public abstract Applications getApplications();
	public abstract void setApplications(Applications applications);
	
	public abstract ApplicationsState getState();
	public abstract void setState(ApplicationsState appState);
	
	public abstract List<Instance> getCandidates();
	public abstract void setCandidates(List<Instance> candidates);
	
	public abstract ApplicationsConfiguration getApplicationsConfiguration();
	public abstract void setApplicationsConfiguration(ApplicationsConfiguration appsConf);
	
	public abstract List<ComponentInstanceAttempt> getServerComponentAttempts();
	public abstract void setServerComponentAttempts(List<ComponentInstanceAttempt> serverComponentAttempts);
	
	public abstract List<ComponentInstanceAttempt> getClientComponentAttempts();
	public abstract void setClientComponentAttempts(List<ComponentInstanceAttempt> clientComponentAttempts);
	
	// Ensure setTimestamp() and setCandidates() have been called
	protected abstract void build();
	
	public abstract byte[] toBytes();
}
