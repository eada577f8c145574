/*
 * Models process-level metrics: totals and top-10 aggregates for the emr and customer groups, plus
 * lists and a name map of individual processes. getMetrics publishes the six aggregates and the
 * four per-process metrics of each entry in emrProcs only. The customer top-10 lists and
 * processInfoMap are held for callers that read them directly.
 */
package aws157.instancecontroller.monitor.model.profile;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.monitor.fetcher.ProcessMetricFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessesInfo extends ResourceInfo {

  /**
   * Aggregate metrics; each one is optional and is left out of getMetrics while null.
   */
  private InstanceControllerProtos.MonitorMetric emrCPUTotal;
  private InstanceControllerProtos.MonitorMetric emrMemTotal;

  private InstanceControllerProtos.MonitorMetric customerCPUTotal;
  private InstanceControllerProtos.MonitorMetric customerMemTotal;

  private InstanceControllerProtos.MonitorMetric customerCPUTop10;
  private InstanceControllerProtos.MonitorMetric customerMemTop10;

  /**
   * Only this list feeds per-process metrics into getMetrics, so a process must be placed here for
   * its cpu, mem, runtime and reboot values to be reported.
   */
  private List<ProcessInfo> emrProcs = new ArrayList<>();

  /**
   * These two lists are never read by getMetrics; their ProcessInfo metrics do not reach the
   * flattened map.
   */
  private List<ProcessInfo> customerCPUTop10Procs = new ArrayList<>();
  private List<ProcessInfo> customerMEMTop10Procs = new ArrayList<>();

  /**
   * Not used by getMetrics. The setter swaps in the caller's map instance, so later changes made
   * through either reference are shared.
   */
  private Map<String, ProcessInfo> processInfoMap = new HashMap<>();

  @Override
  public Map<String, InstanceControllerProtos.MonitorMetric> getMetrics() {
    // Aggregates are added first and per-process metrics after them, so a process metric with the
    // same name as an aggregate replaces it.
    Map<String, InstanceControllerProtos.MonitorMetric> metrics = new HashMap<>();
    addMetric(metrics, emrCPUTotal);
    addMetric(metrics, emrMemTotal);
    addMetric(metrics, customerCPUTotal);
    addMetric(metrics, customerMemTotal);
    addMetric(metrics, customerCPUTop10);
    addMetric(metrics, customerMemTop10);

    // Each process adds up to four entries; null metrics are skipped by addMetric. For example,
    // two processes with only cpu and mem set add four entries, as long as their metric names
    // differ.
    for (ProcessInfo processInfo : emrProcs) {
      addMetric(metrics, processInfo.getCpu());
      addMetric(metrics, processInfo.getMem());
      addMetric(metrics, processInfo.getRunTime());
      addMetric(metrics, processInfo.getRebootCount());
    }
    return metrics;
  }

  public InstanceControllerProtos.MonitorMetric getEmrCPUTotal() {
    return emrCPUTotal;
  }

  public void setEmrCPUTotal(InstanceControllerProtos.MonitorMetric emrCPUTotal) {
    this.emrCPUTotal = emrCPUTotal;
  }

  public InstanceControllerProtos.MonitorMetric getEmrMemTotal() {
    return emrMemTotal;
  }

  public void setEmrMemTotal(InstanceControllerProtos.MonitorMetric emrMemTotal) {
    this.emrMemTotal = emrMemTotal;
  }

  public InstanceControllerProtos.MonitorMetric getCustomerCPUTotal() {
    return customerCPUTotal;
  }

  public void setCustomerCPUTotal(InstanceControllerProtos.MonitorMetric customerCPUTotal) {
    this.customerCPUTotal = customerCPUTotal;
  }

  public InstanceControllerProtos.MonitorMetric getCustomerMemTotal() {
    return customerMemTotal;
  }

  public void setCustomerMemTotal(InstanceControllerProtos.MonitorMetric customerMemTotal) {
    this.customerMemTotal = customerMemTotal;
  }

  public InstanceControllerProtos.MonitorMetric getCustomerCPUTop10() {
    return customerCPUTop10;
  }

  public void setCustomerCPUTop10(InstanceControllerProtos.MonitorMetric customerCPUTop10) {
    this.customerCPUTop10 = customerCPUTop10;
  }

  public InstanceControllerProtos.MonitorMetric getCustomerMemTop10() {
    return customerMemTop10;
  }

  public void setCustomerMemTop10(InstanceControllerProtos.MonitorMetric customerMemTop10) {
    this.customerMemTop10 = customerMemTop10;
  }

  public List<ProcessInfo> getCustomerCPUTop10Procs() {
    return customerCPUTop10Procs;
  }

  public void setCustomerCPUTop10Procs(List<ProcessInfo> customerCPUTop10Procs) {
    this.customerCPUTop10Procs = customerCPUTop10Procs;
  }

  public List<ProcessInfo> getCustomerMEMTop10Procs() {
    return customerMEMTop10Procs;
  }

  public void setCustomerMEMTop10Procs(List<ProcessInfo> customerMEMTop10Procs) {
    this.customerMEMTop10Procs = customerMEMTop10Procs;
  }

  public Map<String, ProcessInfo> getProcessInfoMap() {
    return processInfoMap;
  }

  public void setProcessInfoMap(Map<String, ProcessInfo> processInfoMap) {
    this.processInfoMap = processInfoMap;
  }

  public List<ProcessInfo> getEmrProcs() {
    return emrProcs;
  }

  /**
   * Replaces the list reference, so the caller's list becomes the one getMetrics iterates.
   */
  public void setEmrProcs(List<ProcessInfo> emrProcs) {
    this.emrProcs = emrProcs;
  }


  /**
   * One process's identity, metrics and config. It is not a ResourceInfo; its metrics are gathered
   * by the enclosing class through the getters.
   */
  public static class ProcessInfo {
    private String name;
    private String command;
    private String pid;

    private InstanceControllerProtos.MonitorMetric cpu;

    private InstanceControllerProtos.MonitorMetric mem;

    private InstanceControllerProtos.MonitorMetric rebootCount;

    private InstanceControllerProtos.MonitorMetric runTime;

    /**
     * Per-process config item from ProcessMetricFetcher, attached through setConfig; it stays null
     * until set.
     */
    private ProcessMetricFetcher.EMRProcessConfigItem config;

    /**
     * Only name and command are set here; pid and all metrics stay null until their setters run,
     * and getMetrics skips the null metrics.
     */
    public ProcessInfo(String name, String command){
      this.name = name;
      this.command = command;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getCommand() {
      return command;
    }

    public void setCommand(String command) {
      this.command = command;
    }

    public String getPid() {
      return pid;
    }

    public void setPid(String pid) {
      this.pid = pid;
    }

    public InstanceControllerProtos.MonitorMetric getCpu() {
      return cpu;
    }

    public void setCpu(InstanceControllerProtos.MonitorMetric cpu) {
      this.cpu = cpu;
    }

    public InstanceControllerProtos.MonitorMetric getMem() {
      return mem;
    }

    public void setMem(InstanceControllerProtos.MonitorMetric mem) {
      this.mem = mem;
    }

    public InstanceControllerProtos.MonitorMetric getRebootCount() {
      return rebootCount;
    }

    public void setRebootCount(InstanceControllerProtos.MonitorMetric rebootCount) {
      this.rebootCount = rebootCount;
    }

    public InstanceControllerProtos.MonitorMetric getRunTime() {
      return runTime;
    }

    public void setRunTime(InstanceControllerProtos.MonitorMetric runTime) {
      this.runTime = runTime;
    }

    public ProcessMetricFetcher.EMRProcessConfigItem getConfig() {
      return config;
    }

    public void setConfig(ProcessMetricFetcher.EMRProcessConfigItem config) {
      this.config = config;
    }
  }
}
