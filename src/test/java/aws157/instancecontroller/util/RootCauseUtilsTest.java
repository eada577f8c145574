/*
 * Checks RootCauseUtils.getStepRootCause on a step log directory that holds stderr and stdout
 * files. Step failure analysis is switched on through ExtraInstanceData, and the step command is a
 * spark-submit. A log with two exceptions must yield the later, uncaught one, with its Caused by
 * lines, as the failure reason. A log that only names an exception class, without a stack trace,
 * must yield null.
 */
package aws157.instancecontroller.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import aws157.instancecontroller.client.ExtraInstanceData;

import com.amazon.emrloganalytics.common.model.RootCause;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RootCauseUtilsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final String SPARK_STEP =
      "hadoop jar /var/lib/aws/emr/step-runner/hadoop-jars/command-runner.jar spark-submit --class A app.jar";

  private static ExtraInstanceData analysisEnabled() {
    ExtraInstanceData eid = new ExtraInstanceData();
    eid.debuggingInfo = new ExtraInstanceData.DebuggingInfo();
    eid.debuggingInfo.stepFailureAnalysisEnabled = true;
    return eid;
  }

  /**
   * The folder is named after the step id s-1AB that is passed with it; TemporaryFolder refuses a
   * second folder with the same name, so each test calls this once.
   */
  private File stepLogDir(String stderr) throws Exception {
    File dir = tmp.newFolder("s-1AB");
    Files.write(new File(dir, "stderr").toPath(), stderr.getBytes(StandardCharsets.UTF_8));
    Files.write(new File(dir, "stdout").toPath(), "starting\n".getBytes(StandardCharsets.UTF_8));
    return dir;
  }

  @Test
  public void failedStepGetsTheLastExceptionInItsLogs() throws Exception {
    File dir = stepLogDir("INFO first attempt\n"
        + "java.io.IOException: retried\n\tat A.read(A.java:3)\n"
        + "Exception in thread \"main\" java.lang.IllegalStateException: table t is missing\n"
        + "\tat A.main(A.java:9)\n"
        + "Caused by: java.io.FileNotFoundException: /data/t\n"
        + "\t... 1 more\n"
        + "INFO shutting down\n");

    // The first exception, IOException: retried, comes before the one thrown from main; only the
    // later one becomes the reason, without its "Exception in thread" prefix.
    RootCause cause = RootCauseUtils.getStepRootCause(analysisEnabled(), SPARK_STEP, dir.getPath(), "s-1AB");

    assertEquals("java.lang.IllegalStateException: table t is missing", cause.getStepFailureReason());
    // The path is relative to the step directory and names stderr, not stdout.
    assertEquals("stderr", cause.getLogFilePath());
    // The trace ends at the "... 1 more" line after Caused by, so the INFO line that follows is
    // not part of it.
    assertTrue(cause.getStackTraceMessage(),
        cause.getStackTraceMessage().endsWith("Caused by: java.io.FileNotFoundException: /data/t\n\t... 1 more"));
  }

  @Test
  public void logsWithoutAStackTraceGiveNoRootCause() throws Exception {
    // The line names an exception class, but no "at" frames follow it.
    File dir = stepLogDir("ERROR java.lang.IllegalStateException mentioned but not thrown\n");
    assertNull(RootCauseUtils.getStepRootCause(analysisEnabled(), SPARK_STEP, dir.getPath(), "s-1AB"));
  }
}
