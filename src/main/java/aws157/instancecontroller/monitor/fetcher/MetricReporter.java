/*
 * Base for every metric source. It holds the shared metrics context that postMetrics
 * implementations write to and read from.
 */
package aws157.instancecontroller.monitor.fetcher;

import aws157.instancecontroller.InstanceControllerProtos.MonitorMetric;
import aws157.instancecontroller.monitor.MetricsContext;

import java.util.Collection;

public abstract class MetricReporter {
    
    protected MetricsContext metricsContext;

    /**
     * Leaves the context null until setMetricsContext is called.
     */
    public MetricReporter(){
    }
    
    public MetricReporter(MetricsContext metricsContext){
	this.metricsContext = metricsContext;
    }

    public void setMetricsContext(MetricsContext metricsContext){
        this.metricsContext = metricsContext;
    }
    
    public abstract Collection<MonitorMetric> postMetrics();
}
