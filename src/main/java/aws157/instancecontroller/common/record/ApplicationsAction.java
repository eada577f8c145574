package aws157.instancecontroller.common.record;

import aws157.instancecontroller.util.RecordFactory;

import java.util.List;

public abstract class ApplicationsAction {
	/**
	 * This class allows either a {@link ActionType} of {@link ActionType#CONFIGURE} or {@link ActionType#RECONFIGURE}.<br>
	 * <ol>
	 * <li> If the {@link ActionType} is {@link ActionType#CONFIGURE}, the applicationsConfiguration has to
	 * be a complete configuration that is inclusive of both the previous complete configuration plus the diff with the previous complete configuration.</li>
	 * <li> If the {@link ActionType} is {@link ActionType#RECONFIGURE}, the applicationsConfiguration has to be a diff between the
	 * applications allocation of the current complete configuration being used and the one that will be applied by this
	 * configuration.</li>
	 * </ol>
	 */
	public static ApplicationsAction newInstance(ActionType actionType, 
			ApplicationsConfiguration applicationsConfiguration,
			List<String> candidates, 
			List<String> acknowledgements, 
			long creationTime, 
			long lastUpdateTime) {
		// Every field is set before build(), which requires all of them except the
		// acknowledgements, so those may be left unset.
		ApplicationsAction applicationsAction = RecordFactory.newRecord(ApplicationsAction.class);
		applicationsAction.setActionType(actionType);
		applicationsAction.setApplicationsConfiguration(applicationsConfiguration);
		applicationsAction.setCandidates(candidates);
		applicationsAction.setAcknowledgements(acknowledgements);
		applicationsAction.setCreationTime(creationTime);
		applicationsAction.setLastUpdateTime(lastUpdateTime);
		applicationsAction.build();
		return applicationsAction;
	}
	
	/**
	 * Decodes a stored record; this method does not call build().
	 */
	public static ApplicationsAction newInstance(byte[] bytes) {
		return RecordFactory.newRecord(ApplicationsAction.class, bytes);
	}
	
	/**
	 * Tells how to read getApplicationsConfiguration(): CONFIGURE means it is complete,
	 * RECONFIGURE means it is only a diff against the configuration in use. Check this before
	 * applying it.
	 */
	public abstract ActionType getActionType();
	public abstract void setActionType(ActionType actionType);
	
	public abstract ApplicationsConfiguration getApplicationsConfiguration();
	public abstract void setApplicationsConfiguration(ApplicationsConfiguration applicationsConfiguration);
	
	public abstract List<String> getCandidates();
	public abstract void setCandidates(List<String> candidates);
	
	public abstract List<String> getAcknowledgements();
	public abstract void setAcknowledgements(List<String> acknowledgements);
	
	public abstract long getCreationTime();
	public abstract void setCreationTime(long creationTime);
	
	public abstract long getLastUpdateTime();
	public abstract void setLastUpdateTime(long lastUpdateTime);
	
	// Ensure setActionType(), setApplicationsConfiguration(), setCandidates(), setCreationTime() and setLastUpdateTime() have been called
	protected abstract void build();
	
	public abstract byte[] toBytes();
}
