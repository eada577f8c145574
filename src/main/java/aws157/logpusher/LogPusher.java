/*
 * Periodically finds log files named by the built-in, custom and legacy JSON configurations,
 * tracks each in the database, archives old raw files and uploads the rest through a thread pool
 * bounded by a semaphore. Each LogPushScheduler run reloads configurations (outside shutdown),
 * resets per-cycle counters, builds a file-to-config map in updateLogConfigMap, filters it by
 * retention and database state in filterEntriesToUpload, submits uploads via scheduleLogPush and
 * blocks in waitForCompletion. stop replaces the scheduler with a daemon pool, a doubled semaphore
 * and one-second cycles. The first shutdown pass scans only priority-1 configs, and later passes
 * scan all of them. Counters and the stopwatch are plain fields mutated by the cycle thread.
 */
package aws157.logpusher;

import aws157.instancecontroller.InstanceControllerProtos.SignedPolicy;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.DaemonThreadFactory;
import aws157.instancecontroller.common.HeartbeatWatcher;
import aws157.instancecontroller.common.model.LogFile;
import aws157.instancecontroller.common.model.S3Policies;
import aws157.instancecontroller.daemons.ApplicationDaemon;
import aws157.instancecontroller.monitor.model.LogPusherMetrics;
import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.HibernateConnector;
import aws157.instancecontroller.util.HibernateDb;
import aws157.instancecontroller.util.S3Wrapper;
import aws157.instancecontroller.util.StringUtils;

import com.amazonaws.AmazonServiceException;
import com.google.common.base.Stopwatch;
import com.google.common.io.Files;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LogPusher periodically scans all configured logs, sanitizes and compresses
 * them and pushes them to S3. LogPusher relies on Database to keep track of
 * files being uploaded to S3. When told to shutdown, LogPusher keeps pushing
 * critical logs until node termination.
 */
public class LogPusher extends ApplicationDaemon {
  private static final Logger logger = LoggerFactory.getLogger(LogPusher.class);
  private LogPusherHeartBeat logPusherHeartBeat;
  private S3Wrapper s3Wrapper;
  private Context context;
  private HibernateConnector hibernateConnector;
  private Gson gson;
  /**
   * Caps how many uploads hold a permit at once; stop replaces it with a larger semaphore, so
   * scheduleLogPush pins the instance it acquired from.
   */
  private Semaphore concurrencyControl;

  private LogPusherConfig logpusherConfig;

  private List<LogConfig> customConfigs;
  private List<LogConfig> oldUserConfigs;

  /**
   * Wall-clock time of the last legacy logs.json load; starting at 0 means any existing file with
   * a positive modification time is loaded on the first normal cycle.
   */
  private long lastOldUserConfigsLoaded;
  private Map<String, String> systemContext;

  /**
   * Set after the first pass that runs in shutdown; until then shutdown passes scan only
   * priority-1 configs.
   */
  private AtomicBoolean finalPassDone;
  private AtomicBoolean shutdownPhase;
  /**
   * Consecutive cycles with scheduled uploads but no success; survives resetAllCounters and is
   * zeroed only by a successful upload.
   */
  private int failedIterations;
  private ScheduledExecutorService shutdownThreadpool;
  private int successCount = 0;
  private int failureCount = 0;
  private int ignoredCount = 0;
  /**
   * Client-error (4xx) failures of USER_LOG uploads in the current cycle, used to halt user-log
   * uploads after three.
   */
  private long userLogErrors;

  private long filesScanTime;
  private int cantReadLogs;
  private long dbQueryTime;

  private DbUtils dbUtils;
  /**
   * Log types whose uploads are dropped for the rest of the cycle; filled on a missing S3 policy
   * or repeated client errors and emptied by resetAllCounters.
   */
  private Set<SignedPolicy.Type> logUploadsHalted;

  /**
   * One shared stopwatch, reset and started around each directory scan or database call to
   * accumulate filesScanTime and dbQueryTime.
   */
  private Stopwatch watch;
  /**
   * Fetched lazily on each cycle while empty; when empty, files are compressed without a key even
   * if their config sets purgeKeys.
   */
  private String secretKey;
  private LogPusherMetrics logPusherMetrics;

  public LogPusher(Gson gson, Context context,
      HibernateConnector hibernateConnector, HeartbeatWatcher logsWatcher) {
    this(gson, context, hibernateConnector, logsWatcher,
        LogsUtils.loadDefaultConfiguration(gson));
  }

  LogPusher(Gson gson, Context context, HibernateConnector hibernateConnector,
      HeartbeatWatcher logsWatcher, LogPusherConfig logpusherConfig) {
    // Example: a threadpoolSize of 8 gives a 12-thread scheduler, so the four periodic tasks still
    // get threads while eight uploads run.
    super("logspusher", logpusherConfig.getThreadpoolSize() + 1 + 1 + 1 + 1);
    // +1 each for rpc poller, push scheduler, tmp dir cleaner and heartbeat
    this.hibernateConnector = hibernateConnector;
    this.context = context;
    // Upload tasks are submitted to the same scheduler, so limiting permits to threadpoolSize
    // keeps the extra threads free for the periodic tasks.
    this.concurrencyControl = new Semaphore(logpusherConfig.getThreadpoolSize());
    this.gson = gson;
    this.s3Wrapper = S3Wrapper.createInstance(context, true);
    this.logPusherHeartBeat = new LogPusherHeartBeat(logsWatcher);
    this.logpusherConfig = logpusherConfig;
    this.customConfigs = new ArrayList<>();
    this.oldUserConfigs = new ArrayList<>();
    this.systemContext = LogsUtils.createSystemContext(context);
    this.finalPassDone = new AtomicBoolean(false);
    this.shutdownPhase = new AtomicBoolean(false);
    this.dbUtils = new DbUtils(hibernateConnector);
    this.watch = Stopwatch.createUnstarted();
    this.logUploadsHalted = Collections
        .newSetFromMap(new ConcurrentHashMap<SignedPolicy.Type, Boolean>());
    this.logPusherMetrics = new LogPusherMetrics();
    FileUtils.ensureWritable(new File(logpusherConfig.getTmpDir()));
    // Runs one heartbeat immediately so the watcher sees activity before start schedules the
    // periodic one.
    logPusherHeartBeat.run();
  }

  boolean isHalted(SignedPolicy.Type type) {
    return logUploadsHalted.contains(type);
  }

  @Override
  public void start() {
    logger.info("logpusher configured, starting work");
    // The RPC poller waits 120 seconds before its first poll, then polls every 5 seconds.
    scheduler.scheduleAtFixedRate(new InternalRpcPoller(context, this), 120, 5,
        TimeUnit.SECONDS);
    // scheduleAtFixedRate never overlaps runs of the same task, so a cycle longer than the delay
    // only postpones the next one.
    scheduler.scheduleAtFixedRate(new LogPushScheduler(scheduler), 0,
        logpusherConfig.getDelayBetweenCycles().getStandardSeconds(),
        TimeUnit.SECONDS);
    scheduler.scheduleAtFixedRate(new TmpDirCleaner(logpusherConfig.getTmpDir()), 0,
        15, TimeUnit.MINUTES);
    scheduler.scheduleAtFixedRate(logPusherHeartBeat, 0, 5, TimeUnit.SECONDS);
    logPusherHeartBeat.checkpoint();
  }

  @Override
  public void stop() {
    // A second call returns at once, so the shutdown pool is created only once.
    if (isStopped()) {
      return; // if the state is already stopped, shutdown is in progress
    }
    logger.debug("logpusher entering shutdown phase now");
    shutdownPhase.set(true);
    // shutdownNow interrupts a cycle in progress; its InterruptedException ends that cycle's waits
    // early.
    scheduler.shutdownNow(); // stop regular scheduling
    FileUtils.ensureWritable(new File(logpusherConfig.getTmpDir()));

    int shutdownHookThreadpoolSize = 2 * logpusherConfig.getThreadpoolSize();
    // Double the permits of normal mode, with a pool of twice the thread count plus one for the
    // poller, scheduler and heartbeat tasks.
    concurrencyControl = new Semaphore(shutdownHookThreadpoolSize);
    shutdownThreadpool = DaemonThreadFactory.createDaemonpool(
        "logpusher-shutdown-pool", shutdownHookThreadpoolSize + 1);
    shutdownThreadpool.scheduleAtFixedRate(new InternalRpcPoller(context, this), 0,
        5, TimeUnit.SECONDS);
    // Shutdown cycles are due every second; being fixed-rate, a new one starts only after the
    // previous returns.
    shutdownThreadpool.scheduleAtFixedRate(new LogPushScheduler(shutdownThreadpool), 0,
        1, TimeUnit.SECONDS);
    shutdownThreadpool.scheduleAtFixedRate(logPusherHeartBeat, 0, 5, TimeUnit.SECONDS);
    logger.info("logpusher entered shutdown mode, will keep pushing critical logs until node termination.");
    logPusherHeartBeat.checkpoint();
  }

  Future<LogUploadResult> scheduleLogPush(ExecutorService executor, File inputFile,
      List<LogFile> logFiles) throws InterruptedException {
    logPusherHeartBeat.checkpoint();
    logger.debug("scheduling logpush for {}", inputFile.getAbsolutePath());
    // Captured locally so the task releases the same semaphore it acquired even if stop swaps the
    // field meanwhile.
    final Semaphore permits = concurrencyControl;
    final LogFileUploader uploader = new LogFileUploader(inputFile, logFiles, s3Wrapper,
        dbUtils, secretKey, logpusherConfig.getTmpDir());
    try {
      // Blocks the cycle thread while all permits are in use, throttling how fast uploads are
      // queued.
      permits.acquire();
      try {
        return executor.submit(new Callable<LogUploadResult>() {
          @Override
          public LogUploadResult call() throws Exception {
            try {
              return uploader.call();
            } finally {
              permits.release();
            }
          }
        });
      } catch (RuntimeException e) {
        // If submit throws (for example a rejection after the executor shut down) no task will
        // release the permit, so it is returned here.
        permits.release();
        throw e;
      }
    } finally {
      logPusherHeartBeat.checkpoint();
    }
  }

  void updateLogConfigMap(Map<File, LogConfig> logConfigMap,
      List<LogConfig> logConfigs, boolean criticalLogsOnly) {
    for (LogConfig logConfig : logConfigs) {
      logPusherHeartBeat.checkpoint();
      // In critical-only mode any config with priority above 1 is skipped; priority 1 and lower
      // are kept.
      if (criticalLogsOnly && logConfig.priority > 1) {
        continue;
      }
      watch.reset();
      watch.start();
      List<File> discoveredFiles = LogsUtils.discoverLogFiles(logConfig);
      filesScanTime += watch.elapsed(TimeUnit.MILLISECONDS);
      for (File file : discoveredFiles) {
        if (!file.canRead()) {
          cantReadLogs++;
          logger.warn("Skipping {}, since can't read", file.getAbsolutePath());
          continue;
        }
        // The first config to discover a file owns it, so with the call order in processLogConfigs
        // built-in configs win over custom and legacy ones.
        LogConfig associatedLogConfig = logConfigMap.get(file);
        // TODO merge priority when multiple configs points to single file.
        if (associatedLogConfig == null) {
          associatedLogConfig = logConfig;
          logConfigMap.put(file, associatedLogConfig);
        } else {
          if (logConfig.isUserLog()) {
            // A later user-log config only adds USER_LOG to the owning config object's logTypes,
            // which other files mapped to that same object also see.
            associatedLogConfig.logTypes.add(SignedPolicy.Type.USER_LOG);
          }
        }
      }
    }
    logPusherHeartBeat.checkpoint();
  }

  // TODO push any active non-archived files as part of the shutdown cycle itself.
  File archive(File inputFile, LogConfig logConfig, List<LogFile> logEntries)
      throws IOException {
    logPusherHeartBeat.checkpoint();
    // Read before compressing so database entries are compared against the raw file's state when
    // archiving began.
    long lastModified = inputFile.lastModified();
    File tmpDir = new File(logpusherConfig.getTmpDir());
    File tmpArchiveFile = LogsUtils.getTmpFileOnDisk(tmpDir, inputFile);
    // An existing temporary archive from an interrupted earlier run is reused instead of
    // compressing again.
    if (!tmpArchiveFile.exists()) {
      File tmpCompressedFile = FileUtils.sanitizeAndCompress(inputFile,
          logConfig.purgeKeys && !StringUtils.isNullOrEmpty(secretKey) ? secretKey
              : null, tmpDir);
      Files.move(tmpCompressedFile, tmpArchiveFile);
    }

    File finalArchivedFile = LogsUtils.getArchivedFile(inputFile);
    // The archive is moved to its final name before the raw file is deleted, so a failure in
    // between leaves the raw file in place.
    Files.move(tmpArchiveFile, finalArchivedFile);
    org.apache.commons.io.FileUtils.deleteQuietly(inputFile);

    for (LogFile logFile : logEntries) {
      // During long compress, file may change and previous run could
      // upload updated file. Only update those entries that haven't been uploaded yet.
      if (logFile.getLastUploadedModifiedTime() != null
          && logFile.getLastUploadedModifiedTime().getMillis() >= lastModified) {
        watch.reset();
        watch.start();
        dbUtils.updateLogEntry(logFile, logFile.getLastUploadedMd5(), finalArchivedFile);
        dbQueryTime += watch.elapsed(TimeUnit.MILLISECONDS);
      }
    }

    logPusherHeartBeat.checkpoint();
    return finalArchivedFile;
  }

  Map<File, List<LogFile>> filterEntriesToUpload(Map<File, LogConfig> logConfigMap, long iterationStartTs) {
    Map<File, List<LogFile>> filesToUpload = new HashMap<>();
    // Files older than this cutoff are archived before upload; it is independent of each config's
    // own retention period.
    long rawLogsRetentionCutOffMillis = iterationStartTs
        - Constants.MaxRawLogRetentionPeriod.getMillis();

    for (Map.Entry<File, LogConfig> entry : logConfigMap.entrySet()) {
      logPusherHeartBeat.checkpoint();
      File file2Upload = entry.getKey();
      long lastModified = file2Upload.lastModified();
      LogConfig logConfig = entry.getValue();
      // Example: a cycle starting at 10,000,000 ms with a 3,600,000 ms retention gives a cutoff of
      // 6,400,000, so a file last modified at 6,000,000 is deleted unless exempt.
      long retentionCutOffMillis = iterationStartTs
          - logConfig.retentionPeriod.getMillis();
      if (lastModified < retentionCutOffMillis) {
        if (!LogsUtils.isExemptedFromDelete(file2Upload)) {
          org.apache.commons.io.FileUtils.deleteQuietly(file2Upload);
        }
        // remove any remaining uploads and stale db entries pertaining to such files.
        // this way if job is killed mid way, records are updated and file is cleaned up
        // before we try to upload. this should simplify process of dealing with
        // crap entries related to such files.
        watch.reset();
        watch.start();
        // Database entries and resend metrics are dropped even for exempt files that were not
        // deleted.
        dbUtils.deleteDbEntries(file2Upload);
        dbQueryTime += watch.elapsed(TimeUnit.MILLISECONDS);
        logPusherMetrics.getResendRateMap().remove(file2Upload.getAbsolutePath());
        continue;
      }
      // Empty files get no database entries and are rechecked on every cycle.
      if (file2Upload.length() == 0) {
        logger.debug("Ignored empty file: {}", file2Upload.getAbsolutePath());
        continue;
      }
      watch.reset();
      watch.start();
      // Find tracking db entries for each log and add to appropriate upload list which will be
      // examined and if needed, uploaded separately.
      List<LogFile> dbEntries = dbUtils.findOrCreateDbEntries(file2Upload, logConfig,
          systemContext);
      dbQueryTime += watch.elapsed(TimeUnit.MILLISECONDS);
      // archive before upload, so later we can be sure of uploading correct file
      // for a given md5. add to archived db entries and upload later.
      if (LogsUtils.canArchive(file2Upload)
          && lastModified < rawLogsRetentionCutOffMillis) {
        try {
          file2Upload = archive(file2Upload, logConfig, dbEntries);
          watch.reset();
          watch.start();
          dbEntries = dbUtils.findDbEntries(file2Upload);
          dbQueryTime += watch.elapsed(TimeUnit.MILLISECONDS);
        } catch (IOException e) {
          logger.error("Failed to archive {}, reason: {}",
              file2Upload.getAbsolutePath(), e.getMessage());
        }
      }
      for (LogFile logFile : dbEntries) {
        // valueOf throws for an unknown type string, which aborts the whole cycle in
        // LogPushScheduler.run.
        SignedPolicy.Type logType = SignedPolicy.Type.valueOf(logFile.getType());
        // if sending logs of this type has been halted, drop their db entries on every iteration
        if (logUploadsHalted.contains(logType)) {
          // Deletes every entry of that type, not only this file's, each time a halted type is
          // seen.
          dbUtils.deleteDbEntries(logType);
          continue;
        }
        SignedPolicy policyToUse = S3Policies.get(logType);
        if (policyToUse == null) {
          logger.warn("No S3 Policy found for type: {}. Unable to log.", logType);
          // Halting here lasts only until the next resetAllCounters, so a policy that appears
          // later is picked up on the next cycle.
          logUploadsHalted.add(logType);
          dbUtils.deleteDbEntries(logType);
          continue;
        }

        if (LogsUtils.fileNeedsUpload(file2Upload, logFile, logpusherConfig
            .getLogInactivityBeforePush(), shutdownPhase.get(), finalPassDone.get())) {
          List<LogFile> logFiles = filesToUpload.get(file2Upload);
          if (logFiles == null) {
            logFiles = new ArrayList<>();
            filesToUpload.put(file2Upload, logFiles);
          }
          logFiles.add(logFile);
        }
      }
    }
    logPusherHeartBeat.checkpoint();
    return filesToUpload;
  }

  void handleFailureException(String logPath, String type, Throwable rootCause) {
    SignedPolicy.Type logType = SignedPolicy.Type.valueOf(type);
    logger.debug("Failed to upload log {} of type {}", logPath, type, rootCause);
    if (rootCause instanceof AmazonServiceException
        && logType == SignedPolicy.Type.USER_LOG) {
      AmazonServiceException s = (AmazonServiceException) rootCause;
      // Integer division maps every 4xx status to 4, for example 403 / 100 == 4; 5xx and other
      // exceptions are only logged.
      if (s.getStatusCode() / 100 == 4) {
        userLogErrors++;
        logger.warn("Client error count is : " + userLogErrors);
        // The third client error in one cycle halts user logs; since userLogErrors and the halted
        // set are reset each cycle, uploads are retried next cycle.
        if (userLogErrors >= 3 && !logUploadsHalted.contains(logType)) {
          logger.warn("Halting upload of user logs in current pass.");
          logUploadsHalted.add(logType);
        }
      }
    }
  }

  void waitForCompletion(List<Future<LogUploadResult>> futureResults)
      throws InterruptedException {
    logPusherHeartBeat.checkpoint();
    StringBuilder successReport = new StringBuilder();
    StringBuilder failureReport = new StringBuilder();
    StringBuilder ignoredReport = new StringBuilder();
    // wait for these tasks to finish.
    for (Future<LogUploadResult> result : futureResults) {
      LogUploadResult uploadResult = null;
      try {
        // Results are awaited in submission order, so one slow upload delays reporting of later
        // ones.
        uploadResult = result.get();
        logPusherHeartBeat.checkpoint();

        if (!uploadResult.successfulUploads.isEmpty()) {
          successCount++;
          // Any file with at least one successful upload resets the consecutive-failure count.
          failedIterations = 0;
          successReport.append(String.format(
              "\n  prepare: %4d(ms) db: %3d(ms) size: %9d compress: %.2f %s",
              uploadResult.timeSpentInPreparation, uploadResult.timeSpentInDbQuery,
              uploadResult.uploadSize, uploadResult.compressionRatio, uploadResult.logPath));
          for (Map.Entry<String, Long> entry : uploadResult.successfulUploads.entrySet()) {
            // Report lines abbreviate each type name to its first three characters.
            successReport.append(String.format(" %s: %3d(ms)",
                entry.getKey().substring(0, 3), entry.getValue()));
          }
        }

        if (!uploadResult.failedUploads.isEmpty()) {
          failureCount++;
          for (Map.Entry<String, Throwable> entry : uploadResult.failedUploads.entrySet()) {
            handleFailureException(uploadResult.logPath, entry.getKey(), entry.getValue());
            failureReport.append(String.format("\n  %s: %s reason: %s",
                entry.getKey().substring(0, 3), uploadResult.logPath, entry
                    .getValue().getMessage()));
          }
        }

        if (!uploadResult.ignoredUploads.isEmpty()) {
          ignoredCount++;
          for (Map.Entry<String, String> entry : uploadResult.ignoredUploads.entrySet()) {
            ignoredReport.append(String.format("\n  %s: %s reason: %s", entry.getKey()
                .substring(0, 3), uploadResult.logPath, entry.getValue()));
          }
        }
      } catch (ExecutionException ee) {
        logger.error("Unknown error occurred while uploading logs", ee.getCause());
      }
    }

    if (successReport.length() > 0) {
      logger.info("Uploaded {} logs:{}", successCount, successReport.toString());
    }

    if (failureReport.length() > 0) {
      logger.info("Failed to upload {} logs:{}", failureCount, failureReport.toString());
    }

    if (ignoredReport.length() > 0) {
      logger.info("Ignored uploading {} logs:{}", ignoredCount, ignoredReport);
    }

    // Counts consecutive cycles that scheduled uploads but had no successful upload; cycles with
    // nothing to upload are not counted. failedIterations is reset only by a success and never by
    // resetAllCounters. On the tenth such cycle the process exits with status 0.
    if (successCount == 0 && !futureResults.isEmpty()) {
      failedIterations++;
      if (failedIterations >= 10) {
        logger.error(
            "LogPusher has already failed {} number of times, attempting restart",
            failedIterations);
        // Exits with status 0, relying on whatever supervises the process to restart it.
        System.exit(0);
      }
    }
    logPusherHeartBeat.checkpoint();
  }

  void resetAllCounters() {
    successCount = 0;
    ignoredCount = 0;
    failureCount = 0;
    filesScanTime = 0;
    cantReadLogs = 0;
    dbQueryTime = 0;
    userLogErrors = 0;
    // Clearing the halted set means a halt never outlasts the cycle that caused it.
    logUploadsHalted.clear();
  }

  void processLogConfigs(final ExecutorService executor, long iterationStartTs) {
    Map<File, LogConfig> logConfigMap = new HashMap<>();

    // Only the first pass after stop is limited to critical configs; once finalPassDone is set,
    // shutdown passes scan every config again.
    boolean criticalLogsOnly = shutdownPhase.get() && !finalPassDone.get();
    updateLogConfigMap(logConfigMap, logpusherConfig.getLogConfigs(), criticalLogsOnly);
    updateLogConfigMap(logConfigMap, customConfigs, criticalLogsOnly);
    updateLogConfigMap(logConfigMap, oldUserConfigs, criticalLogsOnly);

    // Unreadable files are counted as found even though updateLogConfigMap left them out of the
    // map.
    int totalFoundLogs = logConfigMap.size() + cantReadLogs;

    // process log files to upload.
    Map<File, List<LogFile>> entriesToUpload = filterEntriesToUpload(logConfigMap, iterationStartTs);
    logger.info(
        "Found {} logs, can't read {}, to upload {}, directory scan time {}ms, dbQuery time {}ms",
        totalFoundLogs, cantReadLogs, entriesToUpload.size(), filesScanTime, dbQueryTime);
    logger.info("Following {} logs will be uploaded:{}", entriesToUpload.size(),
        LogsUtils.prepareReport(entriesToUpload));

    // Schedule async log file upload tasks and wait for them to finish.
    List<Future<LogUploadResult>> futureResults = new ArrayList<Future<LogUploadResult>>();
    try {
      for (Map.Entry<File, List<LogFile>> entry : entriesToUpload.entrySet()) {
        logPusherHeartBeat.checkpoint();
        futureResults.add(scheduleLogPush(executor, entry.getKey(), entry.getValue()));
      }
      // The empty-directory cleaner is submitted without taking a permit and runs alongside the
      // uploads.
      Future<?> cleanerTaskFuture = executor.submit(EmptyDirCleaners
          .forLogConfigs(logConfigMap.values()));
      waitForCompletion(futureResults);
      try {
        cleanerTaskFuture.get(); // TODO time bound it.
      } catch (Exception e) {
        logger.warn("Failed to clean up empty log directories", e);
      }

      logPusherMetrics.fillMetrics(futureResults, hibernateConnector);
    } catch (InterruptedException e) {
      logger.info("processLogConfigs interrupted, shutdownPhase?{} finalPassDone?{}",
          shutdownPhase.get(), finalPassDone.get());
    } finally {
      logPusherHeartBeat.checkpoint();
    }
  }

  void loadUserConfigs() {
    logPusherHeartBeat.checkpoint();
    File configDir = new File(logpusherConfig.getConfigDir());
    List<File> customConfigFiles = LogsUtils.discoverCustomConfigurations(logpusherConfig.getConfigDir());
    // Custom configurations are rebuilt from scratch on every normal cycle, so removed files stop
    // taking effect.
    customConfigs.clear();
    for (File configFile : customConfigFiles) {
      logPusherHeartBeat.checkpoint();
      customConfigs.addAll(LogsUtils.loadCustomConfiguration(gson, configFile));
    }
    logger.info("Refreshed custom configurations from {}", configDir.getAbsolutePath());
    File oldLogsJsonFile =  new File("/etc/instance-controller/logs.json");
    long lastModified = oldLogsJsonFile.lastModified();
    // A missing file reports modification time 0, which is never newer, so the previous legacy
    // list stays in use.
    if (lastModified > lastOldUserConfigsLoaded) {
      oldUserConfigs = LogsUtils.loadCustomConfiguration(gson, "/etc/instance-controller/logs.json");
      lastOldUserConfigsLoaded = System.currentTimeMillis();
      logger.info("Refreshed logpusher user configuration from {}", "/etc/instance-controller/logs.json");
    }
    logPusherHeartBeat.checkpoint();
  }

  boolean isFinalPassDone() {
    return finalPassDone.get();
  }

  private class LogPushScheduler implements Runnable {
    private ExecutorService executor;
    private long currentIteration;

    public LogPushScheduler(ExecutorService executor) {
      this.executor = executor;
    }

    @Override
    public void run() {
      long iterationStartTs = System.currentTimeMillis();
      String phase = shutdownPhase.get() ? "shutdown" : "normal";
      try {
        // Configurations are frozen once shutdown begins; shutdown passes use whatever was last
        // loaded.
        if (!shutdownPhase.get()) {
          loadUserConfigs();
        }

        resetAllCounters();
        // TODO during final pass, we should upload any compressed files, if left.
        // otherwise only complete rotated files are picked up and require another final pass.
        if (StringUtils.isNullOrEmpty(secretKey)) {
          secretKey = LogsUtils.getSecretKey(context.getExtraInstanceData());
        }

        // Captured before processing so the pass that began critical-only is the one that sets
        // finalPassDone.
        boolean finalPassNotCompleted = shutdownPhase.get() && !finalPassDone.get();
        processLogConfigs(executor, iterationStartTs);
        if (finalPassNotCompleted) {
          finalPassDone.set(true);
        } else if (currentIteration % 10 == 1) {
          HibernateDb.expireLogFiles(hibernateConnector);
        }
      } catch (Exception e) {
        // Interruption, direct or wrapped, is logged at info as expected during stop; any other
        // exception is logged as an error and the cycle is abandoned.
        if (e instanceof InterruptedException
            || e.getCause() instanceof InterruptedException) {
          logger.info("scheduler in logpusher interrupted in {} phase", phase, e);
          return;
        }
        logger.error("Failed to schedule logs in logpusher in {} phase", phase, e);
        return;
      } finally {
        // finally runs even after the early returns, so failed cycles also log their duration and
        // advance currentIteration.
        int secondsSinceStart = (int) ((System.currentTimeMillis() - iterationStartTs) / 1000);
        logger.info("logpusher finished {} iteration ({}) in ({}) seconds.", phase,
            ++currentIteration, secondsSinceStart);
      }
    }
  }

  public LogPusherMetrics getLogPusherMetrics() {
    // Returns a clone rather than the live metrics object that fillMetrics keeps updating.
    return logPusherMetrics.clone();
  }

  public LogPusherConfig getLogpusherConfig() {
    return logpusherConfig;
  }
}
