/*
 * Mutable bean that RestHelper.buildNodeStatus fills with the local instance id and startup state,
 * the role handler's policies as strings, and the shutdown and log pusher flags.
 */
package aws157.instancecontroller.instance.rest.model;

import java.util.List;

public class NodeStatus {
    /**
     * The id is an int copied from the stored local instance state and reads 0 until set.
     */
    private int id;
    private String localStartupState;
    /**
     * Policy lists hold the toString text of each policy, one entry per policy, and stay null
     * until set.
     */
    private List<String> activePolicies;
    private List<String> activeDebuggingPolicies;
    private boolean shutdownStarted;
    private boolean logpusherDone;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLocalStartupState() {
        return localStartupState;
    }

    public void setLocalStartupState(String localStartupState) {
        this.localStartupState = localStartupState;
    }

    public List<String> getActivePolicies() {
        return activePolicies;
    }

    public void setActivePolicies(List<String> activePolicies) {
        this.activePolicies = activePolicies;
    }

    public void setActiveDebuggingPolicies(List<String> activeDebuggingPolicies) {
        this.activeDebuggingPolicies = activeDebuggingPolicies;
    }

    public boolean isShutdownStarted() {
        return shutdownStarted;
    }

    public void setShutdownStarted(boolean shutdownStarted) {
        this.shutdownStarted = shutdownStarted;
    }

    public boolean isLogpusherDone() {
        return logpusherDone;
    }

    public void setLogpusherDone(boolean logpusherDone) {
        this.logpusherDone = logpusherDone;
    }
}
