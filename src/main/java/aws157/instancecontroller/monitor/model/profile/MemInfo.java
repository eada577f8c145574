/*
 * Holds the free-memory metric of a host; getMetrics returns it in a one-entry map once it is set,
 * or an empty map before that.
 */
package aws157.instancecontroller.monitor.model.profile;

import aws157.instancecontroller.InstanceControllerProtos;

import java.util.HashMap;
import java.util.Map;

public class MemInfo extends ResourceInfo {

  private InstanceControllerProtos.MonitorMetric freeMem;

  @Override
  public Map<String, InstanceControllerProtos.MonitorMetric> getMetrics() {
    Map<String, InstanceControllerProtos.MonitorMetric> metrics = new HashMap<>();
    addMetric(metrics, freeMem);
    return metrics;
  }

  public InstanceControllerProtos.MonitorMetric getFreeMem() {
    return freeMem;
  }

  public void setFreeMem(InstanceControllerProtos.MonitorMetric freeMem) {
    this.freeMem = freeMem;
  }
}
