package aws157.logpusher;

import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class deletes empty sub-directories of the root directories that were
 * last modified before the cutoff time. The root directories themselves are kept.
 */
public class EmptyDirCleaner implements Runnable {

  private static final Logger logger = LoggerFactory.getLogger(EmptyDirCleaner.class);

  private Collection<String> rootDirs;
  private long cutoffTime;

  /**
   * Constructs a EmptyDirCleaner instance. Callers typically use {@link EmptyDirCleaners} instead.
   *
   * @param rootDirs directories whose empty sub-directories are deleted
   */
  public EmptyDirCleaner(final Collection<String> rootDirs) {
    this.rootDirs = rootDirs;
  }

  /**
   * Deletes empty directories and adds the successful deletions to successResult.
   *
   * @param directory directory to scan
   * @param successResult receives the paths of deleted directories
   * @throws IOException if the directory cannot be read
   */
  private void deleteEmptyDirectories(final Path directory, List<String> successResult) throws IOException {

    try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(directory)) {
      for (Path currentDirPath : dirStream) {
        File currentDir = currentDirPath.toFile();

        if (currentDir.isDirectory()) {
          // Check lastModified time *BEFORE* processing children, since deleting
          // children changes the directory's modification time.
          boolean olderThanCutOffTime = currentDir.lastModified() <= cutoffTime;
          deleteEmptyDirectories(currentDirPath, successResult);

          if (olderThanCutOffTime) {
            try {
              // Only empty directories can be deleted. Any IOException other than
              // DirectoryNotEmptyException propagates and stops the scan of the current root.
              Files.delete(currentDirPath);
              successResult.add(currentDirPath.toString());
            } catch (DirectoryNotEmptyException dnee) {
              // Directories that still have contents are kept.
              logger.debug("Directory {} not empty", currentDirPath.toString());
            }
          }
        }
      }
    }
  }

  @Override
  public void run() {
    // Set the cutoff time.
    this.cutoffTime = DateTime.now().minusMinutes(Constants.EmptyDirCleanupGracePeriodMinutes).getMillis();
    List<String> deletedPaths = new ArrayList<String>();

    // A failure under one root is logged, and the other roots are still cleaned. The roots
    // themselves are never candidates for deletion.
    for (String rootDir : rootDirs) {
      try {
        deleteEmptyDirectories(Paths.get(rootDir), deletedPaths);
      } catch (Exception e) {
        logger.warn("Failed to clean directory {} because of {}", rootDir, e.getMessage());
      }
    }

    if (deletedPaths.size() > 0) {
      if (logger.isDebugEnabled()) {
        // Sorting happens only for the debug listing. The info log reports just the count.
        Collections.sort(deletedPaths);
        logger.debug("Following empty directories were deleted in the cleanup run: {}", Joiner.on(",\n").join(deletedPaths));
      }
      logger.info("Deleted {} empty directories in the cleanup run", deletedPaths.size());
    }
  }
}
