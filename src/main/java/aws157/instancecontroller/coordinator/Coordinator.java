/*
 * Defines how an instance coordinates with its peers: readiness, named locks, HA state, active
 * instances and master instance records, plus the leader-election callbacks it inherits.
 */
package aws157.instancecontroller.coordinator;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.quorum.LeaderElectorCallback;

import java.util.Collection;
import java.util.List;

public interface Coordinator extends LeaderElectorCallback {
    public boolean isReady();
    /**
     * LocalCoordinator rejects a blank name and returns the same lock for a repeated name.
     */
    public Lock createLock(String lockName);
    public HAState getHAState();
    public List<Instance> getActiveInstances() throws Exception;
    public void refreshMyState() throws Exception;
    public Collection<InstanceControllerProtos.MasterInstanceRecord> getMasterInstanceRecords() throws Exception;
    public void saveMyMasterInstanceRecord(InstanceControllerProtos.MasterInstanceRecord myRecord) throws Exception;
}
