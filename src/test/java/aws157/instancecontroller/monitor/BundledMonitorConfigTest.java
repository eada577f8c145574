package aws157.instancecontroller.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import aws157.instancecontroller.InstanceControllerProtos.MonitorMetric;
import aws157.instancecontroller.InstanceControllerProtos.MonitorReaction;
import aws157.instancecontroller.monitor.InstanceMetricsCollectorConfig.MetricScriptConfigItem;
import aws157.instancecontroller.monitor.model.ReactionPolicy;

import java.util.Collection;
import java.util.Collections;

import org.junit.Test;

public class BundledMonitorConfigTest {

  private static MonitorMetric diskUsed(String mount, double percent, long time) {
    return MonitorMetric.newBuilder().setName(MetricsConstants.getDiskUsedMetricNameFromMountName(mount))
        .setValue(percent).setUnit("Percent").setTime(time).build();
  }

  @Test
  public void reactionPoliciesAndProcessesLoad() {
    // The context loads monitor/procs.conf; its HealthMonitor loads monitor/reaction-policies.json.
    MetricsContext context = new MetricsContext();
    HealthMonitor monitor = context.getHealthMonitor();
    assertEquals(3, monitor.getReactionPolicies().size());
    for (ReactionPolicy policy : monitor.getReactionPolicies()) {
      // Gson reads an unknown reaction type as null.
      assertNotNull(policy.getPolicyName(), policy.getReactionType());
      assertFalse(policy.getMetricCheckers().isEmpty());
    }
    // The policies watch names that the fetchers emit.
    assertTrue(monitor.getMetricToReactionPolicyMap().containsKey(
        MetricsConstants.getDiskUsedMetricNameFromMountName("/mnt")));
    assertTrue(monitor.getMetricToReactionPolicyMap().containsKey(MetricsConstants.JHS_EXCEPTION_COUNT));
    // The KILL reaction on the history server's errors only kills a process its entry allows.
    assertTrue(context.getEmrProcConfigMap().get(MetricsConstants.JHS_PROC_NAME).isAllowKill());
  }

  @Test
  public void fullMntDiskLeadsToAClearReaction() {
    HealthMonitor monitor = new MetricsContext().getHealthMonitor();
    long now = System.currentTimeMillis();
    // 95% used for longer than the policy's 300 s on one node, 50% on the other.
    monitor.updateMetric("i-full", Collections.singletonList(diskUsed("/mnt", 95, now - 400_000)), false);
    monitor.updateMetric("i-full", Collections.singletonList(diskUsed("/mnt", 95, now - 1_000)), false);
    monitor.updateMetric("i-ok", Collections.singletonList(diskUsed("/mnt", 50, now - 400_000)), false);
    monitor.updateMetric("i-ok", Collections.singletonList(diskUsed("/mnt", 50, now - 1_000)), false);
    monitor.checkReactions();

    Collection<MonitorReaction> reactions = monitor.getReactionMap().get("i-full");
    assertEquals(1, reactions.size());
    assertEquals(MonitorReaction.ReactionType.CLEAR, reactions.iterator().next().getReactionType());
    assertFalse(monitor.getReactionMap().containsKey("i-ok"));
  }

  @Test
  public void everyMetricScriptHasAFetcher() throws Exception {
    InstanceMetricsCollectorConfig config = InstanceMetricsCollectorConfig.loadDefault();
    InstanceMetricsCollector collector = new InstanceMetricsCollector(config, new MetricsContext());
    try {
      assertFalse(config.scripts.isEmpty());
      for (MetricScriptConfigItem item : config.scripts) {
        // Builds the fetcher the way start() does; an unknown class or constructor throws.
        assertNotNull(collector.getScriptMetricFetcherFromName(config.scriptPath, item));
        // The parameters are appended to the command line, so null would pass the word "null".
        assertNotNull(item.fetcherName, item.parameters);
        assertTrue(item.fetcherName, item.interval > 0);
      }
    } finally {
      collector.stop();
    }
  }
}
