/*
 * Opens and maintains the instance controller's Hibernate database, and rebuilds it from the
 * current JobFlowStateRecord when it is missing, empty, unreadable or marked for restore. The
 * constructor calls setupHibernateConnector, which probes the tables through showTableRows with
 * backoff retries, then either keeps the connector or wipes or moves the data files and calls
 * restoreFromJobFlowState. The static expireLogFiles methods trim the LogFile table and delete the
 * matching local files and their .gz siblings. They work in hourly upload-time windows first, then
 * fall back to batches of never-uploaded rows. Query results leave the Hibernate work units
 * through two shared static fields.
 */
package aws157.instancecontroller.util;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.DiskSpaceManager;
import aws157.instancecontroller.common.JobFlowStateUpdater;
import aws157.instancecontroller.common.model.InstanceGroupConfigurationEntity;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.common.model.LogFile;
import aws157.instancecontroller.common.model.S3DebuggingPolicies;
import aws157.instancecontroller.common.model.S3DebuggingPolicy;
import aws157.instancecontroller.common.model.S3Policies;
import aws157.instancecontroller.common.model.S3Policy;
import aws157.instancecontroller.master.model.MasterInstanceState;
import aws157.instancecontroller.master.model.RemoteInstanceState;
import aws157.instancecontroller.master.model.SlaveRecordDbRow;
import aws157.instancecontroller.master.model.StepEntity;

import com.google.common.base.Joiner;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.hibernate.Session;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HibernateDb {
    private static Logger logger = LoggerFactory.getLogger(HibernateDb.class);
	/**
	 * Name of the marker file whose presence forces a restore even when the existing database has
	 * rows.
	 */
	private static final String MARKER_FILE_SUFFIX = ".restore-marker";
	
	/**
	 * Set by the public constructor before setupHibernateConnector runs, because that method reads
	 * it to decide on a forced restore.
	 */
	private String markerFilePath;
	
	/**
	 * Null after close, and null when the protected constructor is used.
	 */
	HibernateConnector hibernateConnector;
	
	/**
	 * Leaves both fields null, so close is a no-op and getHibernateConnector returns null until a
	 * subclass assigns them.
	 */
	protected HibernateDb() {
	}
	
	public HibernateDb(final String dbBasePath, final boolean icDb) {
		// Must be assigned before the next line, since setupHibernateConnector checks for this
		// marker file.
		this.markerFilePath = StringUtils.join('/',  dbBasePath, MARKER_FILE_SUFFIX);
		this.hibernateConnector = setupHibernateConnector(dbBasePath, icDb);
	}
	
	public HibernateConnector getHibernateConnector() {
		return hibernateConnector;
	}
	
    /**
     * Nulls the field after closing so a second call does nothing.
     */
    public void close() {
        if (hibernateConnector != null) {
            hibernateConnector.close();
            hibernateConnector = null;
        }
    }
    
    /**
     * Returns an open connector, possibly to a freshly rebuilt database, and throws a
     * RuntimeException if the directory cannot be created or reinitialized or if the restore
     * fails.
     */
    private HibernateConnector setupHibernateConnector(final String dbBasePath, final boolean icDb) {   	
        final File dbBaseDir = new File(dbBasePath);

        final Configuration config = HibernateConfigurationFactory.newDefaultConfiguration(dbBasePath, icDb);

        logger.info("Initialize HibernateConnector to {}", dbBasePath);
        HibernateConnector hibernateConnector = new HibernateConnector(config);
        logger.info("Created HibernateConnector");
        // Stays 0 when the directory did not exist or every probe failed, and either case leads to
        // a restore if a JobFlowStateRecord is available.
        int numRows = 0;
        // Counts probe attempts: 0 means the directory was new, 1 means the first probe succeeded,
        // and 5 means all four probes failed.
        int numTries = 0;
        if (dbBaseDir.exists()) {
            // if dbBaseDir exists, verify by enumerate all tables 
            // if exception occurs, restore from JobFlowStateRecord
            while (++numTries < 5) {
                try {
                    numRows = showTableRows(hibernateConnector);
                    break;
                }
                catch (Exception e) {
                    logger.info("{} has following files: {}", dbBasePath, Arrays.toString(dbBaseDir.list()));
                    logger.info("Exception showTableRows attempt {}: {}", numTries, ExceptionUtils.extractRealCause(e).toString());
                    // Backoff doubles with each attempt: 8000 ms after the first failure, then
                    // 16000, 32000 and 64000 ms after the fourth.
                    ApplicationUtil.sleepNoThrow(4000L<<numTries);
                }
            }
        }
        else if (! dbBaseDir.mkdirs()) {
            throw new RuntimeException("Failed to create base dir " + dbBasePath + ", icDb?: " + icDb);
        }
        
        // Logs disk usage only when at least one probe failed.
        if (numTries > 1) {
            DiskSpaceManager.showEmrDisk();
        }
        
        boolean forceRestoreDb = FileUtils.fileExists(markerFilePath);
        
        // A null record means nothing can be restored, so the connector is returned as is even
        // when it holds no rows.
        InstanceControllerProtos.JobFlowStateRecord r = JobFlowStateUpdater.getJobFlowState();
        
        if ((numRows == 0 || forceRestoreDb) && r != null) {
            if (forceRestoreDb) {
                logger.info("{} exists, force restore hsqldb", markerFilePath);
            }

            // delete local directory as it didn't exist or it was corrupted
            logger.info("Attempt to restore hsqldb from JobFlowStateRecord");
            // The connector is closed and dropped before its data files are moved or deleted.
            hibernateConnector.close();
            hibernateConnector = null;
            ApplicationUtil.sleepNoThrow(2000L);

            if (icDb) {
                // Moves the data files aside into a timestamped backup directory instead of
                // deleting the directory.
                moveAwayDbFiles(dbBasePath);
            }
            else {
                // delete and re-create db directory
                final boolean deleted = org.apache.commons.io.FileUtils.deleteQuietly(dbBaseDir);
                final boolean created = dbBaseDir.mkdirs();
                // Both steps must succeed, so a directory that could not be removed or recreated
                // aborts construction.
                if (!deleted || ! created) {
                    throw new RuntimeException("Failed to reinitialize (deleted: " + deleted + ", created:" + created + ") db directory: " + dbBasePath);
                }
            }
            hibernateConnector = new HibernateConnector(HibernateConfigurationFactory.newDefaultConfiguration(dbBasePath, icDb));
            logger.info("Created new HibernateConnector");
            try {
                // Fills the new, empty database from the same JobFlowStateRecord source.
                restoreFromJobFlowState(hibernateConnector);
            }
            catch (RuntimeException e) {
                logger.info("RestoreDb failed with exception, sleep 10 seconds", e);
                ApplicationUtil.sleepNoThrow(10000L);
                // Closes the new connector before rethrowing, because the constructor fails and
                // the instance never exposes it.
                hibernateConnector.close();
                throw e;
            }
            // re-display table content
            try {
               // Only logs the restored contents; a failure here is logged and does not undo the
               // restore.
               showTableRows(hibernateConnector);
            } catch (Exception e) {
               logger.info("Exception showTableRows ", e);
            }
        }
        
        return hibernateConnector;
    }

    /**
     * Moves each regular file whose name starts with "data." into a backup-<timestamp>
     * subdirectory and leaves everything else in place. Any failure, including a directory that
     * cannot be listed, is rethrown wrapped in a RuntimeException.
     */
    void moveAwayDbFiles(String dbBasePath) {
        try {
            File [] files = new File(dbBasePath).listFiles();
            final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");
            final File backupDir = new File(dbBasePath+"/backup-" + dateFormat.format(new Date()));
            for (File src : files) {
                 if (src.getName().startsWith("data.") && ! src.isDirectory()) {
                     // Calling mkdir for each file has no effect once the directory exists, and
                     // the backup directory is only created when at least one data file is
                     // present.
                     backupDir.mkdir();
                     File dst = new File(backupDir, src.getName());
                     org.apache.commons.io.FileUtils.moveFile(src,  dst);
                     logger.info("moved {} {}", src.getPath(), dst.getPath());
                 }
                 else {
                     logger.info("Skip {}", src.getPath());
                 }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
	
    /**
     * Logs each entity's rows and returns the total row count across the listed entity types;
     * setupHibernateConnector treats 0 as "needs restore" and any thrown exception as a failed
     * probe. StepEntity and LogFile rows are counted and only sampled, five at each end of their
     * sort column, because those tables can grow large.
     */
    public static int showTableRows(HibernateConnector hibernateConnector) {
        logger.info("Database has following entities: {}", Joiner.on(",").join(hibernateConnector.getEntities()) );
        int count = 0;
        count += hibernateConnector.showEntityRows(LocalInstanceState.class);
        count += hibernateConnector.showEntityRows(RemoteInstanceState.class);
        count += hibernateConnector.showEntityRows(MasterInstanceState.class);
        count += hibernateConnector.showEntityRows(SlaveRecordDbRow.class);
        count += hibernateConnector.showEntityRows(InstanceGroupConfigurationEntity.class);

        int stepsCount = hibernateConnector.countEntityRows(StepEntity.class);
        if (stepsCount > 0) {
            count += stepsCount;
            List<?> topNRows = hibernateConnector.getTopNRows(StepEntity.class, "stepId", false, 5);
            logger.info("Top 5 steps: {}", StringUtils.formatReport(topNRows));

            List<?> bottomNRows = hibernateConnector.getTopNRows(StepEntity.class, "stepId", true, 5);
            logger.info("Bottom 5 steps: {}", StringUtils.formatReport(bottomNRows));
        }

        count += hibernateConnector.showEntityRows(S3Policy.class);
        
        int logFilesCount = hibernateConnector.countEntityRows(LogFile.class);
        if (logFilesCount > 0) {
            count += logFilesCount;
            List<?> topNRows = hibernateConnector.getTopNRows(LogFile.class, "lastUploadedModifiedTime", false, 5);
            logger.info("Top 5 logfiles: {}", StringUtils.formatReport(topNRows));

            List<?> bottomNRows = hibernateConnector.getTopNRows(LogFile.class, "lastUploadedModifiedTime", true, 5);
            logger.info("Bottom 5 logfiles: {}", StringUtils.formatReport(bottomNRows));
        }
        
        count += hibernateConnector.showEntityRows(S3DebuggingPolicy.class);

        logger.info("Instance-Controller database contains total {} rows", count);
        return count;
    }
    
    /**
     * Delegates to the static variant using this instance's connector.
     */
    public void expireLogFiles(final List<String> filesToDelete) {
        expireLogFiles(hibernateConnector, filesToDelete);
    }
    
    /**
     * Expire selected LogFile from database.
     * @param hibernateConnector
     * @param fileToDelete
     */
    public static void expireLogFile(final HibernateConnector hibernateConnector, final String fileToDelete) {
        final List<String> filesToDelete = new ArrayList<String>();
        filesToDelete.add(fileToDelete);
        expireLogFiles(hibernateConnector, filesToDelete);
    }
    
    /**
     * Deletes the LogFile rows keyed by the given paths in a single transaction, but leaves the
     * files on disk. Paths with no row are skipped, and only the first matching row is deleted per
     * path. Errors are logged and not rethrown.
     */
    public static void expireLogFiles(final HibernateConnector hibernateConnector, final List<String> filesToDelete) {
        // An empty list returns without opening a transaction.
        if (filesToDelete.size() == 0) return;
        try {           
            hibernateConnector.performTransaction( new HibernateConnector.WorkUnit() {
                @Override
                public void run(final Session session) {
                    int count = 0;
                    
                    for (String file : filesToDelete) {
                        @SuppressWarnings("unchecked")
                        final List<LogFile> rows = session.createCriteria(LogFile.class)
                                .add(Restrictions.eq("logFilePK.path", file))
                                .list();
                        
                        if (rows != null && rows.size() > 0) {
                            session.delete(rows.get(0));
                            count++;
                        }
                    }               
                    if (count > 0) {
                        logger.info("Deleted {} rows in LogFile table", count);
                    }
                }
            });
        } catch(Exception ex) {
            logger.info("expireLogFiles error {}", ex.getMessage());
        }
    }
    
    /**
     * These two fields carry query results out of the anonymous WorkUnits, which cannot assign
     * captured locals. They are static, so every caller and instance shares them.
     */
    static int logFileRowCount = 0; 
	static LogFile oldestLogFile = null;
    
    /**
     * Expire LogFile when total rows exceeds MAX_ITEM_COUNT, 
     * Remove old entries and delete those files.
     * @param hibernateConnector
     */
    public static void expireLogFiles(final HibernateConnector hibernateConnector) {
        final int MAX_ITEM_COUNT =  200000;
        final int MIN_HOURS_TO_EXPIRE_UPLOADED = 6;
        final int MIN_HOURS_TO_EXPIRE_NOTUPLOADED = 12;
        
        // find the oldest entry and expire those fields older than that
        try {
            logger.info("expireLogFiles started");
            final Stopwatch w = Stopwatch.createStarted();
            // get the total number LogFile table's rows. 
            hibernateConnector.performTransaction( new HibernateConnector.WorkUnit() {
                @Override
                public void run(final Session session) {
                    logFileRowCount = ((Number)session.createCriteria(LogFile.class).setProjection(Projections.rowCount()).uniqueResult()).intValue();
                } 
            });
            
            logger.info("expireLogFiles detected {} rows in LogFile table", logFileRowCount);
            // At or below the limit nothing is expired.
            if (logFileRowCount <= MAX_ITEM_COUNT) {
                return;
            }
            
            int numFilesToExpire = logFileRowCount - MAX_ITEM_COUNT;
            
            hibernateConnector.performTransaction( new HibernateConnector.WorkUnit() {
               @Override
                public void run(final Session session) {
                    // Finds the row with the earliest non-null upload time, excluding
                    // service-nanny log paths. uniqueResult returns null when no row matches,
                    // which skips the uploaded phase.
                    oldestLogFile = (LogFile)session.createCriteria(LogFile.class)
                            .add(Restrictions.isNotNull("lastUploadedModifiedTime"))
                            .addOrder(Order.asc("lastUploadedModifiedTime"))
                            .add(Restrictions.not(Restrictions.like("logFilePK.path", 
                                                    "/emr/service-nanny/log/service-nanny%")))
                            .setMaxResults(1)
                            .uniqueResult();
                    
                } 
            });
            
            int totalFileExpired = 0;
            if (oldestLogFile != null) { // expire those uploaded earlier than this
                totalFileExpired += 
                        expireLogFilesLastUploadedModifiedTime(hibernateConnector, 
                                oldestLogFile.getLastUploadedModifiedTime(), 
                                new DateTime().minusHours(MIN_HOURS_TO_EXPIRE_UPLOADED), 
                                numFilesToExpire);
            }
            
            // not expired enough, get files never uploaded earlier than X (12 hours ago)
            if (numFilesToExpire > totalFileExpired) {
                // The quota passed on is what the uploaded phase left over; for example, 350 - 300
                // = 50.
                totalFileExpired += 
                        expireLogFilesLastModifiedTime(hibernateConnector,
                        		new DateTime().minusHours(MIN_HOURS_TO_EXPIRE_NOTUPLOADED),
                        		numFilesToExpire - totalFileExpired);
            }
            
            logger.info("expireLogFiles expired {} files in {} ms", totalFileExpired, w.elapsed(TimeUnit.MILLISECONDS));
        } catch(Exception ex) {
            logger.info("expireLogFiles error {}", ex.getMessage());
        }
    }
    
    /**
     * Whole seconds between the date and now, truncated to int and negative for future dates; used
     * only in log messages.
     */
    private static int getAgeSec(DateTime date) {
        return (int)((System.currentTimeMillis()-date.getMillis())/1000);
    }
    
    /**
     * Remove LogFile entries by delete those lastUploadedModifiedTime is between minTime and maxTime.
     * Delete also local files as well as entries from the database. 
     * @param hibernateConnector
     * @param minTime
     * @param maxTime
     * @param numFilesToExpire
     * @return number of expired entries
     */
    private static int expireLogFilesLastUploadedModifiedTime(final HibernateConnector hibernateConnector, DateTime minTime, final DateTime maxTime, int numFilesToExpire) {
        // Walks [minTime, maxTime) in windows of one hour, with both window bounds inclusive.
        // Files are deleted before rows, and rows whose files could not be deleted are kept and
        // not counted. Example: if the oldest upload was 10 days ago, the first window spans from
        // then to 7 days ago, and later windows step hourly up to maxTime.
        if (minTime == null || maxTime == null) return 0;
        logger.info("expireLogFilesLastUploadedModifiedTime [{},{}] age:[{},{}] {}", 
                minTime, maxTime, 
                getAgeSec(minTime), getAgeSec(maxTime), 
                numFilesToExpire);
        
        // Windows ending before this point are stretched to it, so old history is cleared in one
        // query instead of one per hour.
        final DateTime dateTime7DaysAgo = new DateTime().minusDays(7);
        
        int totalFilesExpired = 0;
        int iterations = 0;
        // When minTime is not before maxTime, as when every upload is under six hours old, no
        // window runs and 0 is returned.
        while (minTime.isBefore(maxTime)) {
            // The quota is only checked between windows, so the last window is deleted whole and
            // can exceed the quota.
            if (totalFilesExpired >= numFilesToExpire) break;
            ++iterations;
            DateTime nextTime = minTime.plusHours(1);
            if (nextTime.isAfter(maxTime)) {
                nextTime = maxTime;
            }
            else if (nextTime.isBefore(dateTime7DaysAgo)) {
                // skip ahead to 7 days ago
                nextTime = dateTime7DaysAgo;
            }
            // Final copies of the bounds are captured by the WorkUnit below, and minTime is
            // advanced before the query so every continue moves the window forward.
            final DateTime mindate = minTime;
            final DateTime nextdate = nextTime;
            
            minTime = nextTime;
            
            final List<LogFile> rows = new ArrayList<LogFile>();
            
            hibernateConnector.performTransaction( new HibernateConnector.WorkUnit() {
                @Override
                public void run(final Session session) {
                    @SuppressWarnings("unchecked")
                    final List<LogFile> v = session.createCriteria(LogFile.class)
                        .add(Restrictions.ge("lastUploadedModifiedTime", mindate))
                        .add(Restrictions.le("lastUploadedModifiedTime", nextdate))
                        .add(Restrictions.not(Restrictions.like("logFilePK.path", 
                                                "/emr/service-nanny/log/service-nanny%")))
                             .list();
                                        
                    rows.addAll(v);
                } 
            });

            if (rows.size() == 0) continue;
            
            // after 200 iterations, stop deleting and only advance the time window
            if (iterations > 200) continue;
            
            // Removes from rows any entry whose file or .gz sibling could not be deleted, so only
            // rows for deleted files are logged, removed from the table and counted.
            deleteFilesInList(rows);
            
            logFilesToExpire(rows, maxTime);
                        
            deleteLogFileRows(hibernateConnector, rows);
            
            totalFilesExpired += rows.size();
        }
        
        return totalFilesExpired;
    }
    
    /**
     * Repeatedly fetches up to BATCH_SIZE never-uploaded rows and keeps only those whose files,
     * and .gz siblings, are not newer than maxTime, up to the remaining quota. It deletes files,
     * then rows, and stops when the quota is used up or a batch yields nothing to expire. Example:
     * quota 50, filter keeps 50, two file deletions fail, so 48 are counted and the next pass has
     * a quota of 2.
     */
    private static int expireLogFilesLastModifiedTime(HibernateConnector hibernateConnector, DateTime maxTime, int numFilesToExpire) {
        logger.info("expireLogFilesLastModifiedTime {} {}", maxTime, numFilesToExpire);
        // A zero or negative leftover quota returns without querying.
        if (numFilesToExpire <= 0) return 0;
        
        final int BATCH_SIZE = 10000;
        
        int totalRowsExpired = 0;
        while (numFilesToExpire > 0) {
            final List<LogFile> rows = new ArrayList<LogFile>();
            hibernateConnector.performTransaction( new HibernateConnector.WorkUnit() {
                @Override
                public void run(final Session session) {
                    @SuppressWarnings("unchecked")
                    final List<LogFile> v = session.createCriteria(LogFile.class)
                            .add(Restrictions.isNull("lastUploadedModifiedTime"))
                            .add(Restrictions.not(Restrictions.like("logFilePK.path", 
                                    "/emr/service-nanny/log/service-nanny%")))
                                    .setMaxResults(BATCH_SIZE)
                                    .list();              
                    rows.addAll(v);
                }
            });            

            // apply additional filter on modified time
            filterQualifiedFiles(rows, maxTime, numFilesToExpire);
           
            if (rows.size() > 0) {
            	logFilesToExpire(rows, maxTime);
            	// Rows whose files could not be deleted are dropped from the list here and stay in
            	// the table.
            	deleteFilesInList(rows);
            	deleteLogFileRows(hibernateConnector, rows);
            }
            
            totalRowsExpired += rows.size();
            numFilesToExpire -= rows.size();
            
            // An empty pass ends the loop, including when every fetched row was too recent, so the
            // same recent rows are not fetched forever.
            if (rows.size() == 0) {
                break;
            }
        }
        return totalRowsExpired;
    }

    /**
     * Builds a numbered list of each row's age and path for logging. Lists longer than
     * MAX_ITEMS_To_LOG log only their head and tail. Age comes from the upload time when present
     * ("luage"), otherwise from the file's modification time ("lmage"), and is left blank when the
     * file is gone.
     */
    private static void logFilesToExpire(final List<LogFile> rows, DateTime maxTime) {
        if (rows.size() == 0) return;
        final int MAX_ITEMS_To_LOG = 20000;
        final int HALF_LIMIT = MAX_ITEMS_To_LOG/2;
        final StringBuilder sb = new StringBuilder();
        
        int idx = 0;
        long now = System.currentTimeMillis();
        
        logger.info("Expire {} files older than {} :{}", rows.size(), maxTime, sb.toString());
        
        for (LogFile v : rows) {
            ++idx;
            // The index starts at 1. With 25000 rows, indexes 10000 through 15000 are skipped, so
            // 1 to 9999 and 15001 to 25000 are logged. With 20000 rows only index 10000 is
            // skipped, and with fewer than 20000 every row is logged.
            if (idx >= HALF_LIMIT && idx <= (rows.size()-HALF_LIMIT)) continue;
            int ageSec = -1;
            String ageSecStr = "";
            if (v.getLastUploadedModifiedTime() != null) {
                ageSec = (int) ((now- v.getLastUploadedModifiedTime().getMillis())/1000L);
                ageSecStr = String.format("luage:%6d", ageSec);
            }
            else {
                File f = new File(v.getPath());
                if (f.exists()) {
                    ageSec = (int) ((now - f.lastModified()) / 1000L);
                }
                ageSecStr = (ageSec < 0) ? "lmage:      " : String.format("lmage:%6d", ageSec);
            }
            sb.append(String.format("\n%6d %s %s", idx, ageSecStr, v.getPath()));
        }
        logger.info("Expire {} files older than {} :{}", rows.size(), maxTime, sb.toString());
    }

    // keep at most numFilesToExpire rows whose files (and .gz variants) were not modified after maxTime
    private static void filterQualifiedFiles(List<LogFile> rows, DateTime maxTime, int numFilesToExpire) {
        int totalSelected = 0;
        long maxTimeMillis = maxTime.getMillis();
        // A path whose file does not exist still qualifies. Example with a quota of 2 and rows A
        // (recently modified), B, C, D: A is removed, B and C are kept, and D is removed as over
        // quota.
        Iterator<LogFile> iterator = rows.iterator();
        while (iterator.hasNext()) {
            // Once the quota is met, every remaining row is removed without checking its file.
            if (totalSelected >= numFilesToExpire) {
                iterator.next();
                iterator.remove();
            }
            else {
                LogFile v = iterator.next();
                File f = new File(v.getPath());
                if (f.exists() && f.lastModified() > maxTimeMillis) {
                    iterator.remove();
                    continue;
                }
                if (! v.getPath().endsWith(".gz")) {
                    File f2 = new File(v.getPath()+".gz");
                    if (f2.exists() && f2.lastModified() > maxTimeMillis) {
                        iterator.remove();
                        continue;
                    }
                }
                ++totalSelected;
            }
        }
    }

    
    /**
     * Mutates the list in place, so callers must pass a modifiable list. Rows whose files could
     * not be removed are dropped from it, and their table rows survive until a later run.
     */
    private static void deleteFilesInList(List<LogFile> rows) {
        Iterator<LogFile> iterator = rows.iterator();
        while (iterator.hasNext()) {
            final LogFile v = iterator.next();
            final boolean ok = deleteFileNoThrow(v);
            if (!ok) {
                iterator.remove();
            }
        }
    }
    
    /**
     * Deletes the rows in transactions of up to BATCH_SIZE each; for example, 2500 rows run as
     * 1000, 1000 and 500. An empty list produces no batch and no transaction.
     */
    private static void deleteLogFileRows(final HibernateConnector hibernateConnector, final List<LogFile> rows) {
        final int BATCH_SIZE = 1000;
        logger.info("Start delete {} rows from LogFile table", rows.size());
        List<List<LogFile>> batches = Lists.partition(rows, BATCH_SIZE);
        for (final List<LogFile> batch : batches) {
            hibernateConnector.performTransaction( new HibernateConnector.WorkUnit() {
                @Override
                public void run(final Session session) {
                    for (LogFile v : batch) {
                        session.delete(v);
                    }
                } 
            });
            // Lists.partition never yields an empty sublist, so reading the last element is always
            // possible here.
            logger.info("Deleted {} rows {}", batch.size(), batch.get(batch.size()-1).getPath());
        }
    }
    
    /**
     * Returns true when the path and, for paths not ending in .gz, the .gz sibling are either
     * absent or deleted. A file that is already missing counts as success, and any exception
     * yields false after logging.
     */
    static boolean deleteFileNoThrow(final LogFile v) {
        boolean ok = true;
        try {
            File f = new File(v.getPath());
            if (f.exists()) {
                ok = f.delete();
            }
            if (! v.getPath().endsWith(".gz")) {
                File f2 = new File(v.getPath()+".gz");
                if (f2.exists()) {
                    // The &= keeps a failure on the plain file even when the .gz deletion
                    // succeeds.
                    ok &= f2.delete();
                }
            }
            return ok;
        } catch(Exception ex) {
            logger.info("Unable to delete {} {}", v.getPath(), ex.getMessage());
            return false;
        }
    }
 
    
    /**
     * Localinstance and RemoteInstance tables are mapped to first 2 items of JobFlowStateRecord
     * Table S3Policy is mapped to field policies in JobFlowStateRecord
     * MasterInstance table is pretty much static, for MasterInstance role, we can just assume that one single row exists.
     * SlaveRecord table is mapped from JobFlowState.slaveRecords[]
     * InstanceGroupConfiguration table is mapped from JobFlowState.instanceGroupConfig
     * 
     */
    public static void restoreFromJobFlowState(final HibernateConnector hibernateConnector) { 
        // Fills an empty database from the current JobFlowStateRecord. The caller must ensure that
        // record exists, because its fields are read without a null check. Local instance, S3
        // policies, debugging policies and the master row are written only when their entity is
        // mapped. Remote instances, slave records, instance groups and steps are always passed to
        // restoreEntities, possibly as empty lists.
        logger.info("Database has following entities: {}", Joiner.on(",").join(hibernateConnector.getEntities()) );
        final InstanceControllerProtos.JobFlowStateRecord r = JobFlowStateUpdater.getJobFlowState();
    
        // Add CommonInstanceRecord local_instance;
        if (r.hasLocalInstance() && r.getLocalInstance() != null && 
                hibernateConnector.hasEntity(LocalInstanceState.class)) {
            InstanceControllerProtos.CommonInstanceRecord cir = r.getLocalInstance();
            // The restored local instance is always stored with its startup state set to
            // COMPLETED; the record is rebuilt through its builder to change it.
            if (cir.getLocalStartupState() != InstanceControllerProtos.LocalStartupState.COMPLETED) {
                logger.info("Override as LocalStartupState.COMPLETED");
                InstanceControllerProtos.CommonInstanceRecord.Builder cb = InstanceControllerProtos.CommonInstanceRecord.newBuilder(cir);
                cb.setLocalStartupState(InstanceControllerProtos.LocalStartupState.COMPLETED);
                cir = cb.build();
            }

            final LocalInstanceState local = new LocalInstanceState(cir);
            hibernateConnector.restoreEntities(LocalInstanceState.class, Arrays.asList(local));
        }

        // Add RemoteInstanceRecord remote_instances[]
        final List<RemoteInstanceState> remoteInstanceStates = new ArrayList<RemoteInstanceState>(r.getRemoteInstancesCount());
        for (final InstanceControllerProtos.RemoteInstanceRecord rd : r.getRemoteInstancesList()) {
            remoteInstanceStates.add(new RemoteInstanceState(rd));
        }
        hibernateConnector.restoreEntities(RemoteInstanceState.class, remoteInstanceStates);

        // Add S3Policy policies[]
        if (hibernateConnector.hasEntity(S3Policy.class)) {
        	S3Policies.saveToDatabase(hibernateConnector, r.getPoliciesList());
        }
        
        // Add S3DebuggingPolicy policies[]
        if (hibernateConnector.hasEntity(S3DebuggingPolicy.class)) {
        	S3DebuggingPolicies.saveToDatabase(hibernateConnector, r.getDebuggingPoliciesList());
        }

        if (hibernateConnector.hasEntity(MasterInstanceState.class)) {
        	// Unlike the other tables, the master row is not copied from the record; ensureExists
        	// is called on the connector instead.
        	MasterInstanceState.ensureExists(hibernateConnector);
        }
        
        // Add SlaveRecord slaveRecords[]
        final List<SlaveRecordDbRow> slaveRecords = new ArrayList<>(r.getSlaveRecordsCount());
        for (final InstanceControllerProtos.SlaveRecord rd : r.getSlaveRecordsList()) {
            slaveRecords.add(new SlaveRecordDbRow(rd));
        }
        hibernateConnector.restoreEntities(SlaveRecordDbRow.class, slaveRecords);

        // Add InstanceGroupConfiguration instanceGroupConfig[]
        final List<InstanceGroupConfigurationEntity> instanceGroups = 
                new ArrayList<InstanceGroupConfigurationEntity>(r.getInstanceGroupConfigCount());
        for (final InstanceControllerProtos.InstanceGroupConfiguration igc : r.getInstanceGroupConfigList()) {
            instanceGroups.add(new InstanceGroupConfigurationEntity(igc));
        }    
        hibernateConnector.restoreEntities(InstanceGroupConfigurationEntity.class, instanceGroups);

        // Add StepEntity stepEntities[]
        final List<StepEntity> steps = new ArrayList<StepEntity>(r.getStepEntitiesCount());
        for (final InstanceControllerProtos.StepEntityRecord rd : r.getStepEntitiesList()) {
            steps.add(new StepEntity(rd));
        }
        hibernateConnector.restoreEntities(StepEntity.class, steps);
        
        logger.info("Completed restoreFromJobFlowState");
    }

}
