/*
 * Holds a count metric and a duration metric for one error source, and exposes whichever of them
 * are set through getMetrics. InstanceMetricProfile keeps two instances, one for db errors and one
 * for jhs errors.
 */
package aws157.instancecontroller.monitor.model.profile;

import aws157.instancecontroller.InstanceControllerProtos;

import java.util.HashMap;
import java.util.Map;

public class ExceptionInfo extends ResourceInfo {

  private InstanceControllerProtos.MonitorMetric count;

  private InstanceControllerProtos.MonitorMetric duration;

  @Override
  public Map<String, InstanceControllerProtos.MonitorMetric> getMetrics() {
    // A null field is skipped, so an error source that has not been reported yet contributes
    // nothing.
    Map<String, InstanceControllerProtos.MonitorMetric> metrics = new HashMap<>();
    addMetric(metrics, count);
    addMetric(metrics, duration);
    return metrics;
  }

  public InstanceControllerProtos.MonitorMetric getCount() {
    return count;
  }

  public void setCount(InstanceControllerProtos.MonitorMetric count) {
    this.count = count;
  }

  public InstanceControllerProtos.MonitorMetric getDuration() {
    return duration;
  }

  public void setDuration(InstanceControllerProtos.MonitorMetric duration) {
    this.duration = duration;
  }

}
