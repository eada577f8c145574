/*
 * Publishes the time since the instance controller's last heartbeat, in seconds, and records it on
 * the shared profile. The constructor's name and config are accepted only to match the other
 * fetchers' signatures.
 */
package aws157.instancecontroller.monitor.fetcher;

import aws157.instancecontroller.InstanceControllerProtos.MonitorMetric;
import aws157.instancecontroller.common.HeartbeatWatcher;
import aws157.instancecontroller.monitor.InstanceMetricsCollectorConfig.MetricScriptConfigItem;
import aws157.instancecontroller.monitor.MetricsContext;

import static aws157.instancecontroller.monitor.MetricFactory.createMetric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HeartbeatMetricFetcher extends MetricReporter {

    public HeartbeatMetricFetcher(String name, MetricScriptConfigItem config,
				  MetricsContext metricsContext) throws IOException{
	super(metricsContext);
    }

    @Override
    public List<MonitorMetric> postMetrics() {
	
	List<MonitorMetric> metrics = new ArrayList<MonitorMetric>();

	HeartbeatWatcher heartbeatWatcher = metricsContext.getIcHeartbeatWatcher();
	// Without a heartbeat watcher the list is empty and the profile keeps its previous heartbeat
	// value.
	if (heartbeatWatcher != null) {
	    // Integer division truncates: for example, 4,999 ms becomes 4 seconds.
	    MonitorMetric metric = createMetric("IC-TimeSinceHeartbeat", heartbeatWatcher.timeSinceLastHeartbeat() / 1000L, "Seconds");
	    metricsContext.getInstanceMetricProfile().setHeartBeat(metric);
	    metrics.add(metric);
	}
       	return metrics;
    }

}
