package aws157.instancecontroller.monitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import aws157.instancecontroller.InstanceControllerProtos.MonitorMetric;
import aws157.instancecontroller.Main;
import aws157.instancecontroller.Node;
import aws157.instancecontroller.monitor.InstanceMetricsCollectorConfig.MetricScriptConfigItem;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;

/**
 * Health monitoring as the daemon runs it: the shipped metric scripts feed the fetchers, and on a
 * master the poller turns the metrics into reactions by the reaction policies, which the reaction
 * executor carries out.
 */
public class HealthMonitorDaemonTest {
  /** The shipped scripts, as the build lays them out (target/classes/monitor-scripts). */
  private static final File SCRIPTS = new File(HealthMonitorDaemonTest.class.getResource("/monitor-scripts/cpu.sh").getPath())
      .getParentFile();

  @Rule
  public Node node = new Node();

  private static String bundled(String resource) throws Exception {
    try (InputStream in = HealthMonitorDaemonTest.class.getResourceAsStream(resource)) {
      return IOUtils.toString(in, StandardCharsets.UTF_8);
    }
  }

  @Test
  public void everyShippedScriptFeedsItsFetcher() throws Exception {
    InstanceMetricsCollectorConfig config = InstanceMetricsCollectorConfig.loadDefault();
    MetricsContext context = new MetricsContext();
    InstanceMetricsCollector collector = new InstanceMetricsCollector(config, context);
    Set<String> names = new HashSet<>();
    try {
      for (MetricScriptConfigItem item : config.scripts) {
        for (MonitorMetric metric : collector.getScriptMetricFetcherFromName(SCRIPTS.getPath(), item).postMetrics()) {
          names.add(metric.getName());
        }
      }
    } finally {
      collector.stop();
    }
    assertTrue(names.toString(), names.contains(MetricsConstants.TOTAL_CPU_IOWAIT)
        && names.contains(MetricsConstants.TOTAL_CPU_UTIL) && names.contains(MetricsConstants.TOTAL_MEM_FREE)
        && names.contains(MetricsConstants.getDiskUsedMetricNameFromMountName("/"))
        && names.contains(MetricsConstants.EMR_CPU_TOTAL) && names.contains(MetricsConstants.CUSTOMER_MEM_TOP10));
    // The root disk's largest folders are its sub-metrics.
    assertFalse(context.getInstanceMetricProfile().getDiskInfo().getMountsMap().get("/").getTop10FolderInfos().isEmpty());
  }

  /**
   * The bundled policies with ClearDiskRoot's limit lowered to 0% for 0 s, so that this machine's
   * root disk offends now. The deep clean finds the 2 GB log that a history server (a process of
   * procs.conf whose entry allows killing) holds open for writing on that disk, then deletes it
   * and kills the process.
   */
  @Test
  public void clearReactionDeletesTheLargeOpenLogOfAKillableProcess() throws Exception {
    File conf = new File(node.root(), "conf/monitor");
    conf.mkdirs();
    // The bundled collector settings with the shipped scripts' folder and a 5 s period.
    Files.write(new File(conf, "instance-metrics.conf").toPath(), bundled("/monitor/instance-metrics.conf")
        .replace("/emr/instance-controller/lib/monitor-scripts", SCRIPTS.getPath())
        .replaceAll("\"interval\": \\d+", "\"interval\": 5").getBytes(StandardCharsets.UTF_8));
    String policies = bundled("/monitor/reaction-policies.json").replace(
        "\"metricName\": \"Instance-Disk-Used-/\", \"min\": 0, \"max\": 90, \"durationSec\": 300",
        "\"metricName\": \"Instance-Disk-Used-/\", \"min\": 0, \"max\": 0, \"durationSec\": 0");
    assertTrue(policies.contains("\"max\": 0, \"durationSec\": 0"));
    Files.write(new File(conf, "reaction-policies.json").toPath(), policies.getBytes(StandardCharsets.UTF_8));

    File log = node.tmp.newFile("history.log");
    // The policy watches the root disk, so the log must be on it.
    assumeTrue(Files.getFileStore(log.toPath()).equals(Files.getFileStore(Paths.get("/"))));
    Process historyServer = new ProcessBuilder("bash", "-c", "exec 3>>" + log + " && truncate -s 2G " + log
        + " && exec -a org.apache.hadoop.mapreduce.v2.hs.JobHistoryServer sleep 600").start();
    try {
      Map<String, String> env = new HashMap<>();
      env.put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
      node.start(env, "{\"jobFlowId\":\"j-TEST\",\"masterHost\":\"localhost\",\"numCandidates\":1,\"instanceCount\":1}",
          Main.class);
      node.waitForPort(8443);
      assertTrue("the history server still runs", historyServer.waitFor(4, TimeUnit.MINUTES));
      assertFalse(log.exists());
    } finally {
      historyServer.destroyForcibly();
    }
  }
}
