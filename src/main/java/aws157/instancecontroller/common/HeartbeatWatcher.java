/*
 * Tracks liveness through a file's modification time. heartbeat() touches the file, and isOutdated
 * compares the time since the last modification with maxHeartbeatDelay, which is in milliseconds.
 */
package aws157.instancecontroller.common;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartbeatWatcher {

  private static final Logger log = LoggerFactory.getLogger(HeartbeatWatcher.class);

  private File heartbeatFile;
  private long maxHeartbeatDelay;

  public HeartbeatWatcher(String file, long maxHeartbeatDelay) {
    this.heartbeatFile = new File(file);
    this.maxHeartbeatDelay = maxHeartbeatDelay;
  }

  public void heartbeat() {
    long timeSinceLastHeartbeat = timeSinceLastHeartbeat();
    if (timeSinceLastHeartbeat > maxHeartbeatDelay) {
      log.info("Received delayed heartbeat for {} after {} msec", heartbeatFile.getName(), timeSinceLastHeartbeat);
    }
    log.info("Touching heartbeat file: {}", heartbeatFile.getName());
    try {
      FileUtils.touch(heartbeatFile);
    } catch (IOException e) {
      // A failed touch is logged, not thrown, so the old modification time remains and the watcher
      // can later read as outdated.
      log.error("Error touching heartbeat file: {}", heartbeatFile.getName(), e);
    }
  }

  public boolean isOutdated() {
    long timeSinceLastHeartbeat = timeSinceLastHeartbeat();
    // -1 means no usable modification time, such as a missing file, and that counts as outdated.
    return timeSinceLastHeartbeat == -1 || timeSinceLastHeartbeat > maxHeartbeatDelay;
  }

  public long lastHeartbeatTime() {
    long lastModified = heartbeatFile.lastModified();
    // File.lastModified returns 0 when the file is absent or cannot be read, so 0 is folded into
    // the -1 sentinel.
    return lastModified > 0 ? lastModified : -1;
  }

  public long timeSinceLastHeartbeat() {
    long lastHeartbeatTs = lastHeartbeatTime();
    if (lastHeartbeatTs == -1) {
      return -1;
    }
    // Elapsed milliseconds since the last touch. For example, a touch 31 minutes ago gives
    // 1,860,000, which exceeds the 1,800,000 limit.
    return DateTime.now().minus(lastHeartbeatTs).getMillis();
  }
}
