/*
 * Holds the push settings read by LogPusher: log configs, config and temporary directories,
 * inactivity delay, cycle delay and worker count.
 */
package aws157.logpusher;

import java.util.List;

import org.joda.time.Duration;

public class LogPusherConfig {
  List<LogConfig> logConfigs;
  String configDir;
  String tmpDir;
  Duration logInactivityBeforePush;
  Duration delayBetweenCycles;
  /**
   * Sets the upload semaphore's permits and, plus four, LogPusher's scheduler thread count.
   */
  int threadpoolSize;

  public List<LogConfig> getLogConfigs() {
    return logConfigs;
  }

  public String getConfigDir() {
    return configDir;
  }

  public String getTmpDir() {
    return tmpDir;
  }

  public Duration getLogInactivityBeforePush() {
    return logInactivityBeforePush;
  }

  public Duration getDelayBetweenCycles() {
    return delayBetweenCycles;
  }

  public int getThreadpoolSize() {
    return threadpoolSize;
  }
}
