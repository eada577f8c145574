/*
 * Identifies a component attempt by component name, id and host instance id, and joins them into a
 * single string key.
 */
package aws157.instancecontroller.common.record;

import aws157.instancecontroller.util.RecordFactory;

public abstract class ComponentInstanceAttemptId {
    /**
     * Sets name, id and instance id, then calls build().
     */
    public static ComponentInstanceAttemptId newInstance(String name, String id, String instanceId) {
        ComponentInstanceAttemptId componentInstanceAttemptId = RecordFactory.newRecord(
                ComponentInstanceAttemptId.class);
        componentInstanceAttemptId.setName(name);
        componentInstanceAttemptId.setId(id);
        componentInstanceAttemptId.setInstanceId(instanceId);
        componentInstanceAttemptId.build();
        return componentInstanceAttemptId;
    }

    public static ComponentInstanceAttemptId newInstance(byte[] bytes) {
        return RecordFactory.newRecord(ComponentInstanceAttemptId.class, bytes);
    }

    public abstract String getName();

    public abstract void setName(String name);

    public abstract String getId();

    public abstract void setId(String id);

    public abstract String getInstanceId();

    public abstract void setInstanceId(String instanceId);

    protected abstract void build();

    public abstract byte[] toBytes();

    /**
     * Joins the three parts with underscores; for example, zk, 1 and i-9 give zk_1_i-9, and a null
     * part appears as the text null.
     */
    public String toID() {
        return getName() + "_" + getId() + "_" + getInstanceId();
    }
}
