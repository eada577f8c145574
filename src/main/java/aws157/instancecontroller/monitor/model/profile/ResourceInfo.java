/*
 * Base type for every node in the monitoring model: each subclass returns its metrics as a map
 * keyed by metric name and can use addMetric to fill that map while skipping unset values.
 */
package aws157.instancecontroller.monitor.model.profile;

import aws157.instancecontroller.InstanceControllerProtos;

import java.util.Map;

public abstract class ResourceInfo {

  public abstract Map<String, InstanceControllerProtos.MonitorMetric> getMetrics();

  /**
   * A null metric is ignored. Otherwise the metric is stored under its own name, replacing any
   * earlier entry with the same name.
   */
  protected void addMetric(Map<String, InstanceControllerProtos.MonitorMetric> metrics,
      InstanceControllerProtos.MonitorMetric metric) {
    if (metric != null) {
      metrics.put(metric.getName(), metric);
    }
  }
}
