/*
 * Deletes old per-attempt userlog files on a background thread. Every 30 minutes it walks one
 * level of subdirectories under the userlogs directory and removes files older than the retention
 * period. It then removes any subdirectory left empty, and reports the deleted paths to the
 * database. Retention comes from the Hadoop setting mapred.userlog.retain.hours, default 48. start
 * launches the named thread; stop sets the shutdown flag and interrupts it.
 */
package aws157.instancecontroller.common;

import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.util.HibernateDb;
import aws157.instancecontroller.util.Stoppable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Hours;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes userlog files on a schedule based on the mapred.userlog.retain.hours configuration
 * property.
 */
public class UserLogCleaner implements Stoppable {

  private static final Logger log = LoggerFactory.getLogger(UserLogCleaner.class);

  private static final File userLogDirectory = new File("/mnt/var/log/hadoop/userlogs/");

  private static final long sleepDurationSec = 30 * 60;

  /**
   * Volatile so the worker thread sees the flag set by stop() from another thread.
   */
  private volatile boolean shutdown = false;
  private final ExtraInstanceData extraInstanceData;
  private final HibernateDb hdb;

  public UserLogCleaner(HibernateDb hdb, ExtraInstanceData extraInstanceData) {
    this.hdb = hdb;
    this.extraInstanceData = extraInstanceData;
  }

  /**
   * An interrupt during the 30-minute sleep surfaces as InterruptedException in the catch below,
   * which sees the shutdown flag and exits. Other errors are logged and retried after a 10-second
   * pause.
   */
  private void runLoop() {
    while (true) {
      if (shutdown) {
        break;
      }
      try {
        workUnit(userLogDirectory);
        log.info("Sleeping for {} seconds", sleepDurationSec);
        Thread.sleep(sleepDurationSec * 1000);
      } catch (Exception ex) {
        if (shutdown) {
          break;
        }
        log.info("UserLogCleaner exception ", ex);
        try {
          // An interrupt here is swallowed; the loop then exits at the shutdown check on the next
          // pass.
          Thread.sleep(10 * 1000);
        } catch (InterruptedException e) {
          // ignore
        }
      }
    }
  }

  /**
   * Only directories directly under the root are examined, and plain files at the top level are
   * skipped. Counters feed the summary log.
   */
  void workUnit(File userLogDirectory) {
    if (!userLogDirectory.exists()) {
      log.info("No userlogs directory");
      return;
    }

    String[] attemptDirs = userLogDirectory.list();
    if (attemptDirs == null) {
      log.info("No subdirs in userlogs");
      return;
    }

    Duration retainDuration = getRetainDuration();
    int totalFiles = 0;
    int totalDirs = 0;
    int deletedFiles = 0;
    int deletedDirs = 0;
    List<String> filesDeleted = new ArrayList<String>();
    for (String attemptDirStr : attemptDirs) {
      File attemptDir = new File(userLogDirectory, attemptDirStr);
      if (attemptDir.isDirectory()) {
        // Captured before deleting any files, because removing entries from a directory updates
        // its modification time.
        long attemptDirLastModified = attemptDir.lastModified();
        boolean didDeleteFiles = false;
        String[] logFiles = attemptDir.list();
        if (logFiles != null) {
          for (String logFileStr : logFiles) {
            File logFile = new File(attemptDir, logFileStr);
            if (eligibleForDeletion(logFile.lastModified(), retainDuration)) {
              logFile.delete();
              filesDeleted.add(logFile.getPath());

              didDeleteFiles = true;
              deletedFiles++;
            }
            totalFiles++;
          }

          // delete empty directories
          String[] remainingFiles = attemptDir.list();
          // Example with 48-hour retention: a directory touched 2 hours ago holding only a
          // 50-hour-old file loses the file, is now empty, and is removed because didDeleteFiles
          // is true.
          if ((remainingFiles == null || remainingFiles.length == 0)
              && (eligibleForDeletion(attemptDirLastModified, retainDuration) || didDeleteFiles)) {
            attemptDir.delete();
            deletedDirs++;
          }
          totalDirs++;
        }
      }
    }

    if (deletedFiles > 0) {
      StringBuilder sb = new StringBuilder();
      for (String deleted : filesDeleted) {
        sb.append("\n" + "  " + deleted);
      }
      log.info("Deleted {}/{} files and {}/{} directories : {}", deletedFiles, totalFiles,
          deletedDirs, totalDirs, sb.toString());
      // Without a database handle the deletions are only logged.
      if (hdb != null) {
        hdb.expireLogFiles(filesDeleted);
      }
    }
  }

  /**
   * Strictly after lastModified plus retention; a file modified at 10:00 becomes eligible just
   * after 10:00 two days later under 48 hours.
   */
  private boolean eligibleForDeletion(long lastModified, Duration retainDuration) {
    DateTime fileLastModified = new DateTime(lastModified);
    DateTime now = new DateTime();
    return now.isAfter(fileLastModified.plus(retainDuration));
  }

  /**
   * @return The duration, defaulting to 48 hours
   */
  Duration getRetainDuration() {
    Configuration c = HadoopConfigurator.getHadoopConfiguration(extraInstanceData);
    // For example, a configured value of 24 gives a duration of 86,400,000 ms.
    return Hours.hours(c.getInt("mapred.userlog.retain.hours", 48))
        .toStandardDuration();
  }

  /**
   * Created with the object, so start() can be called only once, since a Thread cannot be
   * restarted.
   */
  Thread thread = new Thread("UserLogCleaner") {
    @Override
    public void run() {
      runLoop();
    }
  };

  public void start() {
    thread.start();
  }

  @Override
  public void stop(boolean join) throws InterruptedException {
    shutdown = true;
    thread.interrupt();
    if (join) {
      thread.join();
    }
  }

}
