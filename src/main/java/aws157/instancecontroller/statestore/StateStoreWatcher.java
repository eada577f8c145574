/*
 * Callback that a state store invokes with a key and its newly written bytes.
 */
package aws157.instancecontroller.statestore;

public interface StateStoreWatcher {
    // Identifies this watcher.
    public String getId();
    public void handle(String key, byte[] bytes);
}
