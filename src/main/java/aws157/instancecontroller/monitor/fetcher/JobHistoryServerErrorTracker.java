/*
 * Tracks a streak of I/O failures for the job history server and publishes its count and duration
 * to the shared profile. It is built without a context, so setMetricsContext must run before any
 * report. Otherwise postMetrics, which every counting report reaches, dereferences a null context.
 */
package aws157.instancecontroller.monitor.fetcher;

import aws157.instancecontroller.InstanceControllerProtos.MonitorMetric;
import aws157.instancecontroller.monitor.MetricsContext;

import static aws157.instancecontroller.monitor.MetricFactory.createMetric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JobHistoryServerErrorTracker extends ErrorTracker{

    public JobHistoryServerErrorTracker() {
	// IOException matches its subclasses too, wherever it appears in the first eight levels of a
	// cause chain.
	registerCriticalError(IOException.class);
    }

    @Override
    public void setMetricsContext(MetricsContext metricsContext) {
	this.metricsContext = metricsContext;
    }

    @Override
    public List<MonitorMetric> postMetrics() {
	List<MonitorMetric> metrics = new ArrayList<MonitorMetric>();

	MonitorMetric countMetric = createMetric("MRHistoryServer-ERR-Count", criticalErrorCounter.get(), "Count");
	metrics.add(countMetric);
	metricsContext.getInstanceMetricProfile().getJhsErrorInfo().setCount(countMetric);

	MonitorMetric durationMetric = createMetric("MRHistoryServer-ERR-Duration", getErrorDurationSec(), "Seconds");
	metrics.add(durationMetric);
	metricsContext.getInstanceMetricProfile().getJhsErrorInfo().setDuration(durationMetric);
	return metrics;
    }

}
