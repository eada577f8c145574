/*
 * Base class for state store watchers that registers and unregisters itself under one key and
 * tracks whether it is registered. register succeeds only when the store exists and is ready, then
 * runs the subclass's handlePostRegister hook. The id combines the key with the EC2 instance id,
 * so key "Foo" on instance "i-1" gives "FooWatcher-i-1".
 */
package aws157.instancecontroller.statestore;

import aws157.instancecontroller.common.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStateStoreWatcher implements  StateStoreWatcher {

  private static final Logger log = LoggerFactory.getLogger(StateStoreWatcher.class);

  private String key;

  private String id;

  protected Context context;

  /**
   * Volatile, so a registration change made on one thread is visible to others calling
   * isRegistered.
   */
  private volatile boolean registered;

  public AbstractStateStoreWatcher(Context context, String key) {
    this.key = key;
    this.id = key + "Watcher-" + context.getEc2Metadata().getInstanceId();
    this.context = context;
    this.registered = false;
  }

  public boolean register() {
    try {
      // Repeated calls after success return true without registering again.
      if (registered) {
        log.info("State store watcher {} for key {} has already been registered.", id, key);
        return true;
      }

      final StateStore stateStore = context.getStateStore();
      if (stateStore != null && stateStore.isReady()) {
        stateStore.registerStateStoreWatcher(key, this);
        log.info("Successfully registered {} to state store.", id);
        // Set before the hook runs, so if handlePostRegister throws, the watcher stays marked
        // registered while the exception is wrapped in a RuntimeException.
        registered = true;
        this.handlePostRegister(stateStore);
        return true;
      } else {
        log.info("Cannot register watcher {} for key {} as state store is not available.", id, key);
        return false;
      }
    } catch (Exception ex) {
      log.error("Exception caught while registering {} to state store.", id, ex);
      throw new RuntimeException(ex);
    }
  }

  public void unregister() {
    if (registered && context.getStateStore() != null) {
      // Unregistration is by id, not by object, so the id built in the constructor must match the
      // one getId returned at registration.
      context.getStateStore().unregisterStateStoreWatcher(key, id);
      registered = false;
    }
  }

  public boolean isRegistered() {
    return this.registered;
  }

  @Override
  public String getId() {
    return id;
  }

  protected abstract void handlePostRegister(StateStore stateStore) throws Exception;
}
