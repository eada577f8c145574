/*
 * Fetches a script through an S3 wrapper into a per-identifier working directory and runs it as a
 * child process, with logs under a per-identifier logging directory. runScript creates both
 * directories and opens a LogWriter for the run. An inner SingleScriptRunner then downloads the
 * file, builds the command line, executes it and passes the exit code to a ReturnCodeHandler. A
 * failure at any stage is logged and thrown through the LogWriter with a stage-specific reason and
 * error code.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.InstanceControllerProtos.InstanceStatusMessage.InstanceErrorCode;
import aws157.instancecontroller.InstanceControllerProtos.InstanceStatusMessage.InstanceStatusMessageSource;
import aws157.instancecontroller.InstanceControllerProtos.LocalStartupFailReason;
import aws157.instancecontroller.util.ProcessRunner;
import aws157.instancecontroller.util.ProcessRunner.ExecParams;
import aws157.instancecontroller.util.ProcessRunner.StatusLogger;
import aws157.instancecontroller.util.S3Wrapper;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Given a script, ScriptRunner executes it inside of the provided local directory. The base working path is where the
 * location of the scripts are saved and the base logging path is where the local logs are to be saved.
 */
public class ScriptRunner {
    private static Logger log = LoggerFactory.getLogger(ScriptRunner.class);
    /**
     * Passed to every fetch as the list of local directories to search; the list is mutable and
     * shared across all instances.
     */
    static final List<File> pathsToSearchForBinaries = Lists.newArrayList(new File("/usr/local/bin"), new File(
            "/usr/bin"), new File("/bin"), new File("/home/hadoop/bin"));
    /**
     * Used when a caller passes no handler. A non-zero exit code throws with SS_RET_CODE, with the
     * path and the code as message infos. Zero only logs success.
     */
    private static final ReturnCodeHandler DEFAULT_RETURN_CODE_HANDLER = new ReturnCodeHandler() {

        @Override
        public void handle(LogWriter logWriter, InstanceStatusMessageSource messageSource, String path,
                List<String> scriptArgs, int ret) {
            if (ret != 0) {
                logWriter.logAndThrowException(messageSource, LocalStartupFailReason.SS_RET_CODE,
                        InstanceErrorCode.SCRIPT_EXECUTION_FAILED_CODE, path, ret);
            } else {
                logWriter.info("Execution succeeded");
            }
        }
    };

    private final S3Wrapper s3Wrapper;
    private final File baseWorkingPath;
    private final File baseLogPath;
    private final InstanceStatusMessageSource messageSource;

    public ScriptRunner(S3Wrapper s3Wrapper, File baseWorkingPath, File baseLogPath,
            InstanceStatusMessageSource messageSource) {
        // Only the S3 wrapper is checked; the base paths and the source are stored as given.
        Preconditions.checkNotNull(s3Wrapper, "s3Wrapper cannot be null.");
        this.s3Wrapper = s3Wrapper;
        this.baseWorkingPath = baseWorkingPath;
        this.baseLogPath = baseLogPath;
        this.messageSource = messageSource;
    }

    /**
     * Run the script with default return code handler.
     *
     * @throws IOException
     * @throws InterruptedException
     */
    public void runScript(String script, List<String> args, String identifier) throws IOException,
            InterruptedException {
        runScript(script, args, identifier, null);
    }

    /**
     * Run the script with customized return code handler.
     *
     * @throws IOException
     * @throws InterruptedException
     */
    public void runScript(String script, List<String> args, String identifier, ReturnCodeHandler handler)
            throws IOException, InterruptedException {
        // Each identifier gets its own subdirectories; for example, identifier "ba-1" under base
        // "/work" uses "/work/ba-1", and repeated runs with one identifier reuse them.
        File workingDir = createDirectoryAndEnsureExistence(new File(baseWorkingPath, identifier));
        File loggingDir = createDirectoryAndEnsureExistence(new File(baseLogPath, identifier));

        try (LogWriter logWriter = new LogWriter(loggingDir, log, "Script " + identifier)) {
            SingleScriptRunner singleScriptRunner = new SingleScriptRunner(script, args, workingDir, logWriter, handler);
            singleScriptRunner.run();
        }
    }

    /**
     * Matches the stdout file that LogWriter names inside the identifier's logging directory, so
     * callers can read a run's output after it ends.
     */
    public File getStdoutLogPath(String identifier) {
        return new File(new File(baseLogPath, identifier), "stdout");
    }

    public File getBaseWorkingPath() {
        return baseWorkingPath;
    }

    public File getBaseLogPath() {
        return baseLogPath;
    }

    private static File createDirectoryAndEnsureExistence(File directory) {
        // mkdirs returns false both on failure and when the directory already exists, so the
        // exists check keeps an existing directory from counting as an error.
        if (!directory.mkdirs() && !directory.exists()) {
            throw new RuntimeException("Failed to create directory: " + directory.getAbsolutePath());
        }
        return directory;
    }

    private class SingleScriptRunner {
        private final LogWriter logWriter;
        private final String path;
        private final File workingDir;
        private final List<String> scriptArgs;
        private final ReturnCodeHandler returnCodeHandler;

        public SingleScriptRunner(String path, List<String> scriptArgs, File workingDir, LogWriter logWriter,
                ReturnCodeHandler handler) throws IOException {
            this.path = path;
            this.scriptArgs = scriptArgs;
            this.workingDir = workingDir;
            this.logWriter = logWriter;
            // A null handler falls back to the default handler, which throws on any non-zero exit
            // code.
            this.returnCodeHandler = handler == null ? DEFAULT_RETURN_CODE_HANDLER : handler;
        }

        public void run() throws IOException, InterruptedException {
            // download the file from s3
            String filePath = prepareFileForRun();
            // exec the script file located on local disk
            ArrayList<String> cmdArray = Lists.newArrayList(filePath);
            // The fetched local path comes first, then the script arguments if any; null args run
            // the script with none.
            if (scriptArgs != null) {
                cmdArray.addAll(scriptArgs);
            }
            execute(cmdArray);
        }

        private String prepareFileForRun() {
            try {
                logWriter.info("Fetching file '" + path + "'");
                File f = s3Wrapper.fetchHadoopFileToLocal(path, workingDir, true, pathsToSearchForBinaries);
                return f.getAbsoluteFile().getAbsolutePath();
            } catch (FileNotFoundException e) {
                // A missing script maps to SCRIPT_PATH_NOT_EXIST for bootstrap actions and to
                // PROVISION_SCRIPT_PATH_NOT_EXIST for any other source, both with SS_NOT_EXISTS.
                // Any other fetch failure becomes SCRIPT_FETCH_FAILED with SS_DOWNLOAD.
                InstanceErrorCode errorCode = messageSource == InstanceStatusMessageSource.BOOTSTRAP_ACTION ? InstanceErrorCode.SCRIPT_PATH_NOT_EXIST
                        : InstanceErrorCode.PROVISION_SCRIPT_PATH_NOT_EXIST;
                logWriter.logAndThrowException(messageSource, LocalStartupFailReason.SS_NOT_EXISTS, errorCode, e, path);
            } catch (Exception e) {
                logWriter.logAndThrowException(messageSource, LocalStartupFailReason.SS_DOWNLOAD,
                        InstanceErrorCode.SCRIPT_FETCH_FAILED, e, path);
            }
            // Not reached in practice, because logAndThrowException always throws; Java still
            // needs every path of a non-void method to return or throw.
            throw new RuntimeException("This method should have returned or thrown an exception before this line!");
        }

        public void execute(ArrayList<String> cmdArray) throws IOException, InterruptedException {
            int ret = 0;
            // Only RuntimeExceptions become SS_SHEBANG failures; IOException and
            // InterruptedException from exec propagate to the caller unchanged.
            try {
                ExecParams p = new ExecParams(cmdArray);
                p.stdoutFile = logWriter.getStdout();
                p.stderrFile = logWriter.getStderr();
                p.workingDirectory = workingDir;
                // Progress lines from the process runner go through the LogWriter, so they reach
                // both the controller file and the logger.
                p.statusLogger = new StatusLogger() {

                    @Override
                    public void logInfo(String s) {
                        logWriter.info(s);
                    }
                };
                p.runningStatusLogUpdateSec = 60;
                ret = ProcessRunner.exec(p);
            } catch (RuntimeException e) {
                // this may happen if a shebang is referencing a non-existent executable
                // like: #!/bin/blaxiki
                logWriter.logAndThrowException(messageSource, LocalStartupFailReason.SS_SHEBANG,
                        InstanceErrorCode.SCRIPT_EXECUTION_FAILED_EXCEPTION, e, path);
            }
            // Runs only after a normal exec, because the catch branch always throws; the handler
            // decides whether ret counts as success.
            returnCodeHandler.handle(logWriter, messageSource, path, scriptArgs, ret);
        }
    }

    /**
     * Lets callers decide how an exit code is treated; an implementation signals failure by
     * throwing, as the default does through logAndThrowException.
     */
    public interface ReturnCodeHandler {
        void handle(LogWriter logWriter, InstanceStatusMessageSource messageSource, String path,
                List<String> scriptArgs, int ret);
    }

}
