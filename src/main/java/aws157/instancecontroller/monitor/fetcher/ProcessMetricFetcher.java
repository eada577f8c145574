/*
 * Turns the tab-separated process listing printed by a script into per-process and summed CPU,
 * memory, running-time and restart-count metrics. parseMetrics first calls parseScriptOutput to
 * build a ProcessMetrics of pid-to-name, pid-to-command and pid-to-config maps plus one PidMetric
 * per usage row. fillProcessInfoMetrics then replaces the process map in the shared profile, and
 * the CPU and memory aggregation steps read that new map, so this order must hold. Processes whose
 * command matches a configured pattern count as EMR processes, and the rest as customer processes,
 * whose ten highest CPU and memory users are summed separately. Restart counts come from comparing
 * each name's current pid with the pid the profile kept from the previous call.
 */
package aws157.instancecontroller.monitor.fetcher;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.InstanceControllerProtos.MonitorMetric;
import aws157.instancecontroller.monitor.InstanceMetricsCollectorConfig;
import aws157.instancecontroller.monitor.MetricFactory;
import aws157.instancecontroller.monitor.MetricsConstants;
import aws157.instancecontroller.monitor.MetricsContext;
import aws157.instancecontroller.monitor.model.profile.ProcessesInfo;
import aws157.instancecontroller.monitor.model.profile.ProcessesInfo.ProcessInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves top 10 memory and cpu consumption processes, specified in configuration file.
 */
public class ProcessMetricFetcher extends ScriptMetricFetcher {
    private static final Logger logger = LoggerFactory.getLogger(ProcessMetricFetcher.class);

    public ProcessMetricFetcher(String scriptPath,
            InstanceMetricsCollectorConfig.MetricScriptConfigItem metricScriptConfigItem,
            MetricsContext metricsContext) throws IOException {
        super(scriptPath, metricScriptConfigItem, metricsContext);
    }

    /**
     * A usage row decides whether its pid has a running time by checking the name map, so the
     * running-time row for a pid must come before its usage row. A usage row with no earlier
     * running-time row gets running time 0 and takes its own command column as its name. Only
     * usage rows produce PidMetric entries.
     */
    public ProcessMetrics parseScriptOutput(String scriptOutput){
        ProcessMetrics processMetric = new ProcessMetrics();
        Map<String, Long> pidToRunningTimeMap = new HashMap<String, Long>();

        // Names handed out during this call only, so a second pid that matches the same pattern or
        // has the same command gets a distinct name.
        HashSet<String> procNameSet = new HashSet<String>();

        // Tab separated rows, either
        //   0  pid  running-time  command
        // or
        //   <other>  pid  cpu  mem  command
        String[] lines = scriptOutput.split("\n");
        for (String line : lines) {
            String[] columns = line.split("\t");
            // Only a first column of exactly "0" marks a running-time row; any other value is read
            // as a usage row. A row with too few columns or a non-numeric field ends the parse
            // with an exception.
            if (columns[0].equals("0")){ // running time row
                String pid = columns[1];
                Long runningTime = parseRunningTime(columns[2]);
                String command = columns[3];

                processMetric.getPid2CommandMap().put(pid, command);

                // Configs are tried in the map's iteration order, and the first whose pattern is a
                // substring of the command wins; the break stops any later config from claiming
                // the same pid.
                for (EMRProcessConfigItem procConfig: metricsContext.getEmrProcConfigMap().values()) {
                    if (!command.contains(procConfig.getPattern())) {
                        continue;
                    }
                    String procName = assignNewProcessName(procNameSet, procConfig.getProcessName(), pid);
                    processMetric.getPid2ProcessNameMap().put(pid, procName);
                    processMetric.getEmrPidConfMap().put(pid, procConfig);
                    procNameSet.add(procName);
                    break;
                }
                // A pid that matched no pattern is named after its full command and gets no config
                // entry, which later makes it a customer process in every aggregation.
                if (!processMetric.getEmrPidConfMap().containsKey(pid)) {
                    String procName = assignNewProcessName(procNameSet, command, pid);
                    processMetric.getPid2ProcessNameMap().put(pid, procName);
                    procNameSet.add(procName);
                }
                pidToRunningTimeMap.put(pid, runningTime);
            } else {// usage row
                String pid = columns[1];
                Double cpuUsage = Double.valueOf(columns[2]);
                Double memUsage = Double.valueOf(columns[3]);
                String command = columns[4];
                Long runningTime;
                // Presence in the name map is the sign that a running-time row for this pid was
                // already read.
                if (processMetric.getPid2ProcessNameMap().containsKey(pid)) {
                    runningTime = pidToRunningTimeMap.get(pid);
                } else { // pid without a running time row
                    runningTime = 0L;
                    // This name is the raw command and does not pass through procNameSet, so two
                    // such pids with the same command share one name and later one ProcessInfo.
                    processMetric.getPid2ProcessNameMap().put(pid, command);
                }
                PidMetric pidMetric = new PidMetric(pid, cpuUsage, memUsage, runningTime);
                processMetric.getPidMetrics().add(pidMetric);
            }
        }
        return processMetric;
    }

    /**
     * Appends the pid only once, on a clash. For example, with "datanode" already taken, pid "200"
     * gets "datanode200"; the result is recorded in the set before returning.
     */
    private String assignNewProcessName(HashSet<String> procNameSet, String processName, String pid) {
        String procName = processName;
        if (procNameSet.contains(procName)) {
            procName += pid;
        }
        procNameSet.add(procName);
        return procName;
    }

    /**
     * Parse Running Time In String format to Second format
     */
    private Long parseRunningTime(String input) {
        // Accepts the elapsed-time forms [[days-]hours:]minutes:seconds. It returns -1 when there
        // is more than one dash or when the time part splits into other than two or three fields;
        // a non-numeric field throws NumberFormatException.
        String runningTime = input;
        Long inputDays;
        if (runningTime.contains("-")) {
            String[] parts = input.split("-");
            if (parts.length != 2) {
                return -1L;
            }
            inputDays = Long.parseLong(parts[0]);
            runningTime = parts[1];
        } else {
            inputDays = 0L;
        }
        String[] parts = runningTime.split(":");
        Long inputHours;
        Long inputMinutes;
        Long inputSeconds;
        if (parts.length == 3) {
            inputHours = Long.parseLong(parts[0]);
            inputMinutes = Long.parseLong(parts[1]);
            inputSeconds = Long.parseLong(parts[2]);
        } else {
            if (parts.length != 2) {
                return -1L;
            }
            inputHours = 0L;
            inputMinutes = Long.parseLong(parts[0]);
            inputSeconds = Long.parseLong(parts[1]);
        }
        // For example, "2-03:04:05" gives 5 + 60 * (4 + 60 * (3 + 24 * 2)) = 183845 seconds, and
        // "04:05" gives 245.
        return inputSeconds + 60 * (inputMinutes + 60 * (inputHours + 24 * inputDays));
    }

    /**
     * The returned list holds four metrics for each EMR pid, then the three CPU totals, then the
     * three memory totals. Both aggregation steps sort the shared pidMetrics list in place, so the
     * memory step sees it in memory order.
     */
    @Override
    protected List<InstanceControllerProtos.MonitorMetric> parseMetrics(String scriptOutput) {
        List<InstanceControllerProtos.MonitorMetric> metrics = new ArrayList<InstanceControllerProtos.MonitorMetric>();

        // This profile object lives across calls and holds the previous call's process map, which
        // reboot detection reads.
        ProcessesInfo processesInfo = instanceMetricProfile.getProcessesInfo();

        ProcessMetrics processMetrics = parseScriptOutput(scriptOutput);

        // Set Metrics for each process
        fillProcessInfoMetrics(processesInfo, metrics, processMetrics);

        // CPU related aggregation metric
        fillCpuAggregationMetrics(processesInfo, metrics, processMetrics);

        // MEM related aggregation metric
        fillMemAggregationMetrics(processesInfo, metrics, processMetrics);
        return metrics;
    }

    /**
     * Builds one ProcessInfo per process name. When several pids share a name, each later pid
     * overwrites the fields of the same object, so it ends up holding the last pid's values. The
     * metrics list still receives all four metrics for every EMR pid.
     */
    private void fillProcessInfoMetrics(ProcessesInfo processesInfo,
            List<InstanceControllerProtos.MonitorMetric> metrics, ProcessMetrics processMetrics) {
        // clear old map. use new map instead.
        Map<String, ProcessInfo> processInfoMap = new HashMap<String, ProcessInfo>();
        List<ProcessInfo> emrProcessInfos = new ArrayList<ProcessInfo>();
        for (PidMetric pidMetric : processMetrics.getPidMetrics()) {
            String command = processMetrics.getPid2CommandMap().get(pidMetric.getPid());
            String procName = processMetrics.getPid2ProcessNameMap().get(pidMetric.getPid());
            // for the same process name, use the same process info object.
            if (!processInfoMap.containsKey(procName)) {
                processInfoMap.put(procName, new ProcessInfo(procName, command));
            }
            ProcessInfo processInfo = processInfoMap.get(procName);

            String procCpuMetricName = MetricsConstants.getCpuMetricNameFromProcessName(procName);
            String procMemMetricName = MetricsConstants.getMemMetricNameFromProcessName(procName);
            String procRunTimeMetricName = MetricsConstants.getRuntimeMetricNameFromProcessName(procName);
            String procRebootsMetricName = MetricsConstants.getRebootMetricNameFromProcessName(procName);

            // for new process pid under given process name
            MonitorMetric cpuMetric = MetricFactory.createMetric(procCpuMetricName, pidMetric.getCpu(), "Percent");
            MonitorMetric memMetric = MetricFactory.createMetric(procMemMetricName, pidMetric.getMem(), "Percent");
            MonitorMetric runTimeMetric =
                    MetricFactory.createMetric(procRunTimeMetricName, pidMetric.getRunningTime(), "Second");

            // Reboot Detection: If there is difference between current pid and old pid for given
            // process name, it means this is reboot or initial start
            ProcessInfo oldProcessInfoWithSameProcName = processesInfo.getProcessInfoMap().get(procName);
            MonitorMetric rebootMetric;
            // No earlier record, or one without a pid, starts the count at 0.0. A different pid
            // adds one to the old count, for example old pid "100" with count 2.0 and new pid
            // "150" give 3.0; the same pid reuses the old metric unchanged.
            if (oldProcessInfoWithSameProcName == null || oldProcessInfoWithSameProcName.getPid() == null) {
                // it might be initial start, reboot should be initialized to 0.0
                rebootMetric = MetricFactory.createMetric(procRebootsMetricName, 0.0, "Count");
            } else {
                if (!oldProcessInfoWithSameProcName.getPid().equals(pidMetric.getPid())) {
                    rebootMetric =
                            MetricFactory.createMetric(procRebootsMetricName, oldProcessInfoWithSameProcName
                                    .getRebootCount().getValue() + 1.0, "Count");
                } else {
                    rebootMetric = oldProcessInfoWithSameProcName.getRebootCount();
                }
            }

            // These writes go to objects in the new map only, so the old map stays readable for
            // the remaining pids until it is replaced below.
            processInfo.setPid(pidMetric.getPid());
            processInfo.setCpu(cpuMetric);
            processInfo.setMem(memMetric);
            processInfo.setRunTime(runTimeMetric);
            processInfo.setRebootCount(rebootMetric);

            // only set metric for EMR related process
            if (processMetrics.getEmrPidConfMap().containsKey(pidMetric.getPid())) {
                metrics.add(cpuMetric);
                metrics.add(memMetric);
                metrics.add(runTimeMetric);
                metrics.add(rebootMetric);
                processInfo.setConfig(processMetrics.getEmrPidConfMap().get(pidMetric.getPid()));
                emrProcessInfos.add(processInfo);
            }
        }
        // Names absent from this call are dropped here, so a process that is missing for one call
        // and then returns starts again at a count of 0.
        processesInfo.setProcessInfoMap(processInfoMap);
        processesInfo.setEmrProcs(emrProcessInfos);
    }

    /**
     * Sorts pidMetrics by CPU, highest first, then splits usage into EMR and customer totals. Only
     * the first ten customer pids in that order feed the top-ten sum and lists, while every
     * customer pid adds to the customer total. The ProcessInfo is looked up by name in the map
     * just built, so pids sharing a name add that object's last-written CPU metric.
     */
    private void
            fillCpuAggregationMetrics(ProcessesInfo processesInfo,
                    List<InstanceControllerProtos.MonitorMetric> metrics, ProcessMetrics processMetrics) {
        double totalEmrCpu = 0.0;
        double totalCustomerCpu = 0.0;
        double top10CustomerCpu = 0.0;
        List<ProcessInfo> top10CustomerCpuProcs = new ArrayList<ProcessInfo>();
        List<MonitorMetric> top10CustomerCpuMetrics = new ArrayList<MonitorMetric>();
        int customerMetricCount = 0;

        // calculate total cpu usage and collect top 10 CPU usage process
        Collections.sort(processMetrics.getPidMetrics(), Collections.reverseOrder(new CpuComparator()));
        for (PidMetric pidMetric : processMetrics.getPidMetrics()) {
            if (processMetrics.getEmrPidConfMap().containsKey(pidMetric.getPid())) {
                totalEmrCpu += pidMetric.getCpu();
            } else {
                totalCustomerCpu += pidMetric.getCpu();
                // customerMetricCount counts every customer pid, but only its first ten values
                // pass this check, and those are the ten highest because of the descending sort.
                if (customerMetricCount < 10) {
                    top10CustomerCpu += pidMetric.getCpu();
                    ProcessInfo processInfo =
                            processesInfo.getProcessInfoMap().get(
                                    processMetrics.getPid2ProcessNameMap().get(pidMetric.getPid()));
                    top10CustomerCpuMetrics.add(processInfo.getCpu());
                    top10CustomerCpuProcs.add(processInfo);
                }
                customerMetricCount++;
            }
        }

        // Each total is stored both in the profile and in the returned list.
        MonitorMetric metric = MetricFactory.createMetric("EMR-CPU", totalEmrCpu, "Percent");
        processesInfo.setEmrCPUTotal(metric);
        metrics.add(metric);

        metric =
                MetricFactory.createMetric("Customer-CPU", totalCustomerCpu, "Percent");
        processesInfo.setCustomerCPUTotal(metric);
        metrics.add(metric);

        metric =
                MetricFactory.createMetric("Customer-CPU-Top10", top10CustomerCpu,
                        "Percent", top10CustomerCpuMetrics);
        processesInfo.setCustomerCPUTop10(metric);
        metrics.add(metric);
        processesInfo.setCustomerCPUTop10Procs(top10CustomerCpuProcs);
    }

    /**
     * Mirrors the CPU step with the memory comparator: it sorts the same shared list by memory,
     * highest first, and leaves it in that order when it returns.
     */
    private void fillMemAggregationMetrics(ProcessesInfo processesInfo,
            List<MonitorMetric> metrics, ProcessMetrics processMetrics) {
        double totalEmrMem = 0.0;
        double totalCustomerMem = 0.0;
        double top10CustomerMem = 0.0;
        List<ProcessInfo> top10CustomerMemProcs = new ArrayList<ProcessInfo>();
        List<MonitorMetric> top10CustomerMemMetrics = new ArrayList<MonitorMetric>();
        int customerMetricCount = 0;

        // calculate total memory usage and collect top 10 memory usage process
        Collections.sort(processMetrics.getPidMetrics(), Collections.reverseOrder(new MemComparator()));
        customerMetricCount = 0;
        for (PidMetric pidMetric : processMetrics.getPidMetrics()) {
            if (processMetrics.getEmrPidConfMap().containsKey(pidMetric.getPid())) {
                totalEmrMem += pidMetric.getMem();
            } else {
                totalCustomerMem += pidMetric.getMem();
                if (customerMetricCount < 10) {
                    top10CustomerMem += pidMetric.getMem();
                    ProcessInfo processInfo =
                            processesInfo.getProcessInfoMap().get(
                                    processMetrics.getPid2ProcessNameMap().get(pidMetric.getPid()));
                    top10CustomerMemMetrics.add(processInfo.getMem());
                    top10CustomerMemProcs.add(processInfo);
                }
                customerMetricCount++;
            }
        }
        MonitorMetric metric =
                MetricFactory.createMetric("EMR-Memory", totalEmrMem, "Percent");
        processesInfo.setEmrMemTotal(metric);
        metrics.add(metric);

        metric =
                MetricFactory.createMetric("Customer-Memory", totalCustomerMem,
                        "Percent");
        processesInfo.setCustomerMemTotal(metric);
        metrics.add(metric);

        metric =
                MetricFactory.createMetric("Customer-Memory-Top10", top10CustomerMem,
                        "Percent", top10CustomerMemMetrics);
        processesInfo.setCustomerMemTop10(metric);
        metrics.add(metric);
        processesInfo.setCustomerMEMTop10Procs(top10CustomerMemProcs);
    }

    /**
     * Orders by CPU ascending; the callers wrap it in reverseOrder to get highest first.
     * Collections.sort is stable, so equal values keep their earlier relative order.
     */
    class CpuComparator implements Comparator<PidMetric> {
        @Override
        public int compare(PidMetric o1, PidMetric o2) {
            return o1.getCpu() < o2.getCpu() ? -1 : o1.getCpu() == o2.getCpu() ? 0 : 1;
        }
    }

    /**
     * Orders by memory ascending and is likewise reversed by its caller.
     */
    class MemComparator implements Comparator<PidMetric> {
        @Override
        public int compare(PidMetric o1, PidMetric o2) {
            return o1.getMem() < o2.getMem() ? -1 : o1.getMem() == o2.getMem() ? 0 : 1;
        }
    }

    /**
     * Result of one parse. The getters return the live collections, which parseScriptOutput fills
     * and the aggregation steps sort in place.
     */
    public class ProcessMetrics {
        /**
         * Holds every pid seen in either row type, whereas the command map holds only pids with a
         * running-time row and the config map holds only pids that matched a pattern.
         */
        private Map<String, String> pid2ProcessNameMap = new HashMap<String, String>();
        private Map<String, String> pid2CommandMap = new HashMap<String, String>();;
        private Map<String, EMRProcessConfigItem> emrPidConfMap = new HashMap<String, EMRProcessConfigItem>();
        private List<PidMetric> pidMetrics = new ArrayList<PidMetric>();;

        public Map<String, String> getPid2ProcessNameMap() {
            return pid2ProcessNameMap;
        }


        public Map<String, EMRProcessConfigItem> getEmrPidConfMap() {
            return emrPidConfMap;
        }

        public List<PidMetric> getPidMetrics() {
            return pidMetrics;
        }

        public Map<String, String> getPid2CommandMap () {
            return pid2CommandMap;
        }
    }

    /**
     * One usage row: CPU and memory as the script printed them, with running time in seconds, 0
     * when there was no running-time row and -1 when it could not be parsed.
     */
    public class PidMetric {
        private String pid;
        private double cpu;
        private double mem;
        private long runningTime;

        public PidMetric(String pid, double cpu, double mem, long runningTime) {
            this.pid = pid;
            this.cpu = cpu;
            this.mem = mem;
            this.runningTime = runningTime;
        }

        public String getPid() {
            return pid;
        }

        public void setPid(String pid) {
            this.pid = pid;
        }

        public double getCpu() {
            return cpu;
        }

        public double getMem() {
            return mem;
        }

        public long getRunningTime() {
            return runningTime;
        }
    }

    public class EMRProcessesConfig {
        private List<EMRProcessConfigItem> configs;

        public List<EMRProcessConfigItem> getConfigs() {
            return configs;
        }
    }

    /**
     * pattern is matched as a plain substring of the command, and processName becomes the name
     * given to every pid that matches it.
     */
    public class EMRProcessConfigItem {
        private String processName;
        private String pattern;
        private boolean allowKill;
        private boolean allowCleanDiskFolder;

        public String getProcessName() {
            return processName;
        }

        public String getPattern() {
            return pattern;
        }

        public boolean isAllowKill() {
            return allowKill;
        }

        public boolean isAllowCleanDiskFolder() {
            return allowCleanDiskFolder;
        }
    }

}
