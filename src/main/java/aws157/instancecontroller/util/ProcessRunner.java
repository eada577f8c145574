/*
 * Runs external commands as child processes and collects their exit codes and output. A caller
 * fills an ExecParams, builds a ProcessRunner, calls startExec to launch under the class lock,
 * which also starts ShellPipe threads that copy stdout and stderr into sinks, then calls
 * waitCompletion to poll or block for the exit value and stop the pipes. When ExecParams carries a
 * nonzero pid, startExec launches nothing, and waitCompletion attaches an emr-strace tracer to
 * that pid and parses the tracer's output file for the exit code. Static helpers wrap this for
 * one-shot commands and turn `ps -f` and `ps -ef` rows into ProcessDescriptor objects, which are
 * used to detect, match and kill processes.
 */
package aws157.instancecontroller.util;

import aws157.instancecontroller.master.steprunner.StepExecutor;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Stopwatch;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessRunner {

  private static Logger logger = LoggerFactory.getLogger(ProcessRunner.class);

  /**
   * Mutable option holder with public fields that callers set directly after construction; the
   * ProcessRunner constructor, startExec and the wait methods read it, and the runner keeps a
   * reference to it rather than a copy.
   */
  public static class ExecParams {
    public String cmdArray[];
    public OutputStream stdoutSink = null;  // either sink or file must be specified for stdout
    public OutputStream stderrSink = null;  // either sink or file must be specified for stderr
    public File stdoutFile = null;  // either sink or file must be specified for stdout
    public File stderrFile = null;  // either sink or file must be specified for stderr
    public File workingDirectory = null;
    /**
     * Receives every message sent through logInfo, whatever the quite flag says.
     */
    public StatusLogger statusLogger = null;
    /**
     * When positive, waitProcessCompletion switches to polling and logs "Process still running"
     * each time updateWatch passes this many seconds; zero turns the status messages off.
     */
    public int runningStatusLogUpdateSec = 0;
    /**
     * When positive, the poll loop throws once wall-clock seconds since startTime exceed this
     * value, and the failure path then destroys the process; zero means no limit.
     */
    public int processTimeoutSec = 0;
    /**
     * A nonzero pid marks a process that is already running: startExec returns without launching,
     * and waitCompletion follows the pid through strace, with startTime copied alongside it.
     */
    public int pid = 0;
    public long startTime = 0;
    /**
     * If quiet option is set to false, status messages of this runner are also written to this
     * class's INFO log. If quiet option is set to true, they are only passed to the
     * ProcessRunner.StatusLogger status logger, if one is set.
     */
    public boolean quite = false;
    /**
     * ProcessBuilder.environment() returns a fresh copy of the current process environment, so
     * each ExecParams has its own map; startExec only adds these entries to the builder's own copy
     * with putAll, so removing a key here does not remove it from the child.
     */
    public Map<String, String> environment = new ProcessBuilder().environment();

    public ExecParams(String cmdArray[]) {
      // Cloned so that later edits to the caller's array do not change the command.
      this.cmdArray = cmdArray.clone();
    }

    public ExecParams(Collection<String> cmdArrayCollection) {
      // The array is presized and then filled by toArray, in the collection's iteration order.
      this.cmdArray = new String[cmdArrayCollection.size()];
      cmdArrayCollection.toArray(this.cmdArray);
    }
  }

  final ExecParams params;
  BufferedInputStream processInStream;
  BufferedInputStream processErrStream;
  ShellPipe stdoutPipe;
  ShellPipe stderrPipe;
  Thread stdoutThread;
  Thread stderrThread;
  Process process;
  /**
   * startWatch times the run for the final log line, while startTime (epoch milliseconds) drives
   * the timeout check.
   */
  Stopwatch startWatch;
  long startTime;
  /**
   * Started in the constructor, so the first "still running" interval counts from construction,
   * not from launch, and it is shared with the strace wait on the pid path.
   */
  Stopwatch updateWatch;
  /**
   * Comes from params.pid or from child detection in startExec; stays 0 when detection is skipped
   * or finds no match.
   */
  int childPid;
  ProcessDescriptor childDescriptor;

  // output values
  int exitCode = 0;
  /**
   * Holds the most recent failure caught by startExec or waitCompletion; it is recorded before the
   * exception is rethrown.
   */
  Exception exception;

  String cmdLabel;

  /**
   * Labels longer than this are cut to 47 characters plus "...", so a 60-character command line
   * becomes a 50-character label.
   */
  static final int MAX_LABEL_LEN = 50;
  static final String STRACE = "emr-strace";
  /**
   * Used as the timeout for the `ps -ef` call in getActiveProcesses.
   */
  static final int DEFAULT_MAX_PROCESS_TIME_SEC = 10;
  // exit code used when strace output reports "Operation not permitted"
  static final int OPERATION_NOT_PERMITTED = -123456;

  public ProcessRunner(ExecParams params) {
    this.params = params;
    this.updateWatch = Stopwatch.createStarted();
    // Adopting an existing pid leaves process null, which sends waitCompletion down the strace
    // path; getStartTime then reports the original launch time.
    if (params.pid != 0) {
      this.childPid = params.pid;
      this.startTime = params.startTime;
    }

    // Example: {"sleep","5"} gives the label "sleep 5", unchanged because it is under 50
    // characters.
    this.cmdLabel = Joiner.on(" ").join(params.cmdArray);
    if (this.cmdLabel.length() > MAX_LABEL_LEN) {
      this.cmdLabel = this.cmdLabel.substring(0, MAX_LABEL_LEN - 3) + "...";
    }
  }

  /**
   * Starts without child-pid detection, so no `ps -ef` snapshots are taken, and then blocks until
   * exit. If params.pid is set, nothing is launched and the wait goes through strace instead.
   */
  public static int exec(ExecParams params) throws InterruptedException,
      IOException {
    ProcessRunner prunner = new ProcessRunner(params);
    prunner.startExec(false);
    int ec = prunner.waitCompletion();
    return ec;
  }


  public static String execSimpleCmd(String cmd) {
    // Trims, then splits on runs of whitespace without any quote handling, so "echo 'a b'" becomes
    // the three arguments echo, 'a and b'. It then throws on a non-zero exit and runs quietly.
    String[] cmdargs = cmd.trim().split("\\s+");
    return execSimpleCmdArgs(cmdargs);
  }

  /**
   * Executes a non-list command.
   * 
   * @param cmd - complete command string. If significant space required inside str, its best to test
   *        withe execSimpleCmdArgs().
   * @param throwOnNonZeroExitCode
   * @return
   */
  public static String execSimpleCmd(String cmd, boolean throwOnNonZeroExitCode) {
    // Same splitting, but the exit-code check follows the flag, and status messages also go to
    // this class's log because quiet is false.
    String[] cmdargs = cmd.trim().split("\\s+");
    return execSimpleCmdArgs(cmdargs, throwOnNonZeroExitCode, false, 0);
  }

  public static String execSimpleCmd(String cmd, boolean throwOnNonZeroExitCode, boolean quiet) {
    String[] cmdargs = cmd.trim().split("\\s+");
    return execSimpleCmdArgs(cmdargs, throwOnNonZeroExitCode, quiet, 0);
  }

  // If process exit with error (i.e. non zero exit code), throws a
  // RuntimeException.
  // stdout is returned (and stripped). If stderr should be logged, use
  // execCommand() instead
  public static String execSimpleCmdArgs(String cmdargs[]) {
    // Defaults: throw on a non-zero exit, quiet, and no timeout.
    return execSimpleCmdArgs(cmdargs, true, true, 0);
  }
  
  /**
   * Executes a command with a timeout.  If the process does not return within the specified timeout,
   * a RuntimeException is thrown.
   *
   * @param cmdargs - command array
   * @param timeoutSec - how long the process must run before it's timeout
   * @return
   */
  public static String execSimpleCmdArgsTimeout(String cmdargs[], int timeoutSec) {
    // Same as the one-argument form, except that the poll loop enforces timeoutSec.
    return execSimpleCmdArgs(cmdargs, true, true, timeoutSec);
  }

  public static String execSimpleCmdArgs(String cmdargs[],
                                         boolean throwOnNonZeroExitCode,
                                         boolean quiet,
                                         int timeoutSec) {
    // Only stdout gets a sink, and stderr has neither a sink nor a file, so startExec merges
    // stderr into stdout; the returned text therefore includes the command's error output.
    ByteArrayOutputStream stdout = null;
    String cmd = Joiner.on(' ').join(cmdargs);
    try {
      stdout = new ByteArrayOutputStream();
      ExecParams params = new ExecParams(cmdargs);
      params.quite = quiet;
      params.stdoutSink = stdout;
      params.processTimeoutSec = timeoutSec;

      int code = ProcessRunner.exec(params);
      // The RuntimeException thrown here is caught by the catch below and wrapped again, so
      // callers see "Error executing <cmd>" with this message as the cause.
      if (code != 0 && throwOnNonZeroExitCode) {
        String message = String.format("Non-zero return code of %d for command '%s'", code, cmd);
        throw new RuntimeException(message);
      }
      String stdoutString = stdout.toString(StandardCharsets.UTF_8.name());
      String trimmedStdout = stdoutString.trim();
      // only short output is logged
      if (trimmedStdout.length() < 40) {
        logger.info("{} returned {}", cmd, trimmedStdout);
      }
      return trimmedStdout;
    } catch (Exception e) {
      // Every failure, including interruption, a timeout and the non-zero exit above, reaches the
      // caller as an unchecked exception that names the full command.
      throw new RuntimeException("Error executing " + cmd, e);
    } finally {
      FileUtils.closeTwoCloseables(stdout, null);
    }
  }

  /**
   * Immutable result of execCommand: the raw exit code plus the full stdout and stderr, decoded as
   * UTF-8.
   */
  public static class CommandResult {
    public final int code;
    public final String stdout;
    public final String stderr;

    public CommandResult(int code, String stdout, String stderr) {
      this.code = code;
      this.stdout = stdout;
      this.stderr = stderr;
    }
  }

  public static CommandResult execCommand(String[] cmdArgs) {
    return execCommand(cmdArgs, 0);
  }

  /**
   * Captures stdout and stderr into separate buffers, so nothing is merged, and returns the exit
   * code without judging it; a non-zero code is left to the caller. Interruption and I/O errors
   * are wrapped in RuntimeException, and a timeoutSec of 0 means no limit.
   */
  public static CommandResult execCommand(String[] cmdArgs, int timeoutSec) {
    try {
      int resultCode;
      try (ByteArrayOutputStream stdoutStream = new ByteArrayOutputStream();
          ByteArrayOutputStream stderrStream = new ByteArrayOutputStream()) {
        ProcessRunner.ExecParams execParams = new ProcessRunner.ExecParams(cmdArgs);
        execParams.quite = true;
        execParams.stdoutSink = stdoutStream;
        execParams.stderrSink = stderrStream;
        execParams.processTimeoutSec = timeoutSec;
        try {
          resultCode = ProcessRunner.exec(execParams);
        } catch (InterruptedException ie) {
          throw new RuntimeException(ie);
        }

        // Safe to read here because exec reaches waitProcessCompletion, which shuts the pipes down
        // and joins their threads before returning, so the buffers hold the complete output.
        String stdout = stdoutStream.toString(StandardCharsets.UTF_8.name());
        String stderr = stderrStream.toString(StandardCharsets.UTF_8.name());

        return new CommandResult(resultCode, stdout, stderr);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Runtime.exec(String) splits the command on whitespace with no shell, so pipes, quotes and
   * globs are not interpreted. The returned Process is neither waited on nor drained, which is
   * left to the caller.
   */
  public static Process execDirectCommand(String command) throws IOException
  {
    // process creation is serialized on the class lock
    synchronized (ProcessRunner.class) {
      return Runtime.getRuntime().exec(command);
    }
  }

  public void startExec() throws InterruptedException, IOException {
    // This public entry enables child detection, which fills childPid so that getChildPid can
    // report the pid of the launched process.
    startExec(true);
  }

  private void startExec(boolean detectChildPid) throws InterruptedException, IOException {
    synchronized (ProcessRunner.class) {
      try {
        // Returning early leaves process null, so a later waitCompletion waits on params.pid
        // through strace.
        if (this.params.pid != 0) {
          logger.info("startExec skip already launched process");
          return;
        }

        logInfo("startExec '" + Joiner.on(" ").join(params.cmdArray) + "'");
        ProcessBuilder pb = new ProcessBuilder(params.cmdArray);
        pb.environment().putAll(params.environment);
        // Control characters are stripped from keys and values before logging, so a value
        // containing a newline cannot break the log layout.
        logInfo("Environment:" + escapeEnvKeyValues(pb.environment()));

        // A sink takes precedence over a file: when both are set, the file is ignored and a
        // ShellPipe copies the stream into the sink.
        if ((params.stdoutSink == null) && (this.params.stdoutFile != null)) {
          logInfo("redirectOutput to " + this.params.stdoutFile.toString());
          pb.redirectOutput(params.stdoutFile);
        }
        if ((params.stderrSink == null) && (this.params.stderrFile != null)) {
          logInfo("redirectError to " + this.params.stderrFile.toString());
          pb.redirectError(params.stderrFile);
        }

        // With neither a sink nor a file for stderr, stderr is merged into stdout and goes
        // wherever stdout goes.
        if ((params.stderrSink == null) && (this.params.stderrFile == null)) {
          pb.redirectErrorStream(true);
        }

        if (params.workingDirectory != null) {
          logInfo("Working dir " + params.workingDirectory);
          pb.directory(params.workingDirectory);
        }

        // Snapshot of the children of StepExecutor.SELF_PID taken before the launch, so that the
        // new child can be found as the difference between the two snapshots.
        TreeMap<Integer, ProcessDescriptor> childrenOld = null;
        if (detectChildPid) {
          childrenOld = getChildProcesses(StepExecutor.SELF_PID);
        }
        // The snapshots and the launch all happen under the class lock, so no other launch through
        // startExec or execDirectCommand can fall between them and appear in the difference.
        process = pb.start();
        startWatch = Stopwatch.createStarted();
        startTime = System.currentTimeMillis();
        // The ShellPipe constructor starts its copy thread at once. A stream with neither a sink
        // nor a file is not read while the child runs; it is read only after a non-zero exit, for
        // logging.
        if (params.stdoutSink != null) {
          processInStream = new BufferedInputStream(process.getInputStream());
          stdoutPipe = new ShellPipe(processInStream, params.stdoutSink);
        }
        if (params.stderrSink != null) {
          processErrStream = new BufferedInputStream(process.getErrorStream());
          stderrPipe = new ShellPipe(processErrStream, params.stderrSink);
        }

        if (detectChildPid) {
          TreeMap<Integer, ProcessDescriptor> childrenNew = getChildProcesses(StepExecutor.SELF_PID);
          // Returns null if the child has already exited before the second snapshot or if no new
          // child matches, in which case childPid stays 0.
          childDescriptor = detectNewChildProcess(childrenOld, childrenNew, params.cmdArray);
        }

        if (childDescriptor != null) {
          childPid = childDescriptor.pid;
          logInfo("ProcessRunner started child process " + childPid + " :" + "\n"
              + childDescriptor.line);
        } else {
          logInfo("ProcessRunner started child process : " + cmdLabel);
        }
      } catch (Exception t) {
        logger.info("startExec failed ", t);
        this.exception = t;
        destroyProcessNoThrow();
        shutdownPipesNoThrow();
        throwException(t);
      }
    } // synced block
  }

  public static String escapeEnvKeyValues(Map<String, String> environment) {
    // A null map yields an empty string; otherwise each entry becomes a new line, so {"A":"x\ny"}
    // turns into "\n  A=xy".
    if (environment == null) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    for (String k : environment.keySet()) {
      String v = environment.get(k);
      sb.append(String.format("\n  %s=%s",
          k == null ? "" : CharMatcher.JAVA_ISO_CONTROL.removeFrom(k),
	  v == null ? "" : CharMatcher.JAVA_ISO_CONTROL.removeFrom(v)));
    }
    return sb.toString();
  }

  public int waitCompletion() throws InterruptedException, IOException {
    try {
      // A launched process is waited on directly; otherwise the pid from params or from detection
      // is waited on through strace.
      if (process != null) {
        logInfo("Synchronously wait child process to complete : " + cmdLabel);
        exitCode = waitProcessCompletion(process, cmdLabel);
      } else {
        // Reached when startExec launched nothing, so a pid is required; without a process or a
        // pid there is nothing to wait on.
        if (childPid == 0) {
          throw new RuntimeException("Invalid state to waitCompletion");
        }
        logInfo("Continually wait process " + childPid + " to complete " + cmdLabel);
        exitCode = waitPidCompletion(childPid, cmdLabel);
      }
    } catch (Exception t) {
      this.exception = t;
      logger.info("waitProcessCompletion failed with exception: ", t);
      // kill all the threads here...
      shutdownPipesNoThrow();
      destroyProcessNoThrow();
      throwException(t);
    }
    return exitCode;
  }

  public long getStartTime() {
    return this.startTime;
  }

  public int getChildPid() {
    return this.childPid;
  }

  private int waitProcessCompletion(Process p, String label) throws Exception {
    int exitVal = 0;
    // Polls every 2 seconds when either interval is set, because exitValue throws
    // IllegalThreadStateException while the process is still running; otherwise it blocks in
    // waitFor.
    if (params.runningStatusLogUpdateSec > 0 || params.processTimeoutSec > 0) {
      while (true) {
        try {
          exitVal = p.exitValue();
          break;
        } catch (IllegalThreadStateException e) {
          // ignore exception and keep waiting
        }

        if (params.runningStatusLogUpdateSec > 0
            && updateWatch.elapsed(TimeUnit.SECONDS) > params.runningStatusLogUpdateSec) {
          logInfo("Process still running");
          updateWatch.reset().start();
        }
        if (params.processTimeoutSec > 0) {
          //if it has been running too long, try and destroy it
          int elapsedSec = (int) ((System.currentTimeMillis() - startTime) / 1000);
          if (elapsedSec > params.processTimeoutSec) {
            logInfo("Process taking too long to return, attempting to destroy.");
            // Throwing does not kill anything here; the caller's catch destroys the process
            // (waitCompletion) or the tracer (waitPidCompletion).
            throw new RuntimeException("Process exceeded timeout and was destroyed.");
          }
        }
        Thread.sleep(2000);
      }
    } else {
      exitVal = p.waitFor();
    }

    // Streams that had no sink are read to the end and logged; this blocks until the child closes
    // them.
    if (exitVal != 0) {
      // Extract the output of the process for easy debugging in the failure
      // case
      logProcessOutputNoThrow(params.stdoutSink == null ? p.getInputStream() : null,
          params.stderrSink == null ? p.getErrorStream() : null, label);
    }

    logInfo("waitProcessCompletion ended with exit code " + exitVal + " : " + label);
    if (startWatch != null) {
      logInfo("total process run time: "
          + startWatch.elapsed(TimeUnit.SECONDS) + " seconds");
    }

    // Interrupts each pipe thread, which drains the remaining output until EOF before the join
    // returns; an error stored by a pipe is rethrown from here.
    shutdownPipes();
    return exitVal;
  }

  private int waitPidCompletion(int pid, String label) throws Exception {
    int ec = 0;
    Process sp = null;
    try {
      // Before waiting, the pid must still be running a command whose arguments leniently match
      // params.cmdArray; otherwise -1 is returned at once.
      childDescriptor = getMatchingProcess(pid, params);
      if (childDescriptor == null) {
        logger.info("StepExecutor found no matching process for {}", pid);
        return -1;
      }

      logInfo("ProcessRunner waits for running process " + pid + " to exit");
      int retry = 0;
      int code = 0;
      // ++retry < 3 allows attempts 1 and 2 only. An "Operation not permitted" result on both
      // leaves code equal to OPERATION_NOT_PERMITTED, which is then returned.
      while (++retry < 3) {
        // launch a strace process to profile the original process
        logger.info(getStraceCmd(pid));
        final Process straceProcess = execDirectCommand(getStraceCmd(pid));
        sp = straceProcess;
        // Requires params.workingDirectory to be set; the file name combines the pid, the current
        // milliseconds and the attempt number, so each attempt writes a separate file.
        final String outputFile = params.workingDirectory.toString() + "/tmp/starce-" + pid + "-"
            + System.currentTimeMillis() + "-" + retry;
        // strace writes its trace to stderr. It is copied to the file while strace runs.
        Thread errReader = new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              ReadProcessErrorToFile(straceProcess, outputFile);
            } catch (IOException e) {
              logger.info("strace stderr read error ", e);
            }
          }
        }, "ProcessRunner-strace-stderr");
        errReader.start();
        // Normally blocks until the traced process ends, which makes strace exit; the tracer's own
        // exit code is only logged.
        ec = waitProcessCompletion(sp, getStraceCmd(pid));
        logger.info("strace process exit with code {}", ec);
        // Joining ensures that the reader thread has written and closed the whole file before it
        // is parsed.
        errReader.join();

        // once original process completes, starce process will quit.
        // next, we scan strace output to extract the original process
        // return code.
        code = extractExitCodeFromStraceOutput(outputFile);
        if (code != OPERATION_NOT_PERMITTED) {
          break;
        }
        // Before retrying, kills any tracer still attached to this pid and deletes the rejected
        // output file.
        killStraceProcesses(pid);
        new File(outputFile).delete();
      }
      logInfo("process " + pid + " exit with code " + code + " : " + label);

      return code;
    } catch (Exception ex) {
      logger.info("waitPidCompletion error ", ex);

      // The tracer is destroyed before the exception is rethrown, so a timeout or an error does
      // not leave strace attached.
      if (sp != null) {
        try {
          sp.destroy();
          sp = null;
        } catch (Exception x) {
          logger.info("strace process.destroy() error {}", x.getMessage());
        }
      }

      throwException(ex);
      return -1;
    }
  }

  private static String getStraceCmd(int pid) {
    // Example: pid 4242 gives "emr-strace -e trace=signal,process -p 4242".
    return String.format("%s -e trace=signal,process -p %d", STRACE, pid);
  }

  private static void killStraceProcesses(int pid) {
    // Finds tracer rows in `ps -ef` whose line contains the strace command, either as is or with
    // its commas replaced by spaces, and sends each a plain kill, waiting 1 second after each.
    // Failures are logged and never thrown.
    try {
        String cmd = getStraceCmd(pid);
        logger.info("killStraceProcesses {}", cmd);
        List<ProcessDescriptor> pids = getActiveProcesses();
        int numFound = 0;
        for (ProcessDescriptor d : pids) {
            if (!d.line.contains(cmd) &&
                !d.line.contains(cmd.replace(',',' '))) {
                logger.info("line does not contain " + cmd);
                continue;
            }
            numFound ++;
            logger.info("try to kill process {}", d.pid, d.cmd);
            try {
                execDirectCommand("kill " + d.pid);
                Thread.sleep(1000);
                logger.info("killed process {}", d.pid, d.cmd);
            } catch (Exception e) {
                logger.info("kill {} failed: {}", d.pid, e.getMessage());
            }
        }
        if (numFound == 0) {
            logger.info("Found NO " + cmd);
        }
    } catch (Exception e) {
        logger.info("killStraceProcesses exception ", e);
    }
  }

  private static ProcessDescriptor getMatchingProcess(int pid, ExecParams params)
      throws IOException, InterruptedException {
    // Waits for `ps -f -p` to exit, then reads its stdout; the header row is skipped by its "UID"
    // prefix.
    Process p = execDirectCommand("ps -f -p " + pid);
    p.waitFor();
    // output:
    // UID PID PPID C STIME TTY TIME CMD
    // user 40988 95067 0 01:23 pts/1 00:00:00 ps -f -p 40988
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      String line = "";
      while ((line = reader.readLine()) != null) {
        if (line.startsWith("UID")) {
          continue;
        }
        ProcessDescriptor d = new ProcessDescriptor(line);
        if (d.pid != pid) {
          continue;
        }
        // The first row with the same pid and leniently matching arguments wins; a pid that is now
        // running a different command gives null.
        if (areArgsMatchLenient(d, params.cmdArray)) {
          logger.info("found matching process {}", pid);
          return d;
        } else {
          logger.info("mismatch args for pid: {}\n expected: {}\nobserved: {}", pid,
              Joiner.on(" ").join(params.cmdArray), d.cmd);
        }
      }
      return null;
    }
  }

  private static boolean areArgsMatchLenient(ProcessDescriptor d, String[] cmdArray) {
    // we allow 50% of the args in the command line to appear in the observed
    // process.
    int numAppear = 0;
    for (String c : cmdArray) {
        if (d.cmd.contains(c) ||
            d.cmd.contains(c.replace(',',' '))) {
          numAppear ++;
        }
    }
    return cmdArray.length > 0 && 2 * numAppear >= cmdArray.length;
  }

  static void showChildProcess() throws IOException, InterruptedException {
    // Collects only the rows whose parent is StepExecutor.SELF_PID, i.e. direct children, for a
    // single log line.
    ArrayList<String> children = new ArrayList<String>();
    List<ProcessDescriptor> processes = getActiveProcesses();
    for (ProcessDescriptor d : processes) {
      if (d.ppid != StepExecutor.SELF_PID) {
        continue;
      }
      children.add(d.line);
    }
    logger.info("child process:\n  {}", Joiner.on("\n  ").join(children));
  }


  static void ReadProcessErrorToFile(Process p, String filename) throws IOException {
    BufferedWriter output = null;
    try {
      // Copies stderr line by line until EOF, which normally comes when the process exits; the
      // file is truncated first and every line ends with "\n".
      BufferedReader reader =
          new BufferedReader(new InputStreamReader(p.getErrorStream()));
      File file = new File(filename);
      output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
      String line = "";
      StringBuilder sb = new StringBuilder();
      while ((line = reader.readLine()) != null) {
        sb.append(line);
        sb.append("\n");
        output.write(line);
        output.write("\n");
      }
    } finally {
      if (output != null) {
        output.close();
      }
    }
  }

  private static void logProcessOutputNoThrow(
      InputStream proc_stdoutStream,
      InputStream proc_stderrStream,
      String label)
      throws IOException {
    StringBuilder sb = new StringBuilder();
    // Every exception is caught and logged, so callers never see a read failure; each stream is
    // read to EOF before logging.
    try {
      String linePrefix = "  ";
      if (proc_stdoutStream != null) {
        String output = formatStream("stdout", proc_stdoutStream, linePrefix);
        sb.append(output);
      }

      if (proc_stderrStream != null) {
        String output = formatStream("stderr", proc_stderrStream, linePrefix);
        sb.append(output);
      }

      logger.info("Output from command '{}':\n{}", label, sb.toString());
    } catch (Exception e) {
      logger.info("Exception readProcessOutput ", e);
    }
  }

  private static String formatStream(String streamName, InputStream stream, String linePrefix)
      throws IOException {
    // Example: a stream with the lines "a" and "b" becomes "stdout:\n  a\n  b\n".
    StringBuilder sb = new StringBuilder();
    sb.append(streamName);
    sb.append(":\n");
    LineIterator lineIterator = IOUtils.lineIterator(stream, StandardCharsets.UTF_8.name());
    try {
      while (lineIterator.hasNext()) {
        String line = lineIterator.nextLine();
        sb.append(linePrefix);
        sb.append(line);
        sb.append("\n");
      }
    } finally {
      lineIterator.close();
    }
    return sb.toString();
  }

  // exit_group(0)                           = ?
  // 35491 0 exited with 255, signal 0, core dump : false
  // [pid 37095] killed by SIGKILL
  // 38689 killed by SIGINT
  static int extractExitCodeFromStraceOutput(String filename) {
    try {
      String sig1 = "exit_group(";
      String sig2 = " exited with ";
      String sig3 = "Operation not permitted";


      List<String> lines = FileUtils.readLinesFromFile(filename, 1000);
      logger.info("{}:\n  {}", filename, Joiner.on("\n  ").join(lines));

      // Scans from the last line backwards, so the final exit record wins. "+++ exited with 3 +++"
      // gives 3 and "exit_group(0) = ?" gives 0; a line matching none of the three patterns, such
      // as a killed-by-signal line, is skipped, and -1 means no match or a read or parse failure.
      for (int i = lines.size() - 1; i >= 0; i--) {
        String line = lines.get(i);
        if (line.isEmpty()) {
          continue;
        }

        if (line.startsWith(sig1)) {
          Integer code = parseIntAt(line, sig1.length());
          if (code != null) {
              return code;
          }
        } else if (line.contains(sig2) ) {
          Integer code = parseIntAt(line, line.indexOf(sig2) + sig2.length());
          if (code != null) {
              return code;
          }
        } else if (line.contains(sig3)) {
          return OPERATION_NOT_PERMITTED;
        }
      }
      logger.info("Unable to extract exit code from strace output");
      return -1;
    } catch (Exception e) {
      logger.info("extractExitCodeFromStraceOutput exception ", e);
      return -1;
    }
  }

  // skip spaces, then parse int
  static Integer parseIntAt(String line, int offset) {
    // Skips spaces and tabs, then takes a run of digits and '-'. Example: "exit_group(2) = ?" at
    // offset 11 reads "2". A run such as "1-2" throws NumberFormatException, which the caller
    // turns into -1.
    while (offset < line.length() &&
        (line.charAt(offset) == ' ' || line.charAt(offset) == '\t')) {
      offset++;
    }
    int end = offset;
    while (end < line.length() &&
        ((line.charAt(end) >= '0' && line.charAt(end) <= '9') || (line.charAt(end) == '-'))) {
        end++;
    }
    // No digit at the offset, as in "exit_group(?", gives null, so the caller keeps scanning.
    if (end == offset) {
        return null;
    }
    return Integer.parseInt(line.substring(offset, end));
  }

  /**
   * One row of `ps -f` or `ps -ef` output. The first seven columns are split on whitespace, and
   * cmd is everything after them with its inner spaces kept.
   */
  public static class ProcessDescriptor {
    public final String uid;
    public final int pid;
    public final int ppid;
    public final String c;
    public final String stime;
    public final String tty;
    public final String time;
    public final String cmd;
    public final String line;

    public ProcessDescriptor(String line) {
      // Example: "root 123 1 0 10:00 ? 00:00:01 /bin/sh -c x" gives pid 123, ppid 1 and cmd
      // "/bin/sh -c x"; fewer than eight fields throws ArrayIndexOutOfBoundsException.
      String[] parts = line.trim().split("\\s+");
      this.uid = parts[0];
      this.pid = Integer.parseInt(parts[1]);
      this.ppid = Integer.parseInt(parts[2]);
      this.c = parts[3];
      this.stime = parts[4];
      this.tty = parts[5];
      this.time = parts[6];

      this.cmd = line.trim().split("\\s+", 8)[7];
      this.line = line;
    }

    public String prettyPrint() {
      // Fixed-width summary in which a cmd longer than 60 characters is cut to 60 plus "...".
      return String.format("%8s %5d %5d %s %s %8s %s %s", this.uid, this.pid, this.ppid, this.c,
          this.stime, this.tty, this.time,
          this.cmd.length() > 60 ? this.cmd.substring(0, 60) + "..." : this.cmd);
    }
  }

  static TreeMap<Integer, ProcessDescriptor> getChildProcesses(int ppid) throws IOException,
      InterruptedException {

    // Keyed by pid, in ascending order, which detectNewChildProcess relies on to walk the pids
    // from highest to lowest.
    TreeMap<Integer, ProcessDescriptor> output = new TreeMap<Integer, ProcessDescriptor>();
    try {
      List<ProcessDescriptor> pids = getActiveProcesses();
      for (ProcessDescriptor pid : pids) {
        if (pid.ppid != ppid) {
          continue;
        }
        output.put(pid.pid, pid);
      }
    } catch (Exception e) {
      logger.info("getChildProcesses exception ", e);
    }

    return output;
  }

  private ProcessDescriptor detectNewChildProcess(TreeMap<Integer, ProcessDescriptor> childrenOld,
      TreeMap<Integer, ProcessDescriptor> childrenNew, String[] params) {
    // Collects the pids present only in the new snapshot, then returns the first one whose
    // arguments leniently match the command.
    ArrayList<ProcessDescriptor> childs = new ArrayList<ProcessDescriptor>();
    // go from most recent pid first
    for (int pid : childrenNew.descendingKeySet()) {
      if (childrenOld.containsKey(pid)) {
        continue;
      }
      childs.add(childrenNew.get(pid));
    }

    for (ProcessDescriptor d : childs) {
      if (areArgsMatchLenient(d, params)) {
        return d;
      }
    }

    logInfo("Unable to detect child process for " + Joiner.on(" ").join(params));
    return null;
  }

  private void destroyProcessNoThrow() {
    if (process != null) {
      // Nulling process after destroy makes repeated calls no-ops; the output streams are left to
      // the pipes.
      try {
        logger.info("destroy process");
        process.destroy();
        process = null;
      } catch (Exception x) {
        logger.info("Ignore process.destroy() error {}", x.getMessage());
      }
    }
  }

  private void shutdownPipes() throws Exception {
    // Clean shutdown: each pipe drains until EOF, and a stored pipe error is thrown after the
    // join.
    if (stdoutPipe != null) {
      stdoutPipe.shutdown();
      stdoutPipe = null;
    }
    if (stderrPipe != null) {
      stderrPipe.shutdown();
      stderrPipe = null;
    }
  }

  private void shutdownPipesNoThrow() {
    // Used on failure paths: the pipes stop without draining, and their errors are discarded.
    if (stdoutPipe != null) {
      stdoutPipe.shutdownNoThrow();
      stdoutPipe = null;
    }

    if (stderrPipe != null) {
      stderrPipe.shutdownNoThrow();
      stderrPipe = null;
    }
  }

  private void throwException(Exception t) throws InterruptedException {
    // Always throws. Interruption is rethrown unchanged so that callers can still handle it, while
    // any other exception, including IOException, becomes a RuntimeException.
    if (t instanceof InterruptedException) {
      throw (InterruptedException) t;
    } else {
      throw new RuntimeException(t);
    }
  }

  private void logInfo(String s) {
    // The status logger gets every message, while the class log gets it only when quite is false.
    if ((params != null) && (params.statusLogger != null)) {
      params.statusLogger.logInfo(s);
    }
    if (!params.quite) {
      logger.info(s);
    }
  }

  /**
   * Copies one byte at a time from source to sink on its own thread, started by the constructor;
   * it flushes the sink at each newline so the output appears line by line.
   */
  static class ShellPipe implements Runnable {
    private InputStream source = null;
    private OutputStream sink = null;
    Thread pipeThread;

    private volatile Exception pipeException = null;

    volatile boolean shutdownCleanly = true;

    public ShellPipe(InputStream source, OutputStream sink) throws FileNotFoundException {
      this.source = source;
      this.sink = sink;
      // Redirecting the Shell respective stream buffers to local variable
      // streams
      pipeThread = new Thread(this, "ProcessRunner-pipe");
      pipeThread.start();
    }

    @Override
    public void run() {
      try {
        byte[] buffer = new byte[1];

        while (true) {
          // Polls available() instead of blocking in read, so an interrupt lands in sleep.
          // available() also returns 0 once the child has closed the stream, so the thread usually
          // keeps sleeping until shutdown interrupts it.
          if (source.available() == 0) {
            Thread.sleep(100);
            continue;
          }

          int numBytes = source.read(buffer);
          if (numBytes == -1) {
            return;
          }
          if (sink != null) {
            sink.write(buffer, 0, numBytes);
            if (numBytes == 1 && buffer[0] == '\n') {
              sink.flush();
            }
          }
          // Thread.interrupted() clears the flag while it checks it, so an interrupt that arrives
          // while a byte is being copied is still honoured.
          if (Thread.interrupted()) {
            throw new InterruptedException();
          }
        }
      } catch (InterruptedException x) {
        // A clean shutdown drains with blocking reads until EOF, so the join in shutdown waits
        // until the child has closed its end.
        if (shutdownCleanly) {
          // drain the remaining source output into the sink
          try {
            byte[] buffer = new byte[1];
            int numBytes = 0;
            while ((numBytes = source.read(buffer)) != -1) {
              if (sink != null) {
                sink.write(buffer, 0, numBytes);
              }
            }
            if (sink != null) {
              sink.flush();
            }
          } catch (Exception e) {
            pipeException = e;
          }
        } else {
          // shutdownNoThrow cleared shutdownCleanly, so the remaining output is dropped and the
          // interrupt is only recorded.
          pipeException = x;
        }
      } catch (Exception x) {
        pipeException = x;
      }
    }

    public Exception getException() {
      return pipeException;
    }

    public void shutdown() throws Exception {
      // Interrupts the thread, waits for its drain, then rethrows any stored error; setting
      // pipeThread to null makes a second call a no-op.
      if (pipeThread != null) {
        pipeThread.interrupt();
        pipeThread.join();
        pipeThread = null;
        if (pipeException != null) {
          throw pipeException;
        }
      }
    }

    public void shutdownNoThrow() {
      try {
        if (pipeThread != null) {
          // Set before the interrupt, and volatile, so that the pipe thread sees it and skips the
          // drain.
          shutdownCleanly = false;
          pipeThread.interrupt();
          pipeThread.join();
          pipeThread = null;
        }
      } catch (Exception e) {

      }
    }
  }

  /**
   * Callback that receives every status message of a runner; set it through
   * ExecParams.statusLogger.
   */
  public interface StatusLogger {
    void logInfo(String message);
  }


  public static Integer getJVMPid() {
    // this isn't technically "guaranteed" to be the JVM pid, but it's as close as we can get
    String nameOfRunningVM = ManagementFactory.getRuntimeMXBean().getName();
    // Takes the text before '@' in the runtime MXBean name; a name without '@' makes substring
    // throw.
    int p = nameOfRunningVM.indexOf('@');
    return Integer.parseInt(nameOfRunningVM.substring(0, p));
  }

  /**
   * Tries a plain `kill` (the default signal) and, only if that fails and escalation is allowed,
   * `sudo kill`. Success means the kill command exited 0, not that the process has already ended.
   */
  public static boolean kill(String pid, boolean escalatePrivileges) {
    logger.info("try to kill pid {}", pid);

    boolean success = false;
    CommandResult result = execCommand(new String[] {"kill", pid});
    if (result.code == 0) {
      success = true;
    } else {
      if (escalatePrivileges) {
        result = execCommand(new String[] {"sudo", "kill", pid});
        if (result.code == 0) {
          success = true;
        }
      }
    }

    if (success) {
      logger.info("Killed process {}", pid);
    } else {
      logger.info("Failed to kill process {}.  stderr: {}", pid, result.stderr);
    }
    return success;
  }

  public static void terminate(int pid, String cmd) {
    logger.info("try to kill process {} {}", pid, cmd);
    try {
      // The kill Process is neither waited on nor checked, so "Killed" only means that `kill -9`
      // was launched.
      ProcessRunner.execDirectCommand("kill -9 " + pid);
      logger.info("Killed process {} {}", pid, cmd);
    } catch (IOException e) {
      logger.info("Failed to kill process {} {}", pid, cmd, e);
    }
  }

  public static List<ProcessDescriptor> findProcess(String processIdentifier) {
    List<ProcessDescriptor> activeProcesses = getActiveProcesses();

    List<ProcessDescriptor> result = new ArrayList<>();

    for (ProcessDescriptor process : activeProcesses) {
      // Matches against the whole ps row, including user, time and tty columns, not only against
      // the command.
      if (process.line.contains(processIdentifier)) {
        result.add(process);
      }
    }
    return result;
  }

  public static List<ProcessDescriptor> getActiveProcesses() {
    List<ProcessDescriptor> output = new ArrayList<>();
    try {
      String command[]  = {"ps", "-ef"};
      // Any failure, including a row that does not parse, is logged and returns the rows collected
      // so far; a non-zero ps exit is not checked.
      CommandResult result = execCommand(command, DEFAULT_MAX_PROCESS_TIME_SEC);
      // UID PID PPID C STIME TTY TIME CMD

      String line = "";
      try (BufferedReader reader = new BufferedReader(new StringReader(result.stdout))) {
        while ((line = reader.readLine()) != null) {
          if (line.trim().startsWith("UID")) {
            // skip header line
            continue;
          }
          ProcessDescriptor d = new ProcessDescriptor(line);
          // Drops the row for this very `ps -ef` call, which is matched by its exact command text.
          if (d.cmd.equals("ps -ef")) {
            // skip self
            continue;
          }
          output.add(d);
        }
      }
    } catch(Exception e) {
      logger.error("Failed to get Processes. Exception Message: {}" , e.getMessage());
    }
    return output;
  }
}
