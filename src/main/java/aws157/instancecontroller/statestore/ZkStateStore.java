/*
 * Keeps the controller's shared state in ZooKeeper through Curator, as byte values under fixed
 * keys in one namespace. serviceWork runs again until the quorum provider is ready and a Curator
 * client connects. It then sets up the sequence counter and the candidate set, marks the store
 * ready and dispatches a ready event. After that, every read and write goes through getOrCreate,
 * which lazily starts and caches one SharedValue per key. Typed save/get methods serialize records
 * or protobuf messages to bytes, counters use optimistic versioned writes with retries, and the
 * candidate set carries each instance's attempt data.
 */
package aws157.instancecontroller.statestore;

import static aws157.instancecontroller.statestore.StateStoreUtils.EMPTY_STRING;
import static aws157.instancecontroller.statestore.StateStoreUtils.UTF_8;
import static aws157.instancecontroller.statestore.StateStoreUtils.ZERO;
import static aws157.instancecontroller.statestore.StateStoreUtils.fromBytes;
import static aws157.instancecontroller.statestore.StateStoreUtils.isNullOrEmpty;
import static aws157.instancecontroller.statestore.StateStoreUtils.toBytes;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.InstanceControllerProtos.ClusterConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.StepRunnerMetadata;
import aws157.instancecontroller.InstanceControllerProtos.StepsRunningState;
import aws157.instancecontroller.app.ApplicationsEvent;
import aws157.instancecontroller.common.record.ApplicationsAction;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.ApplicationsAttempt;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceAttempt;
import aws157.instancecontroller.event.Dispatcher;
import aws157.instancecontroller.metrics.MetricsStateStoreReadyEvent;
import aws157.instancecontroller.quorum.CandidateSet;
import aws157.instancecontroller.quorum.CandidateSetCallback;
import aws157.instancecontroller.quorum.CuratorQuorumProvider;
import aws157.instancecontroller.quorum.NamespaceAware;
import aws157.instancecontroller.quorum.NamespaceUtils;
import aws157.instancecontroller.service.SingleThreadedService;
import aws157.instancecontroller.util.SizeUtil;

import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.atomic.AtomicValue;
import org.apache.curator.framework.recipes.atomic.DistributedAtomicLong;
import org.apache.curator.framework.recipes.shared.SharedValue;
import org.apache.curator.framework.recipes.shared.SharedValueListener;
import org.apache.curator.framework.recipes.shared.SharedValueReader;
import org.apache.curator.framework.recipes.shared.VersionedValue;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.retry.BoundedExponentialBackoffRetry;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements NamespaceAware with a constant namespace, so every state store path and the candidate
 * set path share the same prefix.
 */
public class ZkStateStore  extends SingleThreadedService implements StateStore, NamespaceAware {
  private static Logger log = LoggerFactory.getLogger(ZkStateStore.class);
  /**
   * The connection loop in serviceWork warns on attempts 0, 10, 20 and so on, not on every
   * timed-out wait.
   */
  private static int LOG_THRESHOLD = 10;

  /**
   * Used twice: as the attempt limit of counterRetryer and as the retry count of the sequence
   * counter's ExponentialBackoffRetry.
   */
  private final int MAX_RETRIES = 300;
  /**
   * Only the sequence counter's retry policy uses this base sleep.
   */
  private final int BASE_SLEEP_MS = 1;
  /**
   * Caps both the counterRetryer wait and the sequence counter's backoff sleep at one second.
   */
  private final int MAX_SLEEP_MS = 1000;

  /**
   * Written by the service thread in serviceWork and serviceStop and read by other threads through
   * isReady, hence volatile.
   */
  private volatile boolean ready = false;

  private CuratorQuorumProvider quorumProvider;
  private CuratorFramework curator;
  private final Dispatcher dispatcher;

  /**
   * One entry per key ever touched, filled only by getOrCreate under the instance lock; the shown
   * code never removes entries, even after closeStateStore closes their values.
   */
  private final Map<String, StateStoreItem> items;
  /**
   * Null until initializeStateStore builds it, and reset to null when an initialization attempt
   * fails, so the next attempt builds it on the new Curator client.
   */
  private DistributedAtomicLong sequenceId;

  private CandidateSet candidateSet;
  /**
   * Remembered so that a callback registered before the candidate set exists can be attached when
   * initializeStateStore builds it.
   */
  private CandidateSetCallback candidateSetCallback;

  /**
   * Drives the compare-and-set loops in increment and decrement: only
   * ConcurrentModificationException causes another attempt, up to MAX_RETRIES attempts; any other
   * exception ends the loop at once.
   */
  Retryer<Long> counterRetryer;

  public ZkStateStore(CuratorQuorumProvider quorumProvider, Dispatcher dispatcher) {
    super("StateStore");
    this.quorumProvider = quorumProvider;
    this.dispatcher = dispatcher;
    this.curator = null;
    this.items = new HashMap<String, StateStoreItem>();
    this.sequenceId = null;
    this.candidateSet = null;
    // The wait between attempts grows exponentially and is capped at MAX_SLEEP_MS.
    this.counterRetryer =
        RetryerBuilder.<Long>newBuilder()
            .retryIfExceptionOfType(ConcurrentModificationException.class)
            .withStopStrategy(StopStrategies.stopAfterAttempt(MAX_RETRIES))
            .withWaitStrategy(WaitStrategies.exponentialWait(MAX_SLEEP_MS, TimeUnit.MILLISECONDS))
            .build();
  }

  /**
   * Bridges Curator change notifications for one key to any number of StateStoreWatchers, indexed
   * by watcher id; the concurrent map lets watchers be added or removed while a notification is
   * iterating.
   */
  class SharedValueWatcher implements SharedValueListener {
    private final String key;
    private final ConcurrentMap<String, StateStoreWatcher> watchers;

    SharedValueWatcher(String key) {
      this.key = key;
      this.watchers = Maps.newConcurrentMap();
    }
    public void addWatcher(StateStoreWatcher watcher) {
      // On a duplicate id the first watcher stays registered and the new one is dropped with a
      // warning.
      if (watchers.putIfAbsent(watcher.getId(), watcher) != null) {
        log.warn("Unable to register watcher as Id {} already exists.", watcher.getId());
      }
    }
    public void removeWatcher(String id) {
      watchers.remove(id);
    }
    @Override
    public void valueHasChanged(SharedValueReader sharedValue, byte[] newValue) throws Exception {
      log.debug("Received new value for shared value {}", key);
      for (StateStoreWatcher watcher : watchers.values()) {
        // Each watcher's failure is logged and swallowed, so one failing watcher neither stops the
        // rest nor makes the listener itself throw.
        try {
          watcher.handle(key, newValue);
        } catch (Exception e) {
          log.error(e.getMessage(), e);
        }
      }
    }
    @Override
    public void stateChanged(CuratorFramework client, ConnectionState newState) {
      log.info("Connection changed to state {}.", newState.name());
    }
  }

  //Keep the shared value and any watchers together so we can ensure they are cleaned up properly.
  class StateStoreItem {
    SharedValue value;
    SharedValueWatcher watchers;
    StateStoreItem(SharedValue value, SharedValueWatcher watchers) {
      this.value = value;
      this.watchers = watchers;
    }
  }

  @Override
  public boolean isReady() {
    return ready;
  }

  /**
   * Judging by the existing comments, returning true asks for another run and returning false ends
   * the service. That is why every failure path returns true, and only full initialization returns
   * false.
   */
  @Override
  protected boolean serviceWork() throws Exception {
    // ZkStateStore needs the quorum provider to be ready before it can create
    // curator; until then, keep retrying.
    if (!this.quorumProvider.isReady()) {
      return true;
    }

    try {
      // Each attempt builds a fresh client; a failed attempt closes it in the catch block before
      // the next one.
      this.curator = createCurator();
      curator.start();

      int attempt = 0;
      // Keep waiting for the connection, logging every LOG_THRESHOLD attempts.
      while (!curator.getZookeeperClient().blockUntilConnectedOrTimedOut()) {
        if (attempt % LOG_THRESHOLD == 0) {
          log.warn("Still trying to connect to quorum.");
        }
        attempt++;
      }

      // Runs only after the client is connected; an exception here drops into the catch block and
      // the whole attempt is redone.
      initializeStateStore();

    } catch (Exception e) {
      log.warn("Exception caught while initializing StateStore. Retrying.", e);
      if (curator != null) {
        this.curator.close();
      }
      // Clears the counter tied to the closed client so initializeStateStore recreates it against
      // the next client.
      sequenceId = null;
      return true;
    }

    // Set before the event is dispatched, so handlers of MetricsStateStoreReadyEvent that call
    // isReady already see true.
    ready = true;
    // Notify listeners of our new ready state
    this.dispatcher.getEventHandler().handle(new MetricsStateStoreReadyEvent());
    // Stop the service, since once it's started it stays ready forever.
    return false;
  }

  /**
   * The ensemble comes from the quorum provider. Failed ZooKeeper operations are retried up to 5
   * times, with sleeps starting at 1 second and growing exponentially but never above 60 seconds.
   */
  private CuratorFramework createCurator() throws IOException {
    final int CONNECTION_TIMEOUT = 15 * 1000;
    final int SESSION_TIMEOUT = 60 * 1000;
    final int RETRY_BASE_SLEEP = 1 * 1000;
    final int RETRY_MAX_SLEEP = 60 * 1000;
    final int RETRY_MAX_RETRIES = 5;

    CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder();
    builder.ensembleProvider(this.quorumProvider)
    .connectionTimeoutMs(CONNECTION_TIMEOUT)
    .sessionTimeoutMs(SESSION_TIMEOUT)
    .retryPolicy(new BoundedExponentialBackoffRetry(
        RETRY_BASE_SLEEP,
        RETRY_MAX_SLEEP,
        RETRY_MAX_RETRIES));

    return builder.build();
  }

  protected Map<String, StateStoreItem> getItems() {
    return items;
  }

  /**
   * Seeds a newly created node with EMPTY_STRING bytes; the seed matters only when the key has no
   * node yet.
   */
  protected StateStoreItem getOrCreate(String key) throws Exception {
    return getOrCreate(key, EMPTY_STRING);
  }

  /**
   * Synchronized so that concurrent first calls for one key share a single SharedValue and
   * listener. It fails with a NullPointerException if called before serviceWork has created the
   * Curator client.
   */
  protected synchronized StateStoreItem getOrCreate(String key, byte[] data) throws Exception {
    Preconditions.checkNotNull(curator, "curator must not be null");

    StateStoreItem stateStoreItem = items.get(key);
    if (stateStoreItem == null) {
      if (log.isTraceEnabled())
        log.trace("StateStoreItem create -> key: {}, data size: {}", key, SizeUtil.toReadableSize(data));
      // The data argument is only the seed value; an existing node keeps its stored content.
      SharedValue sharedValue =
          new SharedValue(this.curator, buildStateStorePath(getNamespace(), key), data);
      // Starting reads the current value before the item is cached, so later getValue calls return
      // stored data.
      sharedValue.start();
      SharedValueWatcher watcher = new SharedValueWatcher(key);
      sharedValue.getListenable().addListener(watcher);
      stateStoreItem = new StateStoreItem(sharedValue, watcher);
      items.put(key, stateStoreItem);
    }
    else if (log.isTraceEnabled())
      log.trace("StateStoreItem get -> key: {}, data size: {}", key, SizeUtil.toReadableSize(stateStoreItem.value.getValue()));
    return stateStoreItem;
  }

  /*
   * Puts the data into ZooKeeper at the specified path in the StateStore.
   * @param key: The path of the key in the StateStore.
   * @param data: The data to write to the value
   */
  protected void put(String key, byte[] data) throws Exception {
    if (log.isTraceEnabled())
      log.trace("StateStore put -> key: {}, data size: {}", key, SizeUtil.toReadableSize(data));
    // Creates the key with an empty seed if needed, then overwrites it without a version check,
    // unlike increment and decrement.
    StateStoreItem item = getOrCreate(key);
    item.value.setValue(data);
  }

  protected byte[] get(String key) throws Exception {
    // The first read of a never-written key creates it with an empty value, so callers receive
    // empty bytes rather than null; the typed getters below treat empty as absent.
    StateStoreItem item = getOrCreate(key);
    return item.value.getValue();
  }

  /**
   * Synchronized to serialize increments within this process, while the versioned trySetValue
   * catches writers elsewhere. Example: stored 4 writes 5 and returns 5; if the version changed in
   * between, the write fails, a ConcurrentModificationException is thrown and the
   * read-modify-write is retried. An empty or missing value counts as 0, so the first increment
   * returns 1.
   */
  protected synchronized long increment(final String key) throws Exception {
    final StateStoreItem item = getOrCreate(key, ZERO);

    return counterRetryer.call(new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        VersionedValue<byte[]> versionedValue = item.value.getVersionedValue();
        byte[] data = versionedValue.getValue();
        // Reading value and version together is what lets trySetValue reject a write based on
        // stale data.
        long count = (isNullOrEmpty(data)) ? 0 : fromBytes(data);
        count++;
        if (item.value.trySetValue(versionedValue, toBytes(count))) {
          return count;
        }
        // Retried by counterRetryer.
        throw new ConcurrentModificationException("Unable to increment key " + key +
            " due to concurrent access.");
      }
    });
  }

  /**
   * Same versioned loop as increment, but counting down. Example: stored 3 writes 2 and returns 2.
   */
  protected synchronized long decrement(final String key) throws Exception {
    final StateStoreItem item = getOrCreate(key, ZERO);

    return counterRetryer.call(new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        VersionedValue<byte[]> versionedValue = item.value.getVersionedValue();
        byte[] data = versionedValue.getValue();
        long count = (isNullOrEmpty(data)) ? 0 : fromBytes(data);
        // A stored 0 or an empty value fails immediately without retry and leaves the value
        // unchanged, so counters never go below zero through this method.
        if (count <= 0) {
          // Not retried by counterRetryer.
          throw new RuntimeException("Unable to decrement to a negative value for key " + key);
        }
        count--;
        if (item.value.trySetValue(versionedValue, toBytes(count))) {
          return count;
        }
        // Retried by counterRetryer.
        throw new ConcurrentModificationException("Unable to decrement key " + key +
            " due to concurrent access.");
      }
    });
  }

  /**
   * Seeds a new key with ZERO and reads an empty value as 0, so unknown counters report 0.
   */
  protected long getCountInternal(String key) throws Exception {
    StateStoreItem item = getOrCreate(key, ZERO);
    byte[] data = item.value.getValue();
    if (isNullOrEmpty(data)) {
      return 0;
    }
    return StateStoreUtils.fromBytes(data);
  }

  /**
   * May run again after a failed attempt. The sequence counter object is built once per curator,
   * and the candidate set is rebuilt with each new curator.
   */
  protected void initializeStateStore() throws Exception {
    Preconditions.checkNotNull(curator, "curator must not be null");

    if (sequenceId == null) {
      sequenceId = new DistributedAtomicLong(curator,
          buildStateStorePath(getNamespace(), "SequenceId"),
          new ExponentialBackoffRetry(BASE_SLEEP_MS, MAX_RETRIES, MAX_SLEEP_MS));
    }
    // DistributedAtomicLong.initialize only sets the value when none exists yet. A fresh store
    // therefore reports 1, the first increaseAndGetSequenceId returns 2, and a retried attempt
    // leaves an existing sequence untouched.
    sequenceId.initialize(1L);

    // Lives at its own path under the namespace, not under StateStore/. This instance joins using
    // its instance id from the context's EC2 metadata, with empty data until saveInstanceAttempt
    // writes some.
    candidateSet = new CandidateSet(
        curator,
        NamespaceUtils.buildPath(getNamespace(), "CandidateSet"),
        getContext().getEc2Metadata().getInstanceId(),
        EMPTY_STRING);
    candidateSet.start();
    // Reattaches a callback that was registered before this candidate set existed.
    if (candidateSetCallback != null) {
      candidateSet.setCallback(candidateSetCallback);
    }
  }

  /**
   * Closes every cached SharedValue and then the candidate set, but leaves the entries in items.
   */
  protected void closeStateStore() throws Exception {
    for (StateStoreItem item : items.values()) {
      item.value.close();
    }
    if (candidateSet != null) {
      candidateSet.close();
    }
  }

  /**
   * Prefixes keys with StateStore/, so the counter key Counts/x becomes StateStore/Counts/x inside
   * the namespace path.
   */
  protected String buildStateStorePath(String namespace, String key) {
    return NamespaceUtils.buildPath(namespace, "StateStore/" + key);
  }

  @Override
  public String getNamespace() {
    return "EMR";
  }

  @Override
  protected void serviceStop() throws Exception {
    super.serviceStop();
    ready = false;
    try {
      closeStateStore();
    } catch (Exception e) {
      log.error("Exception caught while closing StateStore.", e);
    }
    if (curator != null) {
      try {
        curator.close();
      } catch (Exception e) {
        log.error("Exception caught while closing curator framework.", e);
      }
    }
  }

  @Override
  public void registerStateStoreWatcher(String key, StateStoreWatcher watcher) throws Exception {
    StateStoreItem item = getOrCreate(key);
    item.watchers.addWatcher(watcher);
  }

  @Override
  public void unregisterStateStoreWatcher(String key, String id) {
    StateStoreItem item = items.get(key);
    if (item != null) {
      item.watchers.removeWatcher(id);
    }
  }

  @Override
  public long increaseAndGetSequenceId() throws Exception {
    AtomicValue<Long> value = sequenceId.increment();
    if (value.succeeded()) {
      return value.postValue();
    } else {
      throw new IOException("Failed to increase sequenceId");
    }
  }

  @Override
  public long getSequenceId() throws Exception {
    // For a plain get, postValue holds the current stored value.
    AtomicValue<Long> value = sequenceId.get();
    if (value.succeeded()) {
      return value.postValue();
    } else {
      throw new IOException("Failed to get sequenceId");
    }
  }

  @Override
  public void saveApplicationsAllocation(ApplicationsAllocation applicationsAllocation)
      throws Exception {
    Preconditions.checkNotNull(applicationsAllocation, "applicationsAllocation cannot be null.");
    put("ApplicationsAllocation", applicationsAllocation.toBytes());
  }

  @Override
  public ApplicationsAllocation getApplicationsAllocation() throws Exception {
    byte[] data = get("ApplicationsAllocation");
    // Empty bytes, including a key just created by get, mean nothing was saved and map to null.
    if (! isNullOrEmpty(data)) {
      return ApplicationsAllocation.newInstance(data);
    }
    return null;
  }

  @Override
  public void saveClusterConfiguration(ClusterConfiguration clusterConfig) throws Exception {
    Preconditions.checkNotNull(clusterConfig, "clusterConfig cannot be null.");
    put("ClusterConf", clusterConfig.toByteArray());
  }

  @Override
  public boolean isDebuggingEnabled() throws Exception {
    // Stored as a single byte, and any nonzero byte counts as enabled; the length assert only runs
    // with assertions enabled.
    byte[] data = get("IsDebuggingEnabled");
    if (! isNullOrEmpty(data)) {
      assert data.length == 1;
      return data[0] != 0;
    }
    return false;
  }

  @Override
  public void setIsDebuggingEnabled(boolean isEnabled) throws Exception {
    // Writes exactly one byte, 1 or 0, matching the single-byte form that isDebuggingEnabled
    // reads.
    byte dataByte = (byte) (isEnabled ? 1 : 0);
    byte[] data = {dataByte};
    put("IsDebuggingEnabled", data);
  }

  @Override
  public ClusterConfiguration getClusterConfiguration() throws Exception {
    byte[] data = get("ClusterConf");
    if (! isNullOrEmpty(data)) {
      return ClusterConfiguration.parseFrom(data);
    }
    return null;
  }

  @Override
  public void saveSignedPolicies(List<InstanceControllerProtos.SignedPolicy> signedPolicies)
      throws Exception {
    // Empty lists are rejected, so an empty stored value in getSignedPolicies can only mean
    // nothing was ever saved.
    if (signedPolicies == null || signedPolicies.isEmpty()) {
      throw new IllegalArgumentException("signedPolicies cannot be null or empty.");
    }

    // Wraps the list in one SignedPolicyList message so the whole list is stored under a single
    // key.
    InstanceControllerProtos.SignedPolicyList signedPolicyList
        = InstanceControllerProtos.SignedPolicyList.newBuilder()
          .addAllPolicy(signedPolicies).build();

    put("SignedPolicies", signedPolicyList.toByteArray());
  }

  @Override
  public List<InstanceControllerProtos.SignedPolicy> getSignedPolicies() throws Exception {
    byte[] data = get("SignedPolicies");
    if (! isNullOrEmpty(data)) {
      InstanceControllerProtos.SignedPolicyList signedPolicyList =
        InstanceControllerProtos.SignedPolicyList.parseFrom(data);
      return signedPolicyList.getPolicyList();
    }
    return null;
  }

  @Override
  public void saveApplicationsAttempt(ApplicationsAttempt applicationsAttempt) throws Exception {
    Preconditions.checkNotNull(applicationsAttempt, "applicationsAttempt cannot be null.");
    put("ApplicationsAttempt", applicationsAttempt.toBytes());
  }

  @Override
  public ApplicationsAttempt getApplicationsAttempt() throws Exception {
    byte[] data = get("ApplicationsAttempt");
    if (!isNullOrEmpty(data)) {
      return ApplicationsAttempt.newInstance(data);
    }
    return null;
  }

  /**
   * Counter names live under Counts/, giving paths like StateStore/Counts/name, apart from the
   * fixed keys used elsewhere.
   */
  private String buildCountPath(String name) {
    return "Counts/" + name;
  }

  @Override
  public long increaseCount(String name) throws Exception {
    Preconditions.checkArgument(StringUtils.isNotBlank(name), "name cannot be null or empty.");
    return increment(buildCountPath(name));
  }

  @Override
  public long decreaseCount(String name) throws Exception {
    Preconditions.checkArgument(StringUtils.isNotBlank(name), "name cannot be null or empty.");
    return decrement(buildCountPath(name));
  }

  @Override
  public long getCount(String name) throws Exception {
    Preconditions.checkArgument(StringUtils.isNotBlank(name), "name cannot be null or empty.");
    return getCountInternal(buildCountPath(name));
  }

  @Override
  public void setCount(String name, long count) throws Exception {
    Preconditions.checkArgument(StringUtils.isNotBlank(name), "name cannot be null or empty.");
    String key = buildCountPath(name);
    // The count is both the seed for a new node and the value written afterwards, so it is stored
    // whether or not the key already existed.
    StateStoreItem item = getOrCreate(key, toBytes(count));
    item.value.setValue(toBytes(count));
  }

  /**
   * saveData, saveBytes, getBytes and the step-runner methods all share the Data/ prefix, so the
   * same name addresses the same node in each.
   */
  private String buildDataPath(String actionName) {
    return "Data/" + actionName;
  }

  @Override
  public void saveData(String name, String value)
      throws Exception {
    Preconditions.checkArgument(StringUtils.isNotBlank(name), "name cannot be null or empty.");
    // Blank values are rejected, so getData returns null only for a name that was never saved.
    Preconditions.checkArgument(StringUtils.isNotBlank(value), "value cannot be null or empty.");

    put(buildDataPath(name), value.getBytes(UTF_8));
  }

  @Override
  public String getData(String name) throws Exception {
    Preconditions.checkArgument(StringUtils.isNotBlank(name), "name cannot be null or empty.");

    byte[] data = get(buildDataPath(name));
    if (!isNullOrEmpty(data)) {
      // Decoded with the same UTF-8 charset that saveData encodes with.
      return new String(data, UTF_8);
    }
    return null;
  }

  @Override
  public void saveBytes(String key, byte[] bytes) throws Exception {
    Preconditions.checkArgument(StringUtils.isNotBlank(key), "key cannot be null or empty.");
    put(buildDataPath(key), bytes);
  }

  @Override
  public byte[] getBytes(String key) throws Exception {
    Preconditions.checkArgument(StringUtils.isNotBlank(key), "key cannot be null or empty.");
    return get(buildDataPath(key));
  }

  @Override
  public void saveApplicationsActionForMaster(ApplicationsAction applicationsAction)
      throws Exception {
    Preconditions.checkNotNull(applicationsAction, "ApplicationsAction cannot be null");
    put("ApplicationsActionForMaster", applicationsAction.toBytes());
  }

  @Override
  public ApplicationsAction getApplicationsActionForMaster() throws Exception {
    byte[] data = get("ApplicationsActionForMaster");
    if (!isNullOrEmpty(data)) {
      return ApplicationsAction.newInstance(data);
    }
    return null;
  }

  @Override
  public void saveApplicationsActionForSlave(ApplicationsAction applicationsAction)
      throws Exception {
    Preconditions.checkNotNull(applicationsAction, "ApplicationsAction cannot be null");
    put("ApplicationsActionForSlave", applicationsAction.toBytes());
  }

  @Override
  public ApplicationsAction getApplicationsActionForSlave() throws Exception {
    byte[] data = get("ApplicationsActionForSlave");
    if (!isNullOrEmpty(data)) {
      return ApplicationsAction.newInstance(data);
    }
    return null;
  }

  @Override
  public void saveApplicationsEvent(ApplicationsEvent applicationsEvent) throws Exception {
    Preconditions.checkNotNull(applicationsEvent, "ApplicationsEvent cannot be null");
    // The event is converted to its record type for serialization, and getApplicationsEvent
    // reverses this with fromRecord.
    aws157.instancecontroller.common.record.ApplicationsEvent record =
        aws157.instancecontroller.common.record.ApplicationsEvent.toRecord(applicationsEvent);
    put("ApplicationsEvent", record.toBytes());
  }

  @Override
  public ApplicationsEvent getApplicationsEvent() throws Exception {
    byte[] data = get("ApplicationsEvent");
    if (!isNullOrEmpty(data)) {
      aws157.instancecontroller.common.record.ApplicationsEvent record =
          aws157.instancecontroller.common.record.ApplicationsEvent.newInstance(data);
      return aws157.instancecontroller.common.record.ApplicationsEvent.fromRecord(record);
    }
    return null;
  }

  @Override
  public boolean isShutdownEnabled() throws Exception {
    // The flag is stored as a count under the bare key that ShutdownFlagWatcher watches, not under
    // "Counts/", and any nonzero count means shutdown is enabled.
    long count = getCountInternal("ShutdownFlag");
    return count != 0;
  }

  @Override
  public void enableShutdown() throws Exception {
    // Uses the same long encoding that getCountInternal decodes, so isShutdownEnabled then reads
    // 1.
    put("ShutdownFlag", toBytes(1));
  }

  @Override
  public StepRunnerMetadata getStepRunnerMetadata() throws Exception {
    StepRunnerMetadata stepRunnerMetadata = null;
    // Goes through getBytes, so the data lives at StateStore/Data/StepRunnerMetadata.
    byte[] data = getBytes("StepRunnerMetadata");
    if (data != null && data.length > 0) {
      stepRunnerMetadata = StepRunnerMetadata.newBuilder().mergeFrom(data).build();
    }

    return stepRunnerMetadata;
  }

  @Override
  public StepsRunningState getStepsRunningState() throws Exception {
    StepsRunningState stepsRunningState = null;
    byte[] data = getBytes("StepsRunningState");
    if (data != null && data.length > 0) {
      stepsRunningState = StepsRunningState.newBuilder().mergeFrom(data).build();
    }

    return stepsRunningState;
  }

  @Override
  public void setStepRunnerMetadata(StepRunnerMetadata data) throws Exception {
    // Stored through saveBytes under the Data/ prefix, matching getStepRunnerMetadata.
    saveBytes("StepRunnerMetadata", data.toByteArray());
  }

  @Override
  public void setStepsRunningState(StepsRunningState state) throws Exception {
    saveBytes("StepsRunningState", state.toByteArray());
  }

  /**** Leader election ****/

  @Override
  public void setLeader(Instance leader) throws Exception {
    Preconditions.checkNotNull(leader, "Leader instance cannot be null.");
    // Leader data is a plain overwrite with no version check.
    put("Leader", leader.toBytes());
  }

  @Override
  public Instance getLeader() throws Exception {
    byte[] data = get("Leader");
    if (! isNullOrEmpty(data)) {
      return Instance.newInstance(data);
    }
    return null;
  }

  @Override
  public synchronized void registerCandidateSetCallback(CandidateSetCallback callback) {
    candidateSetCallback = callback;
    if (candidateSet != null) {
      candidateSet.setCallback(callback);
    }
  }

  @Override
  public synchronized void unregisterCandidateSetCallback() {
    // Detaches from the live candidate set first, then forgets the callback so a later
    // initialization does not reattach it.
    if (candidateSet != null) {
      candidateSet.clearCallback();
    }
    candidateSetCallback = null;
  }

  @Override
  public synchronized void saveInstanceAttempt(InstanceAttempt attempt) throws Exception {
    // Before the candidate set exists the attempt is silently dropped, and the null check on
    // attempt applies only once it does exist.
    if (candidateSet != null) {
      Preconditions.checkNotNull(attempt, "InstanceAttempt cannot be null.");
      candidateSet.setMyData(attempt.toBytes());
    }
  }

  @Override
  public InstanceAttempt getInstanceAttempt() throws Exception {
    // Returns null both before the candidate set exists and while this member's data is still the
    // empty starting value.
    if (candidateSet != null) {
      byte[] data = candidateSet.getMyData();
      if (!isNullOrEmpty(data)) {
        return InstanceAttempt.newInstance(data);
      }
    }
    return null;
  }

  @Override
  public List<InstanceAttempt> getCandidateInstanceAttempts() throws Exception {
    // Returns null when there is no candidate set or no candidates. Candidates with empty data are
    // skipped, so the returned list can be empty.
    if (candidateSet != null) {
      Map<String, byte[]> candidateMap = candidateSet.getCurrentCandidates();
      if (candidateMap != null && !candidateMap.isEmpty()) {
        List<InstanceAttempt> attempts = Lists.newArrayList();
        for (byte[] data : candidateMap.values()) {
          if (!isNullOrEmpty(data)) {
            attempts.add(InstanceAttempt.newInstance(data));
          }
        }
        return attempts;
      }
    }
    return null;
  }
}
