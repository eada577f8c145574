/*
 * Prepares a step as a "hadoop jar" child process, runs it and judges the outcome. The outer class
 * makes the run and log directories and builds the command line and environment. createRunner
 * returns an inner Runner tied to this setup, which fetches the step jar, fills
 * ProcessRunner.ExecParams and reports progress through a StepProgressListener. Callers use run(),
 * or startRun() then waitCompletion(). Waiting asks the job history server for jobs found since
 * the child started and fails the step if any of them failed. The listener is closed when the jar
 * fetch fails, the start fails or waiting ends, so it can't log after that.
 */
package aws157.instancecontroller.stepsv2;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.app.client.ApplicationsClientService;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.HadoopConnector.JobStatus;
import aws157.instancecontroller.hadoop.mapred.historyserver.HistoryServerWebService;
import aws157.instancecontroller.hadoop.mapred.historyserver.model.JobHistoryResponse.JobHistory;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.monitor.fetcher.ErrorTracker;
import aws157.instancecontroller.monitor.fetcher.JobHistoryServerErrorTracker;
import aws157.instancecontroller.util.Ec2Metadata;
import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.ProcessRunner;
import aws157.instancecontroller.util.ProcessRunner.StatusLogger;
import aws157.instancecontroller.util.RootCauseUtils;
import aws157.instancecontroller.util.S3Wrapper;

import com.amazon.emrloganalytics.common.model.RootCause;
import com.amazonaws.util.StringUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HadoopJarStepRunner {
  private static Logger log = LoggerFactory.getLogger(HadoopJarStepRunner.class);
  final File stepRunDir;
  final File stepLogDir;
  final S3Wrapper s3Wrapper;

  final String architecture;
  final Ec2Metadata ec2Metadata;
  final ExtraInstanceData extraInstanceData;

  private final File jarSearchDir;

  /**
   * Static, so every runner shares this tracker; each constructor sets its metrics context, and
   * the most recently built runner's context is the one in effect.
   */
  final static ErrorTracker jhsErrorTracker = new JobHistoryServerErrorTracker();

  public HadoopJarStepRunner(Context context, S3Wrapper s3Wrapper) {
    this(context, s3Wrapper, context.getEc2Metadata());
  }

  /**
   * Both directories are made up front, and either failure is turned into a RuntimeException.
   * ec2Metadata decides the architecture string.
   */
  @Deprecated
  public HadoopJarStepRunner(
      Context context,
      S3Wrapper s3Wrapper,
      Ec2Metadata ec2Metadata) {
    this.stepRunDir = new File(context.getApplicationProperties().getStepRunnerRunDir());
    this.stepLogDir = new File(context.getApplicationProperties().getStepRunnerLogDir());
    try {
      FileUtils.ensureDir(stepRunDir.getAbsolutePath());
    } catch (IOException e) {
      throw new RuntimeException(
        "Failed to create steps directory" + stepRunDir.getAbsolutePath(), e);
    }
    try {
      FileUtils.ensureDir(stepLogDir.getAbsolutePath());
    } catch (IOException e) {
      throw new RuntimeException(
        "Failed to create steps directory" + stepLogDir.getAbsolutePath(), e);
    }
    this.extraInstanceData = context.getExtraInstanceData();

    this.jarSearchDir =
      new File(context.getApplicationProperties().getStepRunnerHadoopJarSearchDir());
    this.s3Wrapper = s3Wrapper;
    this.ec2Metadata = ec2Metadata;
    // Any value other than exactly "i686", including null, selects the 64-bit name.
    this.architecture = "i686".equals(ec2Metadata.getInstanceArchitecture()) ?
      "Linux-i386-32" : "Linux-amd64-64";

    jhsErrorTracker.setMetricsContext(context.getMetricsContext());
  }

  public String getStepsLogDir() {
    return stepLogDir.getAbsolutePath();
  }

  public String getStepsRunDir() {
    return stepRunDir.getAbsolutePath();
  }

  /**
   * Returns only the variables to override. HADOOP_CLIENT_OPTS extends the existing value: with
   * "-Xmx1g" already set, tempDir /r/tmp and a property a=b, it becomes "-Xmx1g
   * -Djava.io.tmpdir=/r/tmp -Da=b". Keys and values are added as they are, without quoting.
   */
  private Map<String,String> getEnvironment(
    Collection<InstanceControllerProtos.KeyValue> userProperties,
    final Map<String,String> existingEnvironment,
    final File loggingDir,
    final File tempDir) {
    final Map<String,String> environment = Maps.newHashMap();
    environment.put("HADOOP_LOG_DIR", loggingDir.getAbsolutePath());
    environment.put("HADOOP_LOGFILE", "syslog");
    environment.put("HADOOP_IDENT_STRING", "hadoop");
    environment.put("HADOOP_ROOT_LOGGER", "INFO,DRFA");
    final String hadoopClientOptionsProperty = "HADOOP_CLIENT_OPTS";
    final String hadoopClientOptions = existingEnvironment.get("HADOOP_CLIENT_OPTS");
    final StringBuilder stringBuilder = new StringBuilder();
    if (!Strings.isNullOrEmpty(hadoopClientOptions)) {
      stringBuilder.append(hadoopClientOptions);
      stringBuilder.append(' ');
    }
    stringBuilder.append("-Djava.io.tmpdir=");
    stringBuilder.append(tempDir.getAbsolutePath());
    for (final InstanceControllerProtos.KeyValue property: userProperties) {
      stringBuilder.append(' ');
      stringBuilder.append("-D");
      stringBuilder.append(property.getKey());
      stringBuilder.append('=');
      stringBuilder.append(property.getValue());
    }
    environment.put(hadoopClientOptionsProperty, stringBuilder.toString());
    return environment;
  }

  /**
   * Flattens its arguments into one array. Collections are expanded recursively, empty strings and
   * nulls are dropped, and other objects use toString. For example, ("hadoop", "", null, ["x", 5])
   * gives ["hadoop", "x", "5"].
   */
  String[] toStringArray(Object... objects) {
    ArrayList<String> result = new ArrayList<String>();
    for (Object obj: objects) {
      if (obj instanceof Collection<?>) {
        for (Object objElem: (Collection<?>)obj) {
          String[] objArray = toStringArray(objElem);
          for (String s: objArray) {
            result.add(s);
          }
        }
      }
      else {
        if (obj instanceof String) {
          String s = (String)obj;
          if (s.length()!= 0) {
            result.add(s);
          }
        }
        else if (obj != null) {
          result.add(obj.toString());
        }
      }
    }
    return result.toArray(new String[result.size()]);
  }

  static List<String> getIdsList(List<JobHistory> list){
    List<String> ids = Lists.newArrayList();
    for(JobHistory js: list){
      ids.add(js.id);
    }
    return ids;
  }

  /**
   * Ids are joined with commas and no spaces; an empty list gives an empty string.
   */
  static String getPrintableList(List<JobHistory> list){
    return Joiner.on(",").join(getIdsList(list));
  }

  public Runner createRunner(StepEntity stepEntity, ApplicationsClientService applicationsClientService)
    throws Exception {
    return new Runner(stepEntity, applicationsClientService);
  }

  public Runner createRunner(StepEntity stepEntity, ApplicationsClientService applicationsClientService,
                             StepProgressListener listener) throws Exception {
    return new Runner(stepEntity, applicationsClientService, listener);
  }

  /**
   * logInfo adds an "INFO " prefix and passes the text to updateProgress. Subclasses decide where
   * updates go and what close releases.
   */
  public static abstract class StepProgressListener implements StatusLogger, Closeable {

    private String stepId;

    public StepProgressListener(String stepId) {
      this.stepId = stepId;
    }

    public String getStepId() {
      return stepId;
    }

    protected abstract void updateProgress(String update);

    @Override
    public void logInfo(String update) {
      updateProgress("INFO " + update);
    }
  }

  /**
   * Appends each update to <stepLogPath>/steps/<stepId>/controller and flushes after every line,
   * so the file stays current while the step runs.
   */
  public static class LegacyStepProgressListener extends StepProgressListener {

    private PrintWriter printWriter = null;

    public LegacyStepProgressListener(String stepId, String stepLogPath) throws IOException {
      super(stepId);
      File loggingDir = new File(new File(stepLogPath, "steps"), stepId);
      // mkdirs returns false when the directory already exists, so the exists check lets an
      // existing directory through.
      boolean created = loggingDir.mkdirs();
      if(!created && !loggingDir.exists()){
        throw new IllegalStateException("Failed to created loggingDir: " + loggingDir.getAbsolutePath());
      }
      File controller = new File(loggingDir, "controller");
      // Opened in append mode, so a second listener for the same step keeps the earlier lines.
      printWriter = new PrintWriter(new FileWriter(controller.toString(), true));
    }

    @Override
    protected void updateProgress(String update) {
      printWriter.println(update);
      printWriter.flush();
    }

    @Override
    public void close() throws IOException {
      if (printWriter != null) {
        printWriter.close();
      }
    }
  }

  /**
   * All setup happens in the constructor. childPid and childStartTime stay 0 until startRun
   * succeeds.
   */
  public class Runner {
    public final StepEntity stepEntity;
    protected ProcessRunner.ExecParams params;
    private File loggingDir;
    protected ProcessRunner prunner;

    /**
     * Filled only by waitCompletion, and only when the history server query succeeds.
     */
    private List<String> jobsCreated = Lists.newArrayList();

    private int childPid = 0;
    private long childStartTime = 0;
    private ApplicationsClientService applicationsClientService;

    private final StepProgressListener listener;

    /**
     * The default listener writes to the same steps/<encoded id> directory under stepLogDir that
     * the other constructor uses as loggingDir.
     */
    public Runner(StepEntity stepEntity, ApplicationsClientService applicationsClientService) throws Exception {
      this(stepEntity, applicationsClientService, new LegacyStepProgressListener(stepEntity.getEncodedStepId(),
          HadoopJarStepRunner.this.stepLogDir.getAbsolutePath()));
    }

    public Runner(StepEntity stepEntity, ApplicationsClientService applicationsClientService,
                  StepProgressListener progressListener) throws Exception {
      listener = progressListener;

      this.stepEntity = stepEntity;
      this.applicationsClientService = applicationsClientService;
      this.loggingDir = new File(new File(HadoopJarStepRunner.this.stepLogDir, "steps"), stepEntity.getEncodedStepId());
      File stdout = new File(loggingDir, "stdout");
      File stderr = new File(loggingDir, "stderr");

      // The mkdirs result is ignored; with the default listener, the listener has already created
      // this directory.
      loggingDir.mkdirs();

      File workingDir = new File(new File(HadoopJarStepRunner.this.stepRunDir, "steps"), stepEntity.getEncodedStepId());
      File tempDir = new File(workingDir, "tmp");
      // Creating tmp also creates the step working directory above it, where the jar is fetched.
      tempDir.mkdirs();

      info("Ensure step " + stepEntity.getStepId() + " jar file " + stepEntity.getStep().getJar());
      File jarFile = null;
      // A fetch failure is written to the listener, and then the listener is closed, because the
      // constructor fails and no Runner is left to close it. A close error is attached as
      // suppressed, and the original throwable is rethrown.
      try {
        jarFile = S3Wrapper.fetchHadoopFileToLocal(
            HadoopJarStepRunner.this.s3Wrapper, stepEntity.getStep().getJar(),
            workingDir, false, Arrays.asList(HadoopJarStepRunner.this.jarSearchDir));
      } catch (Throwable t){
        listener.logInfo("Failed to download: " + stepEntity.getStep().getJar() + "\n" + ExceptionUtils.getStackTrace(t));
        try {
          listener.close();
        } catch (IOException e) {
          t.addSuppressed(e);
        }
        throw t;
      }

      // Builds hadoop jar <jar> <mainClass> <args...>. An empty main class or empty argument is
      // left out, because toStringArray drops empty strings.
      String[] cmdArray = HadoopJarStepRunner.this.toStringArray(
        "hadoop", "jar", jarFile.toString(), stepEntity.getStep().getMainClass(), stepEntity.getStep().getArgList());

      params = new ProcessRunner.ExecParams(cmdArray);
      params.stdoutFile = stdout;
      params.stderrFile = stderr;
      params.workingDirectory = workingDir;
      // The current params.environment is passed in, so HADOOP_CLIENT_OPTS is built on the value
      // already there before putAll replaces these keys.
      Map<String,String> environmentOverrides = HadoopJarStepRunner.this.getEnvironment(
        stepEntity.getStep().getPropertyList(), params.environment, loggingDir, tempDir);
      params.environment.putAll(environmentOverrides);
      params.statusLogger = listener;
      // 15 * 60 = 900 seconds between running-status log updates.
      params.runningStatusLogUpdateSec = 15 * 60;

      InstanceControllerProtos.StepRecord record = stepEntity.getStepRecord();
      // A nonzero pid in the step record is carried over to ProcessRunner together with its
      // recorded start instant.
      if(record.getPid() != 0){
          params.pid = record.getPid();
          params.startTime = record.getStartInstant();
      }
      prunner = new ProcessRunner(params);
      info("StepRunner: Created Runner for step " + stepEntity.getStepId().toString() );

    }

    public int run() throws InterruptedException, IOException {
      startRun();
      return waitCompletion();
    }

    /**
     * The listener is closed only if startExec throws. After a successful start, waitCompletion
     * owns closing it.
     */
    public void startRun() throws InterruptedException, IOException{
      boolean started = false;
      try {
        prunner.startExec();
        started = true;
      } finally {
        if (!started && listener != null) {
          listener.close();
        }
      }
      childPid = prunner.getChildPid();
      childStartTime = prunner.getStartTime();

      info("HadoopJarStepRunner.Runner: startRun() called for " + stepEntity.getStep().getId()
          + " Child Pid: " + childPid);
    }

    /**
     * The history server check comes before the exit code. A failed job or a failed query returns
     * -1 even when the process exited 0, and also replaces a nonzero exit code. Otherwise the
     * process exit code is returned. Example: exit 0 with one FAILED job gives -1.
     */
    public int waitCompletion() throws InterruptedException, IOException{
      try {
        int exitCode = prunner.waitCompletion();
        HistoryServerWebService historyServerWebService =
            applicationsClientService.getHistoryServerWebServiceClient();
        try {
          // Queries the span from the child's start time to now.
          List<JobHistory> newJobsList = historyServerWebService.getJobHistories(
            childStartTime, System.currentTimeMillis());
          jhsErrorTracker.reportSuccess();
          for (JobHistory js : newJobsList) {
            jobsCreated.add(js.id);
          }
          info("Step created jobs: " + getPrintableList(newJobsList));
          List<JobHistory> failedJobs = filterByRunState(newJobsList, JobStatus.State.FAILED);
          if (!failedJobs.isEmpty()) {
            warn("Step failed as jobs it created failed. Ids:" + getPrintableList(failedJobs));
            return -1;
          }
        } catch (Exception e) {
          log.warn("Failed to fetch created Jobs from JobHistoryServer for step {}", stepEntity.getStepId(), e);
          jhsErrorTracker.reportError(e);
          return -1;
        }

        // Whole seconds by integer division, so 125400 ms gives 125.
        int delay = (int)((System.currentTimeMillis() - childStartTime)/1000);
        if (exitCode != 0) {
          warn("Step failed with exitCode " + exitCode + " and took " + delay + " seconds");
          return exitCode;
        } else {
          info("Step succeeded with exitCode " + exitCode + " and took " + delay + " seconds");
          return exitCode;
        }
      } finally {
        if (listener != null) {
          listener.close();
        }
      }
    }

    public RootCause getRootCause() {
      // The stored command array is joined with spaces to describe the step for the root-cause
      // lookup in the step's log directory.
      String stepCommand = StringUtils.join(" ", params.cmdArray);
      return RootCauseUtils.getStepRootCause(HadoopJarStepRunner.this.extraInstanceData, stepCommand,
          loggingDir.getAbsolutePath(), stepEntity.getEncodedStepId());
    }

    public int getChildPid() {
      return childPid;
    }

    public long getChildStartTime() {
      return childStartTime;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getJobsCreated(){
      return jobsCreated;
    }

    private void info(String message) {
      log.info(message);
      logToController("INFO", message);
    }

    private void warn(String message) {
      log.warn(message);
      logToController("WARN", message);
    }

    /**
     * Writes "<timestamp> <type> <message>" straight to updateProgress, so the listener's "INFO "
     * prefix from logInfo isn't added.
     */
    private void logToController(String type, String message) {
      listener.updateProgress(Joiner.on(" ").join(new DateTime(), type, message));
    }
  }

  //Given a collection of JobHistory, filter by the runState specified
  List<JobHistory> filterByRunState(List<JobHistory> input, JobStatus.State... runState){
    // JobStatus.State.valueOf throws when a job's state string isn't a constant name, so one bad
    // entry fails the whole filter.
    List<JobHistory> output = Lists.newArrayList();
    Set<JobStatus.State> runStates = Sets.newHashSet(runState);
    for(JobHistory jobHistory: input){
      if(runStates.contains(JobStatus.State.valueOf(jobHistory.state))){
        output.add(jobHistory);
      }
    }
   return output;
  }

}
