/*
 * Collects per-mount disk metrics in a map keyed by mount name. getMetrics flattens them by asking
 * each MountInfo for its own metrics and merging the results into one map.
 */
package aws157.instancecontroller.monitor.model.profile;

import aws157.instancecontroller.InstanceControllerProtos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiskInfo extends ResourceInfo {

  /**
   * Keyed by MountInfo.getMountName(), so adding a second mount with the same name replaces the
   * first one.
   */
  private Map<String, MountInfo> mountsMap = new HashMap<>();

  @Override
  public Map<String, InstanceControllerProtos.MonitorMetric> getMetrics() {
    Map<String, InstanceControllerProtos.MonitorMetric> metrics = new HashMap<>();
    // HashMap iteration order is unspecified, so if two mounts report a metric with the same name,
    // which one survives the merge is not fixed.
    for (MountInfo mountInfo : mountsMap.values()) {
      metrics.putAll(mountInfo.getMetrics());
    }
    return metrics;
  }

  /**
   * Replaces any mount already stored under the same name; a null mountInfo throws
   * NullPointerException here.
   */
  public void addMount(MountInfo mountInfo) {
    mountsMap.put(mountInfo.getMountName(), mountInfo);
  }

  public Map<String, MountInfo> getMountsMap() {
    return mountsMap;
  }

  public void setMountsMap(Map<String, MountInfo> mountsMap) {
    this.mountsMap = mountsMap;
  }

  /**
   * One mount's metrics. Only the used metric is published through getMetrics; the folder list is
   * kept for callers that read it directly.
   */
  public static class MountInfo extends ResourceInfo {
    private String mountName;

    private InstanceControllerProtos.MonitorMetric used;
    private List<InstanceControllerProtos.MonitorMetric> top10FolderInfos;

    public MountInfo(String mountName, InstanceControllerProtos.MonitorMetric used,
        List<InstanceControllerProtos.MonitorMetric> top10FolderInfos) {
      this.mountName = mountName;
      this.used = used;
      this.top10FolderInfos = top10FolderInfos;
    }

    @Override
    public Map<String, InstanceControllerProtos.MonitorMetric> getMetrics() {
      // top10FolderInfos is left out of the returned map, so those entries never reach
      // InstanceMetricProfile.getMetrics.
      Map<String, InstanceControllerProtos.MonitorMetric> metrics = new HashMap<>();
      addMetric(metrics, used);
      return metrics;
    }

    public String getMountName() {
      return mountName;
    }

    public List<InstanceControllerProtos.MonitorMetric> getTop10FolderInfos() {
      return top10FolderInfos;
    }

    public InstanceControllerProtos.MonitorMetric getUsed() {
      return used;
    }

    public void setUsed(InstanceControllerProtos.MonitorMetric used) {
      this.used = used;
    }
  }
}
