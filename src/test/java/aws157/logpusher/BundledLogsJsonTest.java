/*
 * Loads the logs.json bundled with the log pusher through the project's configured Gson and checks
 * three things: the number of log configurations, a positive push period, and step log S3 paths
 * that match where failure analysis looks for them.
 */
package aws157.logpusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import aws157.instancecontroller.InstanceControllerProtos.SignedPolicy;
import aws157.instancecontroller.common.GsonFactory;
import aws157.instancecontroller.util.RootCauseUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class BundledLogsJsonTest {

  /**
   * Searches by exact localDirectory. A directory with no entry fails the test with an
   * AssertionError that names it, instead of a null dereference later.
   */
  private static LogConfig configFor(LogPusherConfig config, String directory) {
    for (LogConfig logConfig : config.getLogConfigs()) {
      if (logConfig.localDirectory.equals(directory)) {
        return logConfig;
      }
    }
    throw new AssertionError("no log configuration for " + directory);
  }

  @Test
  public void bundledConfigurationLoadsThroughTheDeserializer() {
    // The deserializer validates every field and each log entry; a bad one throws.
    LogPusherConfig config = LogsUtils.loadDefaultConfiguration(GsonFactory.createConfiguredGson());
    // Adding or removing a directory entry in logs.json changes this count.
    assertEquals(4, config.getLogConfigs().size());
    // The push cycle is scheduled with this period in whole seconds, which must be positive.
    assertTrue(config.getDelayBetweenCycles().getStandardSeconds() > 0);
  }

  @Test
  public void stepLogsAreUploadedWhereFailureAnalysisPointsUsers() {
    LogPusherConfig config = LogsUtils.loadDefaultConfiguration(GsonFactory.createConfiguredGson());
    Map<String, String> node = new HashMap<>();
    node.put("instance-id", "i-0123");
    SignedPolicy policy = SignedPolicy.newBuilder().setBucket("bucket").setKeyPrefix("logs/j-1").build();

    // The step log s-1AB/stderr goes through the step directory's s3Path template. Adding the
    // bucket and the key built from the policy must give the same URL that RootCauseUtils reports
    // for that step's stderr.
    String s3Path = configFor(config, "/mnt/var/log/hadoop/steps")
        .getTargetS3Path("/mnt/var/log/hadoop/steps/s-1AB/stderr", node);
    assertEquals("s3://bucket/" + LogsUtils.getTargetS3Key(s3Path, policy),
        RootCauseUtils.getS3StepLogFilePath(policy, "s-1AB", "stderr"));
    // The instance-id from the node map fills the template here, and no policy prefix is added at
    // this stage.
    assertEquals("node/i-0123/daemons/instance-controller/instance-controller.log",
        configFor(config, "/emr/instance-controller/log")
            .getTargetS3Path("/emr/instance-controller/log/instance-controller.log", node));
  }
}
