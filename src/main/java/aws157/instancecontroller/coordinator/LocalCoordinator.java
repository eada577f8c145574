package aws157.instancecontroller.coordinator;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.service.AbstractService;
import aws157.instancecontroller.statestore.StateStore;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an InMemoryCoordinator which provides an autonomous InstanceController.
 */
public class LocalCoordinator extends AbstractService implements Coordinator {

  private static Logger log = LoggerFactory.getLogger(LocalCoordinator.class);

  /**
   * Set only after the base service has started and cleared before it stops, so isReady is false
   * during either step.
   */
  private volatile boolean ready;

  private final HAService haService;
  /**
   * Always holds only this instance.
   */
  private List<Instance> activeInstances;
  private volatile InstanceControllerProtos.MasterInstanceRecord masterRecord = null;
  private volatile HAState haState;
  /**
   * Guarded by the synchronized createLock; entries are never removed.
   */
  private Map<String, Lock> locks;
  private final Instance myInstance;

  public LocalCoordinator(Context context, HAService haService, Instance myInstance) {
    super("Coordinator");
    this.haService = haService;
    this.myInstance = myInstance;
    this.activeInstances = Lists.newArrayList(myInstance);
    this.haState = HAState.NEUTRAL;
    this.locks = new HashMap<>();
  }

  @Override
  protected void serviceInit(Context config)
      throws Exception {
      super.serviceInit(config);
  }

  @Override
  protected void serviceStart() throws Exception {
      super.serviceStart();
      ready = true;
      log.info("LocalCoordinator started.");
  }

  @Override
  protected void serviceStop() throws Exception {
      ready = false;
      super.serviceStop();
  }

  /**
   * Is the coordinator ready
   *
   * @return true if it's ready
   */
  @Override
  public boolean isReady() {
      return this.ready;
  }

  /**
   * Create a new lock. When given the same name, same lock would be returned
   *
   * @param name lock name
   * @return lock
   */
  @Override
  synchronized public Lock createLock(String name) {
      // A null or blank name throws IllegalArgumentException.
      Preconditions.checkArgument(StringUtils.isNotBlank(name));

      // Repeat names return the same LocalLock, so every caller in this process shares one mutual
      // exclusion.
      Lock lock = locks.get(name);
      if (lock == null) {
          lock = new LocalLock();
          locks.put(name, lock);
          log.info("LocalCoordinator has created {} locks.", locks.size());
      }

      return lock;
  }

  /**
   * Get current HA state
   *
   * @return HAState
   */
  @Override
  public HAState getHAState() {
      return haState;
  }

  /**
   * Get list of active instances.
   *
   * @return active instances
   */
  @Override
  public List<Instance> getActiveInstances() {
      // Since it's a single instance (will become the leader) case, we only return this instance
      return activeInstances;
  }

  /**
   * Refresh state of the local instance; nothing to do for a single instance
   */
  @Override
  public void refreshMyState() {
  }

  @Override
  synchronized public void becomeLeader() throws Exception {
      // Runs first, so if the transition throws, the state store and haState stay unchanged.
      haService.transitionToLeader();

      final StateStore stateStore = getContext().getStateStore();
      // Without a ready state store the leader is not recorded, yet haState still becomes LEADER.
      if ((stateStore != null) && stateStore.isReady()) {
          log.info("Setting leader instance to myself: {}", myInstance.getInstanceId());
          stateStore.setLeader(myInstance);
      }

      // Set last, so readers see LEADER only once the transition has finished.
      haState = HAState.LEADER;
  }

  @Override
  synchronized public void becomeFollower() throws Exception {
      // A single instance is always the leader, so this always throws.
      throw new UnsupportedOperationException("Instance can never become a follower in single master case");
  }

  @Override
  public Collection<InstanceControllerProtos.MasterInstanceRecord> getMasterInstanceRecords() throws Exception {
      Collection<InstanceControllerProtos.MasterInstanceRecord> masters = new ArrayList<InstanceControllerProtos.MasterInstanceRecord>();

      // Only our own record is known, since we're the master.
      InstanceControllerProtos.MasterInstanceRecord tempRecord = masterRecord;
      // The volatile field is read once into tempRecord, so the null check and the add see the
      // same record.
      if (tempRecord != null) {
          masters.add(tempRecord);
      }

      return masters;
  }

  /**
   * Replaces any earlier record; saving null makes getMasterInstanceRecords return an empty
   * collection.
   */
  @Override
  public void saveMyMasterInstanceRecord(InstanceControllerProtos.MasterInstanceRecord myRecord) throws Exception {
      // Simply keep it stored since we know we're the master.
      masterRecord = myRecord;
  }
}
