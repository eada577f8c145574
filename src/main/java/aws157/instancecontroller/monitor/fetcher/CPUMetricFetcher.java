/*
 * Reads CPU figures from a script's text output and turns them into two percentage metrics. The
 * inherited script fetcher supplies the output to parseMetrics, which stores each metric on the
 * shared CPU profile and also returns both in a list.
 */
package aws157.instancecontroller.monitor.fetcher;

import aws157.instancecontroller.InstanceControllerProtos.MonitorMetric;
import aws157.instancecontroller.monitor.InstanceMetricsCollectorConfig.MetricScriptConfigItem;
import aws157.instancecontroller.monitor.MetricsContext;

import static aws157.instancecontroller.monitor.MetricFactory.createMetric;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Expects the first output line to hold the I/O wait percentage and the second to hold CPU
 * utilization, each as a decimal number.
 */
public class CPUMetricFetcher extends ScriptMetricFetcher {

    public CPUMetricFetcher(String name,
							MetricScriptConfigItem config,
							MetricsContext metricsContext) {
	super(name, config, metricsContext);
    }

    @Override
    protected List<MonitorMetric> parseMetrics(String content) {

	List<MonitorMetric> list = new ArrayList<MonitorMetric>();

	// Output that is empty or only whitespace yields an empty list and leaves the profile's CPU
	// values unchanged.
	if (StringUtils.isNotEmpty(content) && StringUtils.isNotBlank(content)){
	    // The output needs at least two lines, because both indexes below are read without a
	    // length check.
	    String[] metricArr = content.split("\n");

	    String ioWaitValueStr = metricArr[0];
	    MonitorMetric ioWaitMetric = createMetric("Instance-CPU-IOWait", Double.valueOf(ioWaitValueStr), "Percent");
	    String utilizationValueStr = metricArr[1];
	    MonitorMetric utlizationMetric = createMetric("Instance-CPU-CPUUtilization", Double.valueOf(utilizationValueStr), "Percent");
	    instanceMetricProfile.getCpuInfo().setIoWait(ioWaitMetric);
	    instanceMetricProfile.getCpuInfo().setUtilization(utlizationMetric);

	    list.add(ioWaitMetric);
	    list.add(utlizationMetric);	    
	}	

	return list;
    }

}
