/*
 * Switches processes on or off by writing "1" or "0" into a control file, either "run-<name>"
 * under a fixed lib directory or a caller-given path, and creates the parent directory first.
 * isRunning checks for a process by piping ps output through grep in a shell.
 */
package aws157.instancecontroller.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNannyController {
  private static final String CONTROL_FILE_BASE_DIR = "/emr/instance-controller/lib";
  private static final Logger log = LoggerFactory.getLogger(ServiceNannyController.class);

  public static void enableProcess(String name) throws IOException {
    log.info("Enable control file for process: {} ", name);

    FileUtils.ensureDir(CONTROL_FILE_BASE_DIR);
    // For example, name "hdfs" writes "1" to /emr/instance-controller/lib/run-hdfs, replacing any
    // earlier value.
    FileUtils.writeStringToFile(new File(CONTROL_FILE_BASE_DIR, "run-" + name), "1");
  }

  public static void enableProcessInControlFile(String controlFile) throws IOException {
    log.info("Enable control file : {} ", controlFile);

    Path controlFilePath = Paths.get(controlFile);

    FileUtils.ensureDir(controlFilePath.getParent().toString());
    FileUtils.writeStringToFile(new File(controlFile), "1");
  }

  public static void disableProcess(String name) throws IOException {
    log.info("Disable control file for process: {} ", name);

    FileUtils.ensureDir(CONTROL_FILE_BASE_DIR);
    FileUtils.writeStringToFile(new File(CONTROL_FILE_BASE_DIR, "run-" + name), "0");
  }

  public static void disableProcessInControlFile(String controlFile) throws IOException {
    log.info("Disable control file : {} ", controlFile);

    Path controlFilePath = Paths.get(controlFile);

    FileUtils.ensureDir(controlFilePath.getParent().toString());
    FileUtils.writeStringToFile(new File(controlFile), "0");
  }

  public static boolean isRunning(String pattern) {
    try {
      // the pattern is passed as a positional parameter so the shell does not interpret it
      ProcessRunner.execSimpleCmdArgs(new String[] { "/bin/sh", "-c", "ps -ef | grep -- \"$1\" | grep -v grep", "sh", pattern });
      // Returns true whenever the command completes without throwing; any Throwable, whatever its
      // cause, is logged at debug level and reported as not running.
      return true;
    } catch (Throwable t) {
      log.debug("Failed to get process status for {}", pattern, t);
      return false;
    }
  }
}
