/*
 * Creates HeartbeatWatchers whose files sit directly under baseDir, one file name per watched
 * component.
 */
package aws157.instancecontroller.common;

public class HeartbeatFileCreator {
  /**
   * 1800 * 1000 ms is 30 minutes.
   */
  private static final long MAX_HEARTBEAT_DELAY = 1800 * 1000;

  private String baseDir;

  public HeartbeatFileCreator(String baseDir) {
    this.baseDir = baseDir;
  }

  public HeartbeatWatcher nullWatcher() {
    // The heartbeat override never touches the file, so this watcher only looks fresh if the file
    // already exists.
    return new HeartbeatWatcher(baseDir + "/null", 0) {
      @Override
      public void heartbeat() {
        // no-op
      }
    };
  }

  public HeartbeatWatcher createLogFileWatcher() {
    return new HeartbeatWatcher(baseDir + "/logpusher", MAX_HEARTBEAT_DELAY);
  }

  public HeartbeatWatcher createUplinkWatcher() {
    return new HeartbeatWatcher(baseDir + "/uplink", MAX_HEARTBEAT_DELAY);
  }
}
