/*
 * Gathers cluster and MapReduce job metrics on a schedule and returns them as one name-to-number
 * map for each call of fetchMetrics. Each call reads the ResourceManager cluster counts, adds
 * counters of running jobs from their application masters, re-emits cached per-job values for jobs
 * already read from history, and then pulls counters of jobs that finished inside a time window
 * from the history server. The window start and running byte totals of completed apps live in a
 * CheckpointInfo. That state is loaded from a JSON file at construction and rewritten after each
 * pass that obtains a finished-app list, so a restart resumes from the stored window. The per-job
 * caches and the send counter are shared by processJobCounters, fetchHistoryMetrics and
 * fetchMetrics, and a job's entries are removed only once its history values have been emitted
 * five times.
 */
package aws157.instancecontroller.collector;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.hadoop.mapred.applicationmaster.MapReduceApplicationMasterWebService;
import aws157.instancecontroller.hadoop.mapred.applicationmaster.model.JobsResponse;
import aws157.instancecontroller.hadoop.mapred.historyserver.HistoryServerWebService;
import aws157.instancecontroller.hadoop.mapred.model.Counter;
import aws157.instancecontroller.hadoop.mapred.model.CounterGroup;
import aws157.instancecontroller.hadoop.mapred.model.JobCounters;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.ResourceManagerWebService;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.AppsResponse;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.ClusterMetricsResponse;
import aws157.instancecontroller.util.FileUtils;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects cluster level metrics from the ResourceManager and job level
 * counters from running and finished MapReduce jobs.
 */
public class Hadoop2MetricsCollector extends MetricsCollector {
  private static final Logger log = LoggerFactory.getLogger(Hadoop2MetricsCollector.class);

  /**
   * Name of the JSON checkpoint file, which is placed under the run directory taken from the
   * application properties.
   */
  private static final String CHECKPOINT_FILE_NAME = "cwmetrics.ckp";
  /**
   * Lag of one minute in milliseconds kept behind now for the end of the finished-app window, so
   * the window never reaches the current moment.
   */
  private static final int HOW_OLD_FROM_THIS_MOMENT = 60 * 1000;
  /**
   * Fifteen minutes in milliseconds, used as the window start when no valid checkpoint exists.
   */
  private static final long JOB_HISTORY_WINDOW = 15 * 60 * 1000;
  /**
   * Thirty minutes in milliseconds; a loaded checkpoint older than this is dropped at start-up and
   * the fallback window is used instead.
   */
  private static final long JOB_HISTORY_WINDOW_FOR_RESTARTS = 2 * JOB_HISTORY_WINDOW;
  /**
   * Number of cycles in which a finished job's counters are emitted; the repeat loop in
   * fetchMetrics enforces it.
   */
  private static final int MAX_REPEAT_METRICS_COUNT = 5;
  
  /**
   * Passed to MetricsCollector as the fetch interval; its unit is defined there.
   */
  private static final int FETCH_INTERVAL = 240;

  /**
   * Last counter values seen per job id, filled by processJobCounters and read back by
   * fetchHistoryMetrics to repeat a finished job's metrics without calling the history server
   * again. All six maps receive the same keys and are cleared together.
   */
  private final Map<String, Number> hdfsReadPerJob;
  private final Map<String, Number> hdfsWrittenPerJob;
  private final Map<String, Number> s3ReadPerJob;
  private final Map<String, Number> s3WritternPerJob;
  private final Map<String, Number> mapTasksPerJob;
  private final Map<String, Number> reduceTasksPerJob;
  
  /**
   * Count of cycles in which each finished job's metrics were emitted; a missing key means the job
   * has not yet been read from history.
   */
  private final Map<String,Integer> metricsSentTimesPerJob;

  private final ResourceManagerWebService resourceManagerWebService;
  private final HistoryServerWebService historyServerWebService;
  private final MapReduceApplicationMasterWebService mapReduceApplicationMasterWebService;

  /**
   * False when the checkpoint file could not be created or made writable, in which case
   * checkpoint2File skips writing.
   */
  private boolean ckpFileAvailable;
  private final File ckpFile;

  /**
   * Holds the window start and completed-app byte totals; it is replaced with an empty instance
   * whenever loading fails.
   */
  private CheckpointInfo ckpInfo;
  
  private final Context context;

  public Hadoop2MetricsCollector(Context context,
      ScheduledExecutorService scheduler, ResourceManagerWebService resourceManagerWebService,
      HistoryServerWebService historyServerWebService, MapReduceApplicationMasterWebService mapReduceApplicationMasterWebService) {
    super("Hadoop2", scheduler, FETCH_INTERVAL);
    this.context = context;
    hdfsReadPerJob = new HashMap<>();
    hdfsWrittenPerJob = new HashMap<>();
    s3ReadPerJob = new HashMap<>();
    s3WritternPerJob = new HashMap<>();
    metricsSentTimesPerJob = new HashMap<>();
    mapTasksPerJob = new HashMap<>();
    reduceTasksPerJob = new HashMap<>();
    
    // The path must be set before initializeCheckpointing runs, because that method creates and
    // reads this file.
    ckpFile = new File(new StringBuilder().append(context.getApplicationProperties().getICRunDir()).append("/").append(CHECKPOINT_FILE_NAME).toString());

    this.resourceManagerWebService = resourceManagerWebService;
    this.historyServerWebService = historyServerWebService;
    this.mapReduceApplicationMasterWebService = mapReduceApplicationMasterWebService;
    initializeCheckpointing();
  }

  /**
   * Creates the checkpoint file if it is absent, makes it writable, and loads the saved state.
   * Malformed JSON keeps checkpointing on with fresh state, so the next write overwrites the file;
   * any other failure turns checkpointing off.
   */
  private void initializeCheckpointing() {
    try {
      if (!ckpFile.exists()) {
        Files.createParentDirs(ckpFile);
        boolean createdNewFile = ckpFile.createNewFile();
        if (!createdNewFile) {
          throw new IOException("Failed to create " + ckpFile.getAbsolutePath());
        }
      }
      if (!ckpFile.canWrite()) {
        boolean setWritable = ckpFile.setWritable(true);
        if (!setWritable) {
          throw new IOException("Failed to make " + ckpFile.getAbsolutePath() + " writable");
        }
      }

      ckpInfo = gson.fromJson(FileUtils.readFile(ckpFile), CheckpointInfo.class);
      // A null result and an unset timestamp both fall back to fresh state. For example, a
      // checkpoint with lastCkpTs 10,000,000 is dropped once now exceeds 11,800,000.
      if (ckpInfo == null || !ckpInfo.isValid() || (ckpInfo.lastCkpTs + JOB_HISTORY_WINDOW_FOR_RESTARTS < System.currentTimeMillis())) {
        log.warn("Invalid metrics information {} fetched from checkpoint, will start continuing from current moment instead.", ckpInfo);
        ckpInfo = new CheckpointInfo();
      }
      ckpFileAvailable = true;
    } catch (JsonSyntaxException je) {
      log.error("Failed to initialize hadoop2 metrics checkpointing using {} ", ckpFile.getAbsolutePath(), je);
      ckpInfo = new CheckpointInfo();
      ckpFileAvailable = true;
    } catch (Exception e) {
      log.error("Failed to initialize hadoop2 metrics checkpointing using {}, checkpointing will be disabled", ckpFile.getAbsolutePath(), e);
      ckpInfo = new CheckpointInfo();
      ckpFileAvailable = false;
    }
    log.info("Initialized {} checkpointing state with ckpFileAvl: {}, ckpInfo: {}", type, ckpFileAvailable, ckpInfo);
  }

  /**
   * Returns the text after the last slash. For "a/b/job_1_0001" that is "job_1_0001"; a trailing
   * slash yields an empty string, and text with no slash is returned whole.
   */
  public static String extractJobId(String trackingUrl) {
    int slashJobIdx = trackingUrl.lastIndexOf("/");
    return trackingUrl.substring(slashJobIdx + 1);
  }

  /**
   * Asks the app's application master for its jobs and folds each job's counters into metrics. A
   * job with no counters ends the loop, so later jobs of the same app are not read in that cycle.
   */
  private void fetchRunningMetrics(Map<String, Number> metrics, AppsResponse.App app) {
    List<JobsResponse.Job> jobs = mapReduceApplicationMasterWebService.getJobs(app);
    for (JobsResponse.Job j : jobs) {
      JobCounters jobCounters = mapReduceApplicationMasterWebService.getJobCounters(app, j.id);
      if (null == jobCounters || jobCounters.counterGroup == null || jobCounters.counterGroup.isEmpty()) {
        return;
      }
      processJobCounters(metrics, jobCounters);
    }
  }

  /**
   * Sums the counters of interest across all groups and caches the per-job values for later
   * repeats. It adds the byte counts to the FileSystem totals and writes the per-job metric names.
   * Both the S3N and S3 counter names feed the same S3 sums.
   */
  private void processJobCounters(Map<String, Number> metrics, JobCounters jobCounters) {
    String jobId = jobCounters.id;
    long hdfsBytesRead = 0;
    long hdfsBytesWritten = 0;
    long s3BytesRead = 0;
    long s3BytesWritten = 0;
    int mapTasks = 0;
    int reduceTasks = 0;
    for (CounterGroup cg : jobCounters.counterGroup) {
      if (null == cg.counter) {
        continue;
      }
      for (Counter counter : cg.counter) {
        if ("HDFS_BYTES_READ".equals(counter.name)) {
          hdfsBytesRead += counter.totalCounterValue;
        } else if ("HDFS_BYTES_WRITTEN".equals(counter.name)) {
          hdfsBytesWritten += counter.totalCounterValue;
        } else if ("S3N_BYTES_READ".equals(counter.name) || "S3_BYTES_READ".equals(counter.name)) {
          s3BytesRead += counter.totalCounterValue;
        } else if ("S3N_BYTES_WRITTEN".equals(counter.name) || "S3_BYTES_WRITTEN".equals(counter.name)) {
          s3BytesWritten += counter.totalCounterValue;
        } else if ("TOTAL_LAUNCHED_MAPS".equals(counter.name)){
          // Launched task counts are summed as longs and then narrowed to int.
          mapTasks = (int)(mapTasks + counter.totalCounterValue);
        } else if ("TOTAL_LAUNCHED_REDUCES".equals(counter.name)){
          reduceTasks = (int)(reduceTasks + counter.totalCounterValue);
        }
      }
    }
    // These cached values let fetchHistoryMetrics re-emit the same numbers on later cycles.
    hdfsReadPerJob.put(jobId, hdfsBytesRead);
    hdfsWrittenPerJob.put(jobId, hdfsBytesWritten);
    s3ReadPerJob.put(jobId, s3BytesRead);
    s3WritternPerJob.put(jobId, s3BytesWritten);
    mapTasksPerJob.put(jobId, mapTasks);
    reduceTasksPerJob.put(jobId, reduceTasks);
    
    // addValue accumulates, so several jobs in one pass add up into a single total.
    addValue(metrics, "Counter.FileSystem.HDFS_BYTES_READ", hdfsBytesRead);
    addValue(metrics, "Counter.FileSystem.HDFS_BYTES_WRITTEN", hdfsBytesWritten);
    addValue(metrics, "Counter.FileSystem.S3_BYTES_READ", s3BytesRead);
    addValue(metrics, "Counter.FileSystem.S3_BYTES_WRITTEN", s3BytesWritten);
    
    // Per-job entries use put, so they replace any earlier value for the same job.
    metrics.put(CloudWatchCounters.jobTotalMapTasks(jobId), mapTasks);
    metrics.put(CloudWatchCounters.jobTotalReduceTasks(jobId), reduceTasks);
    metrics.put(CloudWatchCounters.jobHDFSRead(jobId), hdfsBytesRead);
    metrics.put(CloudWatchCounters.jobHDFSWritten(jobId), hdfsBytesWritten);
    metrics.put(CloudWatchCounters.jobS3Read(jobId), s3BytesRead);
    metrics.put(CloudWatchCounters.jobS3Written(jobId), s3BytesWritten);
    
  }

  /**
   * Prefers the job id at the end of the tracking URL and falls back to the application master's
   * job URL when that yields nothing.
   */
  private void fetchHistoryMetrics(Map<String, Number> metrics, AppsResponse.App app) {
    String jobId = extractJobId(app.trackingUrl);
    if (Strings.isNullOrEmpty(jobId)) {
      jobId = extractJobId(mapReduceApplicationMasterWebService.getJobUrl(app));
    }
    fetchHistoryMetrics(metrics,jobId);
  }
  
  /**
   * The first call for a job queries the history server, then caches and totals its counters
   * through processJobCounters. Later calls only re-emit the cached per-job values and leave the
   * FileSystem totals untouched. A null history response returns before any send count is stored.
   */
  private void fetchHistoryMetrics(Map<String, Number> metrics, String jobId) {
    Integer times = metricsSentTimesPerJob.get(jobId);
    if(times == null) {
      //First time sending
      times = 0;
      JobCounters jobCounters = historyServerWebService.getJobHistoryCounters(jobId);
      if (null == jobCounters) {
        return;
      }
      processJobCounters(metrics, jobCounters);
    } else {
      // Every job with a send count has entries in all six caches, because processJobCounters
      // fills them together before the count is first stored.
      long hdfsBytesRead = hdfsReadPerJob.get(jobId).longValue();
      long hdfsBytesWritten = hdfsWrittenPerJob.get(jobId).longValue();
      long s3BytesRead = s3ReadPerJob.get(jobId).longValue();
      long s3BytesWritten = s3WritternPerJob.get(jobId).longValue();
      
      int mapTasks =  mapTasksPerJob.get(jobId).intValue();
      int reduceTasks =  reduceTasksPerJob.get(jobId).intValue();
      
      metrics.put(CloudWatchCounters.jobTotalMapTasks(jobId), mapTasks);
      metrics.put(CloudWatchCounters.jobTotalReduceTasks(jobId), reduceTasks);
      metrics.put(CloudWatchCounters.jobHDFSRead(jobId), hdfsBytesRead);
      metrics.put(CloudWatchCounters.jobHDFSWritten(jobId), hdfsBytesWritten);
      metrics.put(CloudWatchCounters.jobS3Read(jobId), s3BytesRead);
      metrics.put(CloudWatchCounters.jobS3Written(jobId), s3BytesWritten);
    }
    // Example: after the history fetch the count is 1, cached repeats raise it to 5, and the next
    // cycle removes the job.
    metricsSentTimesPerJob.put(jobId, times = (times + 1));
  }

  /**
   * Adds value to the number under key, or stores value alone when the key is absent; the sum is
   * kept as a long.
   */
  private void addValue(Map<String, Number> metric, String key, long value) {
    Number number = metric.get(key);
    if (number == null) {
      metric.put(key, value);
    } else {
      metric.put(key, number.longValue() + value);
    }
  }

  /**
   * Copies the ResourceManager cluster counts into metrics and derives two ratios; a null response
   * adds nothing.
   */
  public void fetchClusterMetrics(Map<String, Number> metrics) throws IOException {
    ClusterMetricsResponse.ClusterMetrics clusterCounters = resourceManagerWebService.getClusterMetrics();
    if (null == clusterCounters) {
      return;
    }
    metrics.put("Counter.MapReduceFramework.NumAppsSubmitted", clusterCounters.appsSubmitted);
    metrics.put("Counter.MapReduceFramework.NumAppsCompleted", clusterCounters.appsCompleted);
    metrics.put("Counter.MapReduceFramework.NumAppsPending", clusterCounters.appsPending);
    metrics.put("Counter.MapReduceFramework.NumAppsRunning", clusterCounters.appsRunning);
    metrics.put("Counter.MapReduceFramework.NumAppsFailed", clusterCounters.appsFailed);
    metrics.put("Counter.MapReduceFramework.NumAppsKilled", clusterCounters.appsKilled);

    metrics.put("Counter.MapReduceFramework.MemoryTotalMB", clusterCounters.totalMB);
    metrics.put("Counter.MapReduceFramework.MemoryReservedMB", clusterCounters.reservedMB);
    metrics.put("Counter.MapReduceFramework.MemoryAvailableMB", clusterCounters.availableMB);
    metrics.put("Counter.MapReduceFramework.MemoryAllocatedMB", clusterCounters.allocatedMB);

    metrics.put("Counter.MapReduceFramework.NumContainersAllocated", clusterCounters.containersAllocated);
    metrics.put("Counter.MapReduceFramework.NumContainersReserved", clusterCounters.containersReserved);
    metrics.put("Counter.MapReduceFramework.NumContainersPending", clusterCounters.containersPending);
    // With no allocated containers the raw pending count is reported; otherwise, for example, 6
    // pending and 4 allocated gives 1.5.
    double containersPendingRatio = (clusterCounters.containersAllocated == 0) ? clusterCounters.containersPending
        : clusterCounters.containersPending * 1d / clusterCounters.containersAllocated;
    metrics.put("Counter.MapReduceFramework.ContainersPendingRatio", containersPendingRatio);

    // Example: 2048 MB available out of 8192 MB total gives 25.0, and zero total memory reports 0.
    double memoryAvailablePercentage = (clusterCounters.totalMB == 0) ? 0 : clusterCounters.availableMB * 100d
        / clusterCounters.totalMB;
    metrics.put("Counter.MapReduceFramework.MemoryAvailablePercentage", memoryAvailablePercentage);
    metrics.put("mapred.resourcemanager.TotalNodes", clusterCounters.totalNodes);
    metrics.put("mapred.resourcemanager.NoOfActiveNodes", clusterCounters.activeNodes);
    metrics.put("mapred.resourcemanager.NoOfLostNodes", clusterCounters.lostNodes);
    metrics.put("mapred.resourcemanager.NoOfUnhealthyNodes", clusterCounters.unhealthyNodes);
    metrics.put("mapred.resourcemanager.NoOfDecommissionedNodes", clusterCounters.decommissionedNodes);
    metrics.put("mapred.resourcemanager.NoOfRebootedNodes", clusterCounters.rebootedNodes);
  }

  /**
   * Builds one cycle's metrics. Each source is fetched inside its own try, so one failure leaves
   * the others in place. Running-app totals are snapshotted before finished apps are added, and
   * the difference goes into the checkpoint.
   */
  @Override
  Map<String, Number> fetchMetrics() {
    if (ckpInfo == null) {
      return Collections.emptyMap();
    }
    long currentTs = System.currentTimeMillis();
    // Example: with no valid checkpoint and now at 10,000,000 ms, the window runs from 9,100,000
    // to 9,940,000, and the next cycle starts at 9,940,000.
    long finishTimeFromTs = ckpInfo.isValid() ? ckpInfo.lastCkpTs : (currentTs - JOB_HISTORY_WINDOW);
    long finishTimeUntilTs = currentTs - HOW_OLD_FROM_THIS_MOMENT;
    // This is true when the checkpoint is less than a minute old, and then no metrics are emitted
    // at all.
    if (finishTimeUntilTs <= finishTimeFromTs) {
      return Collections.emptyMap();
    }

    // The four FileSystem totals are seeded with zero, so the later reads and subtractions always
    // find a value.
    Map<String, Number> metrics = new HashMap<>();
    metrics.put("Counter.FileSystem.HDFS_BYTES_READ", 0);
    metrics.put("Counter.FileSystem.HDFS_BYTES_WRITTEN", 0);
    metrics.put("Counter.FileSystem.S3_BYTES_READ", 0);
    metrics.put("Counter.FileSystem.S3_BYTES_WRITTEN", 0);

    try {
      fetchClusterMetrics(metrics);
    } catch (IOException e) {
      log.error("Failed to fetch metrics for current cluster state", e);
    }

    List<AppsResponse.App> apps = null;
    try {
      apps = resourceManagerWebService.getApps(AppsResponse.AppState.RUNNING);
    } catch (Exception e) {
      log.error("Failed to fetch running apps for the cluster", e);
    }
    if (apps != null) {
      log.info("Discovered {} running app(s) in the cluster", apps.size());
      for (AppsResponse.App a : apps) {
        try {
          fetchRunningMetrics(metrics, a);
        } catch (Exception e) {
          log.error("Failed to fetch metrics for running app: {}, reason: {}", a.trackingUrl, e.getMessage());
        }
      }
    }
    // Snapshot of the running-app totals; anything above these after the finished-app pass comes
    // from newly read finished jobs.
    long totalHdfsBytesReadRunningApps = metrics.get("Counter.FileSystem.HDFS_BYTES_READ").longValue();
    long totalHdfsBytesWrittenRunningApps = metrics.get("Counter.FileSystem.HDFS_BYTES_WRITTEN").longValue();
    long totalS3BytesReadRunningApps = metrics.get("Counter.FileSystem.S3_BYTES_READ").longValue();
    long totalS3BytesWrittenRunningApps = metrics.get("Counter.FileSystem.S3_BYTES_WRITTEN").longValue();
    
    // Removal goes through the iterator so entries can be dropped during the loop;
    // fetchHistoryMetrics only replaces values of existing keys here.
    for(Iterator<Map.Entry<String,Integer>> iterator = metricsSentTimesPerJob.entrySet().iterator() ; iterator.hasNext() ;){
      Map.Entry<String,Integer> entry = iterator.next();
      if(entry.getValue() >= MAX_REPEAT_METRICS_COUNT){
        hdfsReadPerJob.remove(entry.getKey());
        hdfsWrittenPerJob.remove(entry.getKey());
        s3ReadPerJob.remove(entry.getKey());
        s3WritternPerJob.remove(entry.getKey());
        mapTasksPerJob.remove(entry.getKey());
        reduceTasksPerJob.remove(entry.getKey());
        iterator.remove();
      } else {
        try {
          fetchHistoryMetrics(metrics , entry.getKey());
        } catch(Exception e){
          log.error("Failed to fetch data from cache for a historical job: {}", entry.getKey() , e);
        }
      }
    }


    // Finished apps are fetched after the repeat loop, so a job first read in this cycle is not
    // repeated until the next one.
    List<AppsResponse.App> finishedApps = null;
    try {
      finishedApps = resourceManagerWebService.getFinishedApps(finishTimeFromTs, finishTimeUntilTs);
    } catch (Exception e) {
      log.error("Failed to fetch finished apps from resourcemanager for period from {} until {}", finishTimeFromTs, finishTimeUntilTs, e);
    }
    // Without a finished-app list the checkpoint is neither advanced nor written, so the next
    // cycle keeps the same window start.
    if (finishedApps == null) {
      return metrics;
    }
    log.info("Discovered {} finished app(s) in the cluster for period from {} until {}", finishedApps.size(), finishTimeFromTs, finishTimeUntilTs);
    for (AppsResponse.App a : finishedApps) {
      try {
        fetchHistoryMetrics(metrics, a);
      } catch (Exception e) {
        log.error("Failed to fetch metrics for finished app from jobhistory server: {}", a.trackingUrl, e);
      }
    }

    // accumulate the bytes added by the apps that finished in this period
    ckpInfo.totalHdfsBytesReadCompletedApps += (metrics.get("Counter.FileSystem.HDFS_BYTES_READ").longValue() - totalHdfsBytesReadRunningApps);
    ckpInfo.totalHdfsBytesWrittenCompletedApps += (metrics.get("Counter.FileSystem.HDFS_BYTES_WRITTEN").longValue() - totalHdfsBytesWrittenRunningApps);
    ckpInfo.totalS3BytesReadCompletedApps += (metrics.get("Counter.FileSystem.S3_BYTES_READ").longValue() - totalS3BytesReadRunningApps);
    ckpInfo.totalS3BytesWrittenCompletedApps += (metrics.get("Counter.FileSystem.S3_BYTES_WRITTEN").longValue() - totalS3BytesWrittenRunningApps);
    // The next cycle's window starts where this one ended.
    ckpInfo.lastCkpTs = finishTimeUntilTs;
    checkpoint2File(ckpInfo);
    return metrics;
  }

  /**
   * State for the finished-app window that is serialized with Gson to the checkpoint file.
   */
  private class CheckpointInfo {
    /**
     * Milliseconds since the epoch; zero means unset.
     */
    long lastCkpTs;
    long totalHdfsBytesReadCompletedApps;
    long totalHdfsBytesWrittenCompletedApps;
    long totalS3BytesReadCompletedApps;
    long totalS3BytesWrittenCompletedApps;

    /**
     * A checkpoint counts as valid once lastCkpTs is set, even when its completed-app totals are
     * all zero.
     */
    public boolean isValid() {
      return lastCkpTs > 0;
    }

    @Override
    public String toString() {
      return new StringBuilder("[").append(" ").append("lastCkpTs").append("(").append(lastCkpTs).append(")")
          .append(",").append(" ").append("totalHdfsBytesReadCompletedApps").append("(")
          .append(totalHdfsBytesReadCompletedApps).append(")").append(",").append(" ")
          .append("totalHdfsBytesWrittenCompletedApps").append("(").append(totalHdfsBytesWrittenCompletedApps)
          .append(")").append(",").append(" ").append("totalS3BytesReadCompletedApps").append("(")
          .append(totalS3BytesReadCompletedApps).append(")").append(",").append(" ")
          .append("totalS3BytesWrittenCompletedApps").append("(").append(totalS3BytesWrittenCompletedApps)
          .append(")").append("]").toString();

    }
  }

  /**
   * Writes the state as JSON, or only logs when checkpointing is off; write errors are logged and
   * not thrown.
   */
  private void checkpoint2File(CheckpointInfo ckpInfo) {
    if (!ckpFileAvailable) {
      log.warn("Skipping checkpointing since ckpFile {} is not available in a meaningful way", ckpFile.getAbsolutePath());
      return;
    }
    try {
      log.info("Writing {} metrics checkpoint: {}", type, ckpInfo);
      FileUtils.writeStringToFile(ckpFile, gson.toJson(ckpInfo));
    } catch (Exception e) {
      log.error("Failed to checkpoint state to {}", ckpFile.getAbsolutePath(), e);
    }
  }
}
