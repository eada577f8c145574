/*
 * Root of the monitoring model for one instance. It owns one object per resource area and flattens
 * all of their metrics into a single name-keyed map. It also keeps a separate map from metric name
 * to owner name. That map is seeded in the constructor and extended per process through
 * updateEmrProcessMetricOwener.
 */
package aws157.instancecontroller.monitor.model.profile;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.monitor.MetricsConstants;
import aws157.instancecontroller.monitor.fetcher.ProcessMetricFetcher;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class InstanceMetricProfile extends ResourceInfo {

  private CpuInfo cpuInfo = new CpuInfo();

  private MemInfo memInfo = new MemInfo();

  private DiskInfo diskInfo = new DiskInfo();

  private ProcessesInfo processesInfo = new ProcessesInfo();

  private LogPusherInfo logPusherInfo = new LogPusherInfo();

  private InstanceControllerProtos.MonitorMetric heartBeat;

  private ExceptionInfo dbErrorInfo = new ExceptionInfo();

  private ExceptionInfo jhsErrorInfo = new ExceptionInfo();

  /**
   * Concurrent map, so owners can be updated and read from different threads. Its put rejects null
   * keys and values with NullPointerException, which applies to every updateMetricOwner call.
   */
  private ConcurrentMap<String, String> metricOwnerMap = new ConcurrentHashMap<>();

  /**
   * Seeds the two default owner entries, so getMetricOwner can answer for them before any process
   * config is loaded.
   */
  public InstanceMetricProfile() {
    this.updateDefaultMetricOwner();
  }

  @Override
  public Map<String, InstanceControllerProtos.MonitorMetric> getMetrics() {
    // Areas are merged in the order below, so a later area overwrites an earlier one if both
    // report a metric under the same name.
    Map<String, InstanceControllerProtos.MonitorMetric> metrics = new HashMap<>();
    metrics.putAll(cpuInfo.getMetrics());
    metrics.putAll(memInfo.getMetrics());
    metrics.putAll(diskInfo.getMetrics());
    metrics.putAll(processesInfo.getMetrics());
    metrics.putAll(logPusherInfo.getMetrics());
    // heartBeat is the only metric held directly on the profile; it is added only when set.
    addMetric(metrics, heartBeat);
    metrics.putAll(dbErrorInfo.getMetrics());
    metrics.putAll(jhsErrorInfo.getMetrics());
    return metrics;
  }

  public CpuInfo getCpuInfo() {
    return cpuInfo;
  }

  public MemInfo getMemInfo() {
    return memInfo;
  }

  public DiskInfo getDiskInfo() {
    return diskInfo;
  }

  public ProcessesInfo getProcessesInfo() {
    return processesInfo;
  }

  public LogPusherInfo getLogPusherInfo() {
    return logPusherInfo;
  }

  public InstanceControllerProtos.MonitorMetric getHeartBeat() {
    return heartBeat;
  }

  public void setHeartBeat(InstanceControllerProtos.MonitorMetric heartBeat) {
    this.heartBeat = heartBeat;
  }

  public ExceptionInfo getDbErrorInfo () {
    return dbErrorInfo;
  }

  public ExceptionInfo getJhsErrorInfo () {
    return jhsErrorInfo;
  }

  /**
   * Last write wins: calling this again for the same metric name replaces its owner.
   */
  public void updateMetricOwner(String metricName, String ownerName){
    this.metricOwnerMap.put(metricName, ownerName);
  }

  private void updateDefaultMetricOwner(){
    updateMetricOwner("MRHistoryServer-ERR-Count", "MRHistoryServer");
    updateMetricOwner("MRHistoryServer-ERR-Duration", "MRHistoryServer");

  }

  /**
   * For each config item, registers four metric names as owned by that process: cpu, mem, runtime
   * and reboot, each built by MetricsConstants from the process name. A process listed twice
   * simply rewrites the same four entries.
   */
  public void updateEmrProcessMetricOwener(Collection<ProcessMetricFetcher.EMRProcessConfigItem> emrProcessConfigItems){
    for (ProcessMetricFetcher.EMRProcessConfigItem configItem: emrProcessConfigItems){
      String procName = configItem.getProcessName();
      this.updateMetricOwner(MetricsConstants.getCpuMetricNameFromProcessName(procName), procName);
      this.updateMetricOwner(MetricsConstants.getMemMetricNameFromProcessName(procName), procName);
      this.updateMetricOwner(MetricsConstants.getRuntimeMetricNameFromProcessName(procName), procName);
      this.updateMetricOwner(MetricsConstants.getRebootMetricNameFromProcessName(procName), procName);
    }
  }

  /**
   * Returns null when the metric name was never registered.
   */
  public String getMetricOwner(String metricName){
    return metricOwnerMap.get(metricName);
  }
}
