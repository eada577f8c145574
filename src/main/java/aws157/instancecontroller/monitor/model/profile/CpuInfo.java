/*
 * Holds a host's CPU utilization and I/O wait metrics, and getMetrics returns whichever of the two
 * have been set, keyed by each metric's own name.
 */
package aws157.instancecontroller.monitor.model.profile;

import aws157.instancecontroller.InstanceControllerProtos;

import java.util.HashMap;
import java.util.Map;

public class CpuInfo extends ResourceInfo {

  private InstanceControllerProtos.MonitorMetric utilization;

  private InstanceControllerProtos.MonitorMetric ioWait;

  @Override
  public Map<String, InstanceControllerProtos.MonitorMetric> getMetrics() {
    // A new map is built on every call, so callers can merge or change it freely; an unset field
    // is left out rather than stored as null.
    Map<String, InstanceControllerProtos.MonitorMetric> metrics = new HashMap<>();
    addMetric(metrics, utilization);
    addMetric(metrics, ioWait);
    return metrics;
  }

  public InstanceControllerProtos.MonitorMetric getUtilization() {
    return utilization;
  }

  public void setUtilization(InstanceControllerProtos.MonitorMetric utilization) {
    this.utilization = utilization;
  }

  public InstanceControllerProtos.MonitorMetric getIoWait() {
    return ioWait;
  }

  public void setIoWait(InstanceControllerProtos.MonitorMetric ioWait) {
    this.ioWait = ioWait;
  }
}
