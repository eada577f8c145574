/*
 * Defines the metric names shared across the monitor as hyphen-joined parts, such as
 * "Instance-CPU-IOWait", plus helpers that build per-process and per-mount names by the same rule.
 * Process names go first and the metric kind last, while disk names put the fixed
 * "Instance-Disk-Used" first and the mount name last.
 */
package aws157.instancecontroller.monitor;

public final class MetricsConstants {

    private static final String INSTANCE_AFFIX = "Instance";
    private static final String EMR_AFFIX = "EMR";
    private static final String CUSTOMER_AFFIX = "Customer";
    private static final String LOGPUSHER_AFFIX = "LogPusher";
    public static final String DB_AFFIX = "DB";

    // Proc names
    public static final String INSTANCE_CONTROLLER_PROC_NAME = "InstanceController";
    /**
     * Used as the first part of the history server exception metric names below.
     */
    public static final String JHS_PROC_NAME = "MRHistoryServer";

    // metric affix
    private static final String CPU_AFFIX = "CPU";
    private static final String MEMORY_AFFIX = "Memory";
    private static final String DISK_AFFIX = "Disk";
    private static final String ERR_AFFIX = "ERR";
    private static final String PROC_REBOOT_AFFIX = "Reboots";
    private static final String PROC_RUNTIME_AFFIX = "RunTime";
    private static final String TOP10_AFFIX = "Top10";
    private static final String COUNT_AFFIX = "Count";
    private static final String DURATION_AFFIX = "Duration";


    // Metric names: instance metrics
    public static final String TOTAL_CPU_IOWAIT = INSTANCE_AFFIX + "-" + CPU_AFFIX + "-" + "IOWait";
    public static final String TOTAL_CPU_UTIL = INSTANCE_AFFIX + "-" + CPU_AFFIX + "-" + "CPUUtilization";
    public static final String TOTAL_MEM_FREE = INSTANCE_AFFIX + "-" + MEMORY_AFFIX + "-" + "MemFree";
    /**
     * Holds the full prefix "Instance-Disk-Used", which getDiskUsedMetricNameFromMountName puts in
     * front of a mount name.
     */
    public static final String Disk_AFFIX = INSTANCE_AFFIX + "-" + DISK_AFFIX + "-" + "Used";

    // Metric names: EMR metrics
    public static final String EMR_CPU_TOTAL = EMR_AFFIX + "-" + CPU_AFFIX;
    public static final String EMR_MEM_TOTAL = EMR_AFFIX + "-" + MEMORY_AFFIX;

    // Metric names: customer metrics
    public static final String CUSTOMER_CPU_TOTAL = CUSTOMER_AFFIX + "-" + CPU_AFFIX;
    public static final String CUSTOMER_MEM_TOTAL = CUSTOMER_AFFIX + "-" + MEMORY_AFFIX;
    /**
     * Evaluates to "Customer-CPU-Top10", and the memory variant to "Customer-Memory-Top10".
     */
    public static final String CUSTOMER_CPU_TOP10 = CUSTOMER_AFFIX + "-" + CPU_AFFIX + "-" + TOP10_AFFIX;
    public static final String CUSTOMER_MEM_TOP10 = CUSTOMER_AFFIX + "-" + MEMORY_AFFIX + "-" + TOP10_AFFIX;

    // LogPusher Metrics
    public static final String LP_LASTCYCLE_UPLOADED_FILES = LOGPUSHER_AFFIX + "-" + "LastCycle"+ "-" +  "UploadedFiles";
    public static final String LP_LASTCYCLE_FAILED_FILES = LOGPUSHER_AFFIX + "-" + "LastCycle" + "-" + "FailedFiles";
    public static final String LP_LASTCYCLE_IGNORED_FILES = LOGPUSHER_AFFIX + "-" + "LastCycle"+ "-" + "IgnoredFiles";
    public static final String LP_LASTCYCLE_DATA_SIZE = LOGPUSHER_AFFIX + "-" + "LastCycle"+ "-" + "DataSize";
    public static final String LP_LASTCYCLE_PUSH_DURATION = LOGPUSHER_AFFIX + "-" + "LastCycle" +  "-" + "PushDuration";
    public static final String LP_TOTAL_LOGFILE = LOGPUSHER_AFFIX + "-" + "Total" + "-" + "Logfile";
    public static final String LP_TOTAL_S3POLICY = LOGPUSHER_AFFIX + "-" + "Total" + "-" + "S3Policy";
    /**
     * The last part is joined with an underscore, giving "LogPusher-Total_ResendRate".
     */
    public static final String LP_TOTAL_RESEND_RATE = LOGPUSHER_AFFIX + "-" + "Total" + "_" + "ResendRate";

    // InstanceController Metrics
    public static final String IC_HEARTBEAT_LATENCY = "IC-TimeSinceHeartbeat";

    // exception metrics
    private static final String EXCEPTION_COUNT_AFFIX = ERR_AFFIX + "-" + COUNT_AFFIX;
    private static final String EXCEPTION_DURATION_AFFIX = ERR_AFFIX + "-" + DURATION_AFFIX;

    // Metric names: JHS metrics
    public static final String JHS_EXCEPTION_COUNT = JHS_PROC_NAME + "-" + EXCEPTION_COUNT_AFFIX;
    public static final String JHS_EXCEPTION_DURATION = JHS_PROC_NAME + "-" + EXCEPTION_DURATION_AFFIX;

    // Metric names: GetStatus metrics
    public static final String GET_STATUS_AFFIX = "GetStatusActivity";
    /**
     * No hyphen follows the DB part, so the value is "DBERR-Count" and the next one is
     * "DBERR-Duration".
     */
    public static final String GET_STATUS_DB_EXCEPTION_COUNT = DB_AFFIX + EXCEPTION_COUNT_AFFIX;
    public static final String GET_STATUS_DB_EXCEPTION_DURATION = DB_AFFIX + EXCEPTION_DURATION_AFFIX;


    /**
     * Metric Naming Conventions
     */
    public static String getCpuMetricNameFromProcessName(String procName) {
        return getMetricNameWithPostfix(procName, CPU_AFFIX);
    }

    public static String getMemMetricNameFromProcessName(String procName) {
        return getMetricNameWithPostfix(procName, MEMORY_AFFIX);
    }

    public static String getRuntimeMetricNameFromProcessName(String procName) {
        return getMetricNameWithPostfix(procName, PROC_RUNTIME_AFFIX);
    }

    public static String getRebootMetricNameFromProcessName(String procName) {
        return getMetricNameWithPostfix(procName, PROC_REBOOT_AFFIX);
    }

    /**
     * For example, mount "/mnt" becomes "Instance-Disk-Used-/mnt"; the mount name is used
     * unchanged.
     */
    public static String getDiskUsedMetricNameFromMountName(String mountName) {
        return getMetricNameWithPrefix(mountName, Disk_AFFIX);
    }

    /**
     * String concatenation turns a null id into the text "null", for example "null-CPU".
     */
    protected static String getMetricNameWithPostfix(String id, String postfix) {
        return id + "-" + postfix;
    }

    /**
     * The reverse order of getMetricNameWithPostfix: prefix first, then the id.
     */
    protected static String getMetricNameWithPrefix(String id, String prefix) {
        return prefix + "-" + id;
    }

}
