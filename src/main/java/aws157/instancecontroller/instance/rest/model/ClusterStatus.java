/*
 * Plain mutable bean of status fields with one getter and setter per field and no logic or
 * validation. Nothing here ties fields together, so callers must keep related values, such as the
 * leader instance id and leader DNS name, consistent themselves.
 */
package aws157.instancecontroller.instance.rest.model;

import java.util.List;

public class ClusterStatus {
    /**
     * Under JavaBean naming the is/set pair makes this property master rather than isMaster;
     * stateStoreReady and coordinatorReady follow the same pattern.
     */
    private boolean isMaster;
    private String instanceId;
    private String privateDnsName;
    private String haState;
    private String leaderInstanceId;
    private String leaderDnsName;
    private boolean isStateStoreReady;
    private boolean isCoordinatorReady;
    /**
     * List fields start as null, not empty, until a setter is called.
     */
    private List<String> candidates;
    private List<String> activeMasters;
    /**
     * Numeric and boolean fields default to zero and false, so an unset version reads as 0 and
     * cannot be told apart from a real version 0.
     */
    private long instanceConfigVersion;
    /**
     * State fields are plain strings, so no set of allowed values is enforced here.
     */
    private String instanceState;
    private String localStartupState;
    private long appsVersion;
    private String applicationState;
    private List<String> serverAttempts;
    private String message;

    public boolean isMaster() {
        return isMaster;
    }

    public void setMaster(boolean master) {
        isMaster = master;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getLeaderInstanceId() {
        return leaderInstanceId;
    }

    public void setLeaderInstanceId(String leaderInstanceId) {
        this.leaderInstanceId = leaderInstanceId;
    }

    public String getLeaderDnsName() {
        return leaderDnsName;
    }

    public void setLeaderDnsName(String leaderDnsName) {
        this.leaderDnsName = leaderDnsName;
    }

    public String getHaState() {
        return haState;
    }

    public void setHaState(String haState) {
        this.haState = haState;
    }

    public boolean isStateStoreReady() {
        return isStateStoreReady;
    }

    public void setStateStoreReady(boolean stateStoreReady) {
        isStateStoreReady = stateStoreReady;
    }

    public boolean isCoordinatorReady() {
        return isCoordinatorReady;
    }

    public void setCoordinatorReady(boolean coordinatorReady) {
        isCoordinatorReady = coordinatorReady;
    }

    public List<String> getCandidates() {
        return candidates;
    }

    /**
     * Setters store the given list reference itself, so later changes made by the caller show
     * through this object.
     */
    public void setCandidates(List<String> candidates) {
        this.candidates = candidates;
    }

    public List<String> getActiveMasters() {
        return activeMasters;
    }

    public String getPrivateDnsName() {
        return privateDnsName;
    }

    public void setPrivateDnsName(String privateDnsName) {
        this.privateDnsName = privateDnsName;
    }

    public void setActiveMasters(List<String> activeMasters) {
        this.activeMasters = activeMasters;
    }

    public long getInstanceConfigVersion() {
        return instanceConfigVersion;
    }

    public void setInstanceConfigVersion(long instanceConfigVersion) {
        this.instanceConfigVersion = instanceConfigVersion;
    }

    public long getAppsVersion() {
        return appsVersion;
    }

    public void setAppsVersion(long appsVersion) {
        this.appsVersion = appsVersion;
    }

    public String getApplicationState() {
        return applicationState;
    }

    public void setApplicationState(String applicationState) {
        this.applicationState = applicationState;
    }

    public String getInstanceState() {
        return instanceState;
    }

    public void setInstanceState(String instanceState) {
        this.instanceState = instanceState;
    }

    public String getLocalStartupState() {
        return localStartupState;
    }

    public void setLocalStartupState(String localStartupState) {
        this.localStartupState = localStartupState;
    }

    public List<String> getServerAttempts() {
        return serverAttempts;
    }

    public void setServerAttempts(List<String> serverAttempts) {
        this.serverAttempts = serverAttempts;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
