/*
 * Parses tab-separated disk usage output into one percentage metric per mount. Each mount metric
 * carries its own megabyte-sized sub-metrics. Header rows start a mount, and detail rows add to
 * the current one. Each finished mount is added to the shared disk profile and to the returned
 * list.
 */
package aws157.instancecontroller.monitor.fetcher;

import aws157.instancecontroller.InstanceControllerProtos.MonitorMetric;
import aws157.instancecontroller.monitor.InstanceMetricsCollectorConfig.MetricScriptConfigItem;
import aws157.instancecontroller.monitor.MetricsConstants;
import aws157.instancecontroller.monitor.MetricsContext;
import aws157.instancecontroller.monitor.model.profile.DiskInfo;

import static aws157.instancecontroller.monitor.MetricFactory.createMetric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskDetailMetricFetcher extends ScriptMetricFetcher{

    private static final Logger logger = LoggerFactory
	    .getLogger(ProcessMetricFetcher.class);
    
    public DiskDetailMetricFetcher(String name,
				   MetricScriptConfigItem config,
			       MetricsContext context) throws IOException {
	super(name, config, context);
    }

    @Override
    protected List<MonitorMetric> parseMetrics(String content) {
	DiskInfo diskInfo = instanceMetricProfile.getDiskInfo();

	List<MonitorMetric> metrics = new ArrayList<>();
	String lines[] = content.split("\n");
	String mountName = null;
	double value = 0.0;
	List<MonitorMetric> subMetricList = new ArrayList<MonitorMetric>();

	// Example: "0\t42.5\t/data" followed by "1\t/data\t120\tlogs" gives a mount named /data at
	// 42.5 Percent, with one sub-metric "logs" of 120 Megabytes.
	for(String line : lines){
	    String[] columns = line.split("\t"); 
	    if (columns[0].equals("0")){ //mount data
		// A new header closes the mount collected so far. The first header has nothing to close.
		if (mountName != null){ //initial mount is null
		    MonitorMetric metric = createMetric(MetricsConstants.getDiskUsedMetricNameFromMountName(mountName),
							  value, "Percent", subMetricList);
		    diskInfo.addMount(new DiskInfo.MountInfo(mountName, metric, subMetricList));
		    metrics.add(metric);
		}
		mountName = columns[2];
		value = Double.valueOf(columns[1]);
		// A fresh list is needed for each mount, because the previous list now belongs to the
		// MountInfo that was just stored.
		subMetricList = new ArrayList<MonitorMetric>();

	    }else{
		// Detail rows with four or more columns are kept only when their mount column matches the
		// current header. Other rows are silently dropped.
		if (columns.length > 3 && columns[1].equals(mountName)){
		    subMetricList.add(createMetric(columns[3], Double.valueOf(columns[2]), "Megabytes"));
		}
	    }
	}
	// The loop only closes a mount when the next header arrives, so the last mount has to be
	// closed here.
	MonitorMetric metric = createMetric(MetricsConstants.getDiskUsedMetricNameFromMountName(mountName),
					      value, "Percent", subMetricList);
	diskInfo.addMount(new DiskInfo.MountInfo(mountName, metric, subMetricList));
	metrics.add(metric);	
	return metrics;
    }
}
