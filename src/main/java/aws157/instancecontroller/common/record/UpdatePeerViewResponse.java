/*
 * Carries the result of a peer view update for one host: its instance id, an error message and the
 * list of Instances it reports, as a RecordFactory record.
 */
package aws157.instancecontroller.common.record;

import aws157.instancecontroller.util.RecordFactory;

import java.util.List;

public abstract class UpdatePeerViewResponse {
    /**
     * Stores all three values as given, then calls build(); nothing here requires error or
     * instances to be set.
     */
    public static UpdatePeerViewResponse newInstance(String instanceId,
                                                     String error,
                                                     List<Instance> instances) {
        UpdatePeerViewResponse updatePeerViewResponse = RecordFactory.newRecord(UpdatePeerViewResponse.class);
        updatePeerViewResponse.setInstanceId(instanceId);
        updatePeerViewResponse.setError(error);
        updatePeerViewResponse.setInstances(instances);
        updatePeerViewResponse.build();
        return updatePeerViewResponse;
    }

    /**
     * Passes the bytes to RecordFactory without setters or build().
     */
    public static UpdatePeerViewResponse newInstance(byte[] bytes) {
        return RecordFactory.newRecord(UpdatePeerViewResponse.class, bytes);
    }

    public abstract String getInstanceId();

    public abstract void setInstanceId(String instanceId);

    public abstract String getError();

    public abstract void setError(String error);

    public abstract List<Instance> getInstances();

    public abstract void setInstances(List<Instance> instances);

    protected abstract void build();

    public abstract byte[] toBytes();
}
