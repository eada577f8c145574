/*
 * Reads and writes LogFile rows that track each log file's upload state, keyed by type and path.
 * Every public method runs its work in one transaction through the HibernateConnector and is
 * synchronized on this instance, so such calls on one DbUtils never overlap. The package-private
 * overloads take an open Session so they can be combined inside a caller's transaction. Lookups
 * and deletes for a compressed file first try the path without its ".gz" suffix, then fall back to
 * the full path.
 */
package aws157.logpusher;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.model.LogFile;
import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.HibernateConnector;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbUtils {
  private static final Logger logger = LoggerFactory.getLogger(DbUtils.class);
  private HibernateConnector hibernateConnector;

  public DbUtils(HibernateConnector hibernateConnector) {
    this.hibernateConnector = hibernateConnector;
  }

  public synchronized void updateLogEntry(final LogFile logEntry, final String uploadedMd5,
                                          final File fileUploaded) {
    updateLogEntry(Arrays.asList(logEntry), uploadedMd5, fileUploaded);
  }

  /**
   * Reloads each entry by type and path inside the transaction and stamps every one with the same
   * length, MD5 and modification time, taken from the uploaded file.
   */
  public synchronized void updateLogEntry(final List<LogFile> logEntries, final String uploadedMd5,
                                          final File fileUploaded) {
    hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
      @Override
      public void run(Session session) {
        for (LogFile logEntry : logEntries) {
          LogFile logFile = LogFile.get(session, logEntry.getType(), logEntry.getPath());
          logFile.setLastUploadedLength(fileUploaded.length());
          logFile.setLastUploadedMd5(uploadedMd5);
          logFile.setLastUploadedModifiedTime(new DateTime(fileUploaded.lastModified()));
        }
      }
    });
  }

  /**
   * For /mnt/var/log/app.log.gz the row for /mnt/var/log/app.log is deleted first, and only if
   * that removes nothing is the .gz path itself tried. A miss is logged unless LogsUtils exempts
   * the file.
   */
  void deleteDbEntries(Session session, File inputFile) {
    String path = inputFile.getAbsolutePath();
    int deletedCount = 0;

    if (FileUtils.isCompressed(inputFile)) {
      // Strip the .gz suffix to match the entry of the uncompressed file.
      deletedCount = LogFile.deleteByPath(session, path.substring(0, path.length() - Constants.GZ.length()));
    }

    if (deletedCount == 0) {
      deletedCount = LogFile.deleteByPath(session, path);
    }

    if (!LogsUtils.isExemptedFromDelete(inputFile) && deletedCount == 0) {
      logger.warn("No history in db for {}", path);
    }
  }

  public synchronized void deleteDbEntries(final File inputFile) {
    hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
      @Override
      public void run(Session session) {
        deleteDbEntries(session, inputFile);
      }
    });
  }

  public synchronized void deleteDbEntries(final InstanceControllerProtos.SignedPolicy.Type type) {
    hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
      @Override
      public void run(Session session) {
        LogFile.deleteByType(session, type.toString());
      }
    });
  }

  List<LogFile> findDbEntries(Session session, File inputFile) {
    String path = inputFile.getAbsolutePath();
    List<LogFile> foundEntries = Collections.emptyList();

    if (FileUtils.isCompressed(inputFile)) {
      // Strip the .gz suffix to match the entry of the uncompressed file.
      foundEntries = LogFile.getAll(session, path.substring(0, path.length() - Constants.GZ.length()));
    }

    if (foundEntries.isEmpty()) {
      foundEntries = LogFile.getAll(session, path);
    }

    return foundEntries;
  }

  /**
   * Entries are copied into a list created outside the transaction, so the caller receives them
   * after the session's work finishes.
   */
  public synchronized List<LogFile> findDbEntries(final File inputFile) {
    final List<LogFile> logFiles = new ArrayList<LogFile>();
    hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
      @Override
      public void run(Session session) {
        List<LogFile> foundEntries = findDbEntries(session, inputFile);
        logFiles.addAll(foundEntries);
      }
    });

    return logFiles;
  }

  /**
   * Ensures one entry per type in logConfig.logTypes. Existing rows are found as in findDbEntries
   * and their stored type strings are mapped back through valueOf. A new row with the config's
   * target S3 path is added for each type still missing; with two configured types and a row for
   * one of them, only the other is added.
   */
  List<LogFile> findOrCreateDbEntries(Session session, File file, LogConfig logConfig, Map<String, String> systemContext) {
    Set<InstanceControllerProtos.SignedPolicy.Type> missingTypes =
        new HashSet<InstanceControllerProtos.SignedPolicy.Type>(logConfig.logTypes);
    List<LogFile> foundEntries = findDbEntries(session, file);
    for (LogFile logFile : foundEntries) {
      missingTypes.remove(InstanceControllerProtos.SignedPolicy.Type.valueOf(logFile.getType()));
    }

    for (InstanceControllerProtos.SignedPolicy.Type type : missingTypes) {
      LogFile attachedEntry = LogFile.add(session, type.toString(), file.getAbsolutePath(),
          logConfig.getTargetS3Path(file.getAbsolutePath(), systemContext), logConfig.priority);
      foundEntries.add(attachedEntry);
    }

    // Existing and new rows alike take the config's current priority and purgeKeys, so a changed
    // config updates rows that are already stored.
    for (LogFile attachedEntry : foundEntries) {
      attachedEntry.setPriority(logConfig.priority);
      attachedEntry.setPurgeKey(logConfig.purgeKeys);
    }
    
    return foundEntries;
  }

  public synchronized List<LogFile> findOrCreateDbEntries(final File file, final LogConfig logConfig, final Map<String, String>systemContext) {
    final List<LogFile> logFiles = new ArrayList<LogFile>();
    hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
      @Override
      public void run(Session session) {
        List<LogFile> foundEntries = findOrCreateDbEntries(session, file, logConfig, systemContext);
        logFiles.addAll(foundEntries);
      }
    });

    return logFiles;
  }
}
