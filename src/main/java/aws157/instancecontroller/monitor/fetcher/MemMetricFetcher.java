/*
 * Reads free memory in megabytes from the first line of a script's output. It stores that value on
 * the shared memory profile and returns it as the only metric. Null or empty output returns an
 * empty list.
 */
package aws157.instancecontroller.monitor.fetcher;

import aws157.instancecontroller.InstanceControllerProtos.MonitorMetric;
import aws157.instancecontroller.monitor.InstanceMetricsCollectorConfig.MetricScriptConfigItem;
import aws157.instancecontroller.monitor.MetricsContext;

import static aws157.instancecontroller.monitor.MetricFactory.createMetric;

import java.util.ArrayList;
import java.util.List;

public class MemMetricFetcher extends ScriptMetricFetcher{

    public MemMetricFetcher(String name, 
			    MetricScriptConfigItem config, 
			    MetricsContext metricsContext) {
	super(name, config, metricsContext);
    }

    @Override
    protected List<MonitorMetric> parseMetrics(String content) {
	List<MonitorMetric> list = new ArrayList<MonitorMetric>();
	if (content == null || content.length() == 0)
            return list;
	// Only the first line is used, and it must parse as a double, because Double.valueOf throws
	// otherwise.
	String[] metricArr = content.split("\n");
	String totalMemFreeValueStr = metricArr[0];
	MonitorMetric metric = createMetric("Instance-Memory-MemFree", Double.valueOf(totalMemFreeValueStr), "Megabytes");
	instanceMetricProfile.getMemInfo().setFreeMem(metric);
	list.add(metric);
	return list;
    }
}
