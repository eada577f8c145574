/*
 * Tracks the progress of an action on one host. It holds the instance id, the action version,
 * whether the action has finished, the server-side and client-side component attempts as separate
 * lists, and the last update time.
 */
package aws157.instancecontroller.common.record;

import aws157.instancecontroller.util.RecordFactory;

import java.util.List;

public abstract class InstanceAttempt {
    /**
     * Unlike ComponentInstanceAttempt, this factory takes no timestamp of its own: lastUpdateTime
     * is stored exactly as passed. The two attempt lists go to setServerComponentAttempts and
     * setClientComponentAttempts in that order, so swapping the arguments silently swaps their
     * roles. build() runs after every setter.
     */
    public static InstanceAttempt newInstance(String instanceId,
                                              long actionVersion,
                                              boolean actionFinished,
                                              List<ComponentInstanceAttempt> serverComponentInstanceAttempts,
                                              List<ComponentInstanceAttempt> clientComponentInstanceAttempts,
                                              long lastUpdateTime) {
        InstanceAttempt attempt = RecordFactory.newRecord(InstanceAttempt.class);
        attempt.setInstanceId(instanceId);
        attempt.setActionVersion(actionVersion);
        attempt.setActionFinished(actionFinished);
        attempt.setServerComponentAttempts(serverComponentInstanceAttempts);
        attempt.setClientComponentAttempts(clientComponentInstanceAttempts);
        attempt.setLastUpdateTime(lastUpdateTime);
        attempt.build();
        return attempt;
    }

    /**
     * Hands the bytes to RecordFactory; no setters or build() run here.
     */
    public static InstanceAttempt newInstance(byte[] bytes) {
        return RecordFactory.newRecord(InstanceAttempt.class, bytes);
    }

    public abstract String getInstanceId();

    public abstract void setInstanceId(String instanceId);

    public abstract long getActionVersion();

    public abstract void setActionVersion(long actionVersion);

    public abstract boolean isActionFinished();

    public abstract void setActionFinished(boolean actionFinished);

    public abstract List<ComponentInstanceAttempt> getServerComponentAttempts();

    public abstract void setServerComponentAttempts(List<ComponentInstanceAttempt> serverComponentAttempts);

    public abstract List<ComponentInstanceAttempt> getClientComponentAttempts();

    public abstract void setClientComponentAttempts(List<ComponentInstanceAttempt> clientComponentAttempts);

    public abstract long getLastUpdateTime();

    public abstract void setLastUpdateTime(long lastUpdateTime);

    protected abstract void build();

    public abstract byte[] toBytes();
}
