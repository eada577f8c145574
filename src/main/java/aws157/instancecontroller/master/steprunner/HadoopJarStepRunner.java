/*
 * Turns a stored step into a `hadoop jar` subprocess and judges how it ended. HadoopJarStepRunner
 * holds the directories, S3 access and instance data that all its runners share. createRunner
 * builds a Runner, whose constructor lays out the per-step log and work directories, fetches the
 * step jar, and assembles the command line and environment for a ProcessRunner. Callers then use
 * run, or startRun followed by waitCompletion, which waits for the process, checks the jobs it
 * left in the job history server, and returns an exit code. Progress lines go to a
 * StepProgressListener, which the Runner closes once the step ends or fails to start.
 */
package aws157.instancecontroller.master.steprunner;

import aws157.instancecontroller.InstanceControllerProtos.KeyValue;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.HadoopConnector.JobStatus;
import aws157.instancecontroller.hadoop.mapred.historyserver.HistoryServerWebService;
import aws157.instancecontroller.hadoop.mapred.historyserver.model.JobHistoryResponse.JobHistory;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.monitor.fetcher.ErrorTracker;
import aws157.instancecontroller.monitor.fetcher.JobHistoryServerErrorTracker;
import aws157.instancecontroller.util.Ec2Metadata;
import aws157.instancecontroller.util.ProcessRunner;
import aws157.instancecontroller.util.ProcessRunner.ExecParams;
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
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a StepEntity in a subprocess.
 */
public class HadoopJarStepRunner {

    private static Logger log = LoggerFactory.getLogger(HadoopJarStepRunner.class);

    /**
     * Root of the per-step working directories, <stepRunDir>/steps/<encoded step id>, each holding
     * the fetched jar and a tmp subdirectory.
     */
    final File stepRunDir;

    /**
     * Root of the per-step log directories, <stepLogDir>/steps/<encoded step id>, where stdout,
     * stderr and the controller file go.
     */
    final File stepLogDir;

    final S3Wrapper s3Wrapper;

    final String architecture;

    final Ec2Metadata ec2Metadata;

    final ExtraInstanceData extraInstanceData;

    /**
     * Passed as the only local search directory when the step jar is fetched.
     */
    private final File jarSearchDir;

    /**
     * Static, so one tracker is shared by every HadoopJarStepRunner; each constructor call points
     * it at that runner's metrics context, and waitCompletion reports every job-history lookup to
     * it as a success or an error.
     */
    static final ErrorTracker jhsErrorTracker = new JobHistoryServerErrorTracker();

    public HadoopJarStepRunner(
            Context context,
            S3Wrapper s3Wrapper) {
        this(context, s3Wrapper, context.getEc2Metadata());
    }

    @Deprecated
    public HadoopJarStepRunner(
            Context context,
            S3Wrapper s3Wrapper,
            Ec2Metadata ec2Metadata) {
        this.stepRunDir = new File(context.getApplicationProperties().getStepRunnerRunDir());
        this.stepLogDir = new File(context.getApplicationProperties().getStepRunnerLogDir());
        this.extraInstanceData = context.getExtraInstanceData();
        this.jarSearchDir = new File(context.getApplicationProperties()
                .getStepRunnerHadoopJarSearchDir());
        this.s3Wrapper = s3Wrapper;
        this.ec2Metadata = ec2Metadata;
        // Only an architecture of exactly "i686" yields the 32-bit label; any other value,
        // including null, yields the 64-bit one.
        this.architecture = "i686".equals(ec2Metadata.getInstanceArchitecture())
                ? "Linux-i386-32"
                : "Linux-amd64-64";
        jhsErrorTracker.setMetricsContext(context.getMetricsContext());
    }

    /**
     * Builds only the variables to override, not a full environment; the caller merges the result
     * into the inherited one. HADOOP_CLIENT_OPTS is rebuilt from the existing value, then a
     * per-step java.io.tmpdir, then one -Dkey=value per user property in the given order. Example:
     * existing "-Xmx1g", tempDir /r/steps/s1/tmp and one property a=b give "-Xmx1g
     * -Djava.io.tmpdir=/r/steps/s1/tmp -Da=b".
     */
    private Map<String, String> getEnvironment(
            Collection<KeyValue> userProperties,
            Map<String, String> existingEnvironment,
            File loggingDir,
            File tempDir) {
        Map<String, String> environment = Maps.newHashMap();

        // Hadoop environment variables
        environment.put("HADOOP_LOG_DIR", loggingDir.getAbsolutePath());
        environment.put("HADOOP_LOGFILE", "syslog");
        environment.put("HADOOP_IDENT_STRING", "hadoop");
        environment.put("HADOOP_ROOT_LOGGER", "INFO,DRFA");

        String hadoopClientOptionsProperty = "HADOOP_CLIENT_OPTS";

        // Copy the HADOOP_CLIENT_OPTS so we can include user properties
        // and unique client JVM temporary directories.
        String hadoopClientOptions = existingEnvironment
                .get(hadoopClientOptionsProperty);
        StringBuilder stringBuilder = new StringBuilder();
        // A null or empty existing value adds nothing, so the options never start with a stray
        // space.
        if (!Strings.isNullOrEmpty(hadoopClientOptions)) {
            stringBuilder.append(hadoopClientOptions).append(' ');
        }
        stringBuilder.append("-Djava.io.tmpdir=").append(
                tempDir.getAbsolutePath());

        // Add user properties
        for (KeyValue property : userProperties) {
            stringBuilder.append(' ');
            stringBuilder.append("-D").append(property.getKey()).append('=')
                    .append(property.getValue());
        }
        environment
                .put(hadoopClientOptionsProperty, stringBuilder.toString());
        return environment;
    }

    /**
     * This operation recursively translates all objects (including nested
     * Collections) into a flat list of Strings that can be passed to execve().
     */
    String[] toStringArray(Object... objects) {
        ArrayList<String> result = new ArrayList<String>();
        for (Object obj : objects) {
            // Each element goes back through this method as a single argument, so collections
            // flatten to any depth; for example ("hadoop", "", ["a", null, 3]) yields ["hadoop",
            // "a", "3"].
            if (obj instanceof Collection) {
                Collection<?> objCollection = (Collection<?>) obj;
                for (Object objElem : objCollection) {
                    String[] objArray = toStringArray(objElem);
                    for (String element : objArray) {
                        result.add(element);
                    }
                }
            } else if (obj instanceof String) {
                String stringObj = (String) obj;
                // Empty strings are dropped, so an empty main class or argument leaves no blank
                // slot in the command; nulls match no branch and are dropped too.
                if (stringObj.length() != 0) {
                    result.add(stringObj);
                }
            } else if (obj != null) {
                result.add(obj.toString());
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Keeps the list's order and any duplicate ids; an empty list gives an empty result.
     */
    static List<String> getIdsList(List<JobHistory> list) {
        List<String> ids = Lists.newArrayList();
        for (JobHistory jobHistory : list) {
            ids.add(jobHistory.id);
        }
        return ids;
    }

    /**
     * Ids are joined with commas and no spaces, so ids a and b give "a,b", and an empty list gives
     * "".
     */
    static String getPrintableList(List<JobHistory> list) {
        return Joiner.on(",").join(getIdsList(list));
    }

    /**
     * Creates a runner that writes its progress to the controller file.
     */
    public Runner createRunner(StepEntity stepEntity, HistoryServerWebService historyServerWebService)
            throws Exception {
        // The listener opened here is closed by Runner.waitCompletion, or where the runner fails
        // to build or start.
        return createRunner(stepEntity, historyServerWebService, new LegacyStepProgressListener(
                stepEntity.getEncodedStepId(), stepLogDir.getAbsolutePath()));
    }

    /**
     * Allows for further extension by providing an implementation of StepProgressListener
     */
    public Runner createRunner(StepEntity stepEntity, HistoryServerWebService historyServerWebService,
            StepProgressListener listener)
            throws Exception {
        // The listener is handed to the Runner, which from here on is responsible for closing it.
        return new Runner(stepEntity, historyServerWebService, listener);
    }

    /**
     * Tracks progress of a step.
     */
    public static abstract class StepProgressListener implements StatusLogger, Closeable {

        private String stepId;

        public StepProgressListener(String stepId) {
            this.stepId = stepId;
        }

        public String getStepId() {
            return stepId;
        }

        /**
         * Receives every progress line: the Runner's own timestamped INFO and WARN lines, and
         * lines that arrive through logInfo.
         */
        protected abstract void updateProgress(String message);

        @Override
        public void logInfo(String msg) {
            // Lines arriving through StatusLogger get only an "INFO " prefix, without the
            // timestamp the Runner adds to its own lines.
            updateProgress("INFO " + msg);
        }
    }

    /**
     * Progress listener that writes the controller file.
     */
    public static class LegacyStepProgressListener extends StepProgressListener {

        private PrintWriter printWriter = null;

        public LegacyStepProgressListener(String stepId, String stepLogPath)
                throws IOException {
            super(stepId);

            File loggingDir = new File(new File(stepLogPath, "steps"), stepId);
            // mkdirs returns false when the directory already exists, so failure is judged by
            // whether the directory exists afterwards.
            boolean created = loggingDir.mkdirs();
            // if the directory wasn't created, and one doesn't exist, that's a problem
            if (!created && !loggingDir.exists()) {
                throw new IllegalStateException(
                        "Failed to created loggingDir: "
                                + loggingDir.getAbsolutePath());
            }

            // Initialize the controller file for continued streaming of
            // messages.
            File controller = new File(loggingDir, "controller");
            // Opened in append mode, so a listener created again for the same step adds to the
            // existing controller file instead of truncating it.
            printWriter = new PrintWriter(new FileWriter(controller.toString(), true));
        }

        @Override
        protected void updateProgress(String message) {
            // Flushing after every line lets readers of the controller file follow progress while
            // the step is still running.
            printWriter.println(message);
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
     * Runs the Hadoop step as a sub-process and tracks progress of the step.
     */
    public class Runner {
        public final StepEntity stepEntity;
        protected ExecParams params;
        private File loggingDir;
        protected ProcessRunner prunner;
        /**
         * Ids of the jobs found in the history server for this step; only waitCompletion fills it,
         * and only when a history service was given.
         */
        private List<String> jobsCreated = Lists.newArrayList();
        /**
         * Set by startRun from the ProcessRunner and stays 0 until then.
         */
        private int childPid = 0;
        /**
         * Child start time in milliseconds; it is the lower bound of the job-history query and the
         * base of the reported duration.
         */
        private long childStartTime = 0;

        private HistoryServerWebService historyServerWebService;
        /**
         * Closed by this Runner in three places: in the constructor when the jar fetch fails, in
         * startRun when the process fails to start, and at the end of waitCompletion.
         */
        private final StepProgressListener listener;

        /**
         * Creates a runner which has a default Legacy progress listener for use with controller logs
         */
        public Runner(StepEntity stepEntity, HistoryServerWebService historyServerWebService)
                throws Exception {
            this(stepEntity, historyServerWebService, new LegacyStepProgressListener(stepEntity
                            .getEncodedStepId(), stepLogDir.getAbsolutePath()));
        }

        public Runner(StepEntity stepEntity, HistoryServerWebService historyServerWebService,
                StepProgressListener progressListener)
                throws Exception {
            // Assigned first because info and the fetch-failure path below both write to the
            // listener.
            this.listener = progressListener;

            this.stepEntity = stepEntity;
            this.historyServerWebService = historyServerWebService;

            // Same <stepLogDir>/steps/<encoded id> directory the legacy listener creates, so the
            // process output files and the controller file share one folder.
            loggingDir = new File(new File(stepLogDir, "steps"),
                    stepEntity.getEncodedStepId());
            File stdout = new File(loggingDir, "stdout");
            File stderr = new File(loggingDir, "stderr");
            loggingDir.mkdirs();

            File workingDir = new File(new File(stepRunDir, "steps"),
                    stepEntity.getEncodedStepId());

            File tempDir = new File(workingDir, "tmp");
            // Creating tmp also creates the working directory, which both the jar fetch and the
            // process use.
            tempDir.mkdirs();

            // fetch the step jar into the local working directory
            info("Ensure step " + stepEntity.getStepId() + " jar file "
                    + stepEntity.getStep().getJar());
            File jarFile;
            try {
                jarFile =
                        S3Wrapper.fetchHadoopFileToLocal(
                                s3Wrapper,
                                stepEntity.getStep().getJar(),
                                workingDir,
                                false,
                                Arrays.asList(jarSearchDir));
            } catch (Throwable t) {
                // On any fetch failure the reason and stack trace go to the listener, which is
                // then closed because no Runner will exist to close it; the original throwable is
                // rethrown, with any close error attached as suppressed.
                listener.logInfo("Failed to download: " + stepEntity.getStep().getJar() + "\n" + ExceptionUtils.getStackTrace(t));
                try {
                    listener.close();
                } catch (IOException e) {
                    t.addSuppressed(e);
                }
                throw t;
            }

            // Yields hadoop jar <local jar> <main class> <args...>; an empty main class is dropped
            // by toStringArray, so the first argument then follows the jar directly.
            String[] cmdArray = toStringArray("hadoop", "jar", jarFile.toString(), stepEntity
                    .getStep().getMainClass(), stepEntity.getStep().getArgList());

            this.params = new ExecParams(cmdArray);
            params.stdoutFile = stdout;
            params.stderrFile = stderr;
            params.workingDirectory = workingDir;

            // params.environment is passed as the existing environment so its HADOOP_CLIENT_OPTS
            // is kept and extended; the overrides then replace the matching keys in it.
            Map<String, String> environmentOverrides = HadoopJarStepRunner.this
                    .getEnvironment(stepEntity.getStep().getPropertyList(),
                            params.environment, loggingDir, tempDir);
            params.environment.putAll(environmentOverrides);
            params.statusLogger = listener;
            // 15 * 60 = 900 seconds between running-status log updates.
            params.runningStatusLogUpdateSec = 15 * 60;
            StepRecord record = stepEntity.getStepRecord();
            // A pid of 0 means the record holds no process; otherwise its pid and start instant
            // are copied into the exec params before the ProcessRunner is built.
            if (record.getPid() != 0) {
                params.pid = record.getPid();
                params.startTime = record.getStartInstant();
            }
            this.prunner = new ProcessRunner(params);
            info("StepRunner: Created Runner for step "
                    + stepEntity.getStepId().toString());
        }

        /**
         * Blocking form: starts the process and returns the result of waitCompletion, which also
         * closes the listener.
         */
        public int run() throws InterruptedException, IOException {
            startRun();
            return waitCompletion();
        }

        public void startRun() throws InterruptedException, IOException {
            // started stays false if startExec throws, so the finally block closes the listener
            // only on that path and leaves it open for waitCompletion otherwise.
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
            info("HadoopJarStepRunner.Runner: startRun() called for "
                    + stepEntity.getStep().getId() + " Child Pid: " + childPid);
        }

        /**
         * Returns -1 if any job found for the step ended FAILED or if the history lookup throws,
         * even when the exit code is 0; otherwise it returns the process exit code. The listener
         * is closed on every path, so this is meant to run once per Runner.
         */
        public int waitCompletion() throws InterruptedException, IOException {
            try {
                int exitCode = prunner.waitCompletion();
                if (historyServerWebService != null) {
                    try {
                        // Jobs are matched to this step only by this time window, from the child's
                        // start to now.
                        List<JobHistory> newJobsList = historyServerWebService.getJobHistories(childStartTime, System.currentTimeMillis());
                        jhsErrorTracker.reportSuccess();
                        for (JobHistory js : newJobsList) {
                            jobsCreated.add(js.id);
                        }
                        info("Step created jobs: " + getPrintableList(newJobsList));

                        // if any job the step created ended in the FAILED state,
                        // the step didn't succeed.
                        List<JobHistory> failedJobs = filterByRunState(newJobsList, JobStatus.State.FAILED);
                        if (!failedJobs.isEmpty()) {
                            warn("Step failed as jobs it created failed. Ids:" +
                                    getPrintableList(failedJobs));
                            return -1;
                        }
                    } catch (Exception e) {
                        log.warn("Failed to fetch created Jobs from JobHistoryServer for step {}",
                                stepEntity.getStepId(), e);
                        jhsErrorTracker.reportError(e);
                        return -1;
                    }
                }


                // Whole seconds, truncated: a start at 1,000 ms and an end at 91,500 ms give 90.
                int delay = (int) ((System.currentTimeMillis() - childStartTime) / 1000);
                if (exitCode != 0) {
                    warn("Step failed with exitCode " + exitCode + " and took "
                            + delay
                            + " seconds");
                    return exitCode;
                } else {
                    info("Step succeeded with exitCode " + exitCode + " and took "
                            + delay
                            + " seconds");
                }
                return exitCode;
            } finally {
                if (listener != null) {
                    listener.close();
                }
            }
        }

        /**
         * Determines the root cause of the step's failure from its command and logs.
         */
        public RootCause getRootCause() {
            // params is set once construction succeeds, so the command can be rebuilt here before
            // or after the run.
            String stepCommand = StringUtils.join(" ", params.cmdArray);
            return RootCauseUtils.getStepRootCause(extraInstanceData, stepCommand, loggingDir.getAbsolutePath(), stepEntity.getEncodedStepId());
        }

        public int getChildPid() {
            return childPid;
        }

        public long getChildStartTime() {
            return childStartTime;
        }

        /**
         * Returns the live list itself, so ids that waitCompletion adds later are visible to
         * callers holding it.
         */
        public List<String> getJobsCreated() {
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

        private void logToController(String type, String message) {
            // Each line reads "<current DateTime> <type> <message>", with the DateTime in its ISO
            // 8601 toString form.
            listener.updateProgress(Joiner.on(" ").join(new DateTime(), type, message));
        }
    }

    /**
     * Keeps the input order in a new list; repeated states in runState collapse in the set, and
     * with no states given nothing matches and the result is empty.
     */
    List<JobHistory> filterByRunState(List<JobHistory> input, JobStatus.State... runState) {
        List<JobHistory> output = Lists.newArrayList();

        Set<JobStatus.State> runStates = Sets.newHashSet(runState);

        for (JobHistory jobHistory : input) {
            if (runStates.contains(JobStatus.State.valueOf(jobHistory.state))) {
                output.add(jobHistory);
            }
        }

        return output;
    }

    /**
     * Ids are compared as strings, so the order is lexicographic: "job_10" sorts before "job_9".
     */
    private Comparator<JobHistory> newJobStatusComparator() {
        return new Comparator<JobHistory>() {
            @Override
            public int compare(JobHistory first, JobHistory second) {
                return first.id.compareTo(second.id);
            }
        };
    }
}
