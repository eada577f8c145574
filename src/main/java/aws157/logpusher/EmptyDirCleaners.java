/*
 * Builds an EmptyDirCleaner whose roots are the local directories of the log configs that enable
 * deleteEmptyDirectories; a directory named by several such configs appears only once.
 */
package aws157.logpusher;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class EmptyDirCleaners {

  private EmptyDirCleaners() {
    // Not designed to be instantiated.
  }

  public static EmptyDirCleaner forLogConfigs(
      final Collection<LogConfig> logConfigs) {
    return new EmptyDirCleaner(getLogDirectoriesForEmptyDirCleaning(logConfigs));
  }

  /**
   * The set is empty when no config enables the option.
   */
  private static Set<String> getLogDirectoriesForEmptyDirCleaning(
      final Collection<LogConfig> logConfigs) {
    Set<String> logDirectories = new HashSet<String>();

    for (LogConfig logConfig : logConfigs) {
      if (logConfig.deleteEmptyDirectories) {
        logDirectories.add(logConfig.localDirectory);
      }
    }

    return logDirectories;
  }
}
