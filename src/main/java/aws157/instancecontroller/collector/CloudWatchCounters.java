/*
 * Catalog of metric names under which collectors report values. It holds fixed names for
 * cluster-wide MapReduce application, memory and container counters, file-system byte counters and
 * resource-manager node counts. Static builders embed a job ID to form per-job names. The class
 * only supplies names; no values are computed or stored here.
 */
package aws157.instancecontroller.collector;

public class CloudWatchCounters {
    /**
     * Application counts by state: submitted, completed, pending, running, failed and killed.
     */
    public static final String COUNTER_MR_APPS_SUBMITTED =
            "Counter.MapReduceFramework.NumAppsSubmitted";
    public static final String COUNTER_MR_APPS_COMPLETED =
            "Counter.MapReduceFramework.NumAppsCompleted";
    public static final String COUNTER_MR_APPS_PENDING = "Counter.MapReduceFramework.NumAppsPending";
    public static final String COUNTER_MR_APPS_RUNNING = "Counter.MapReduceFramework.NumAppsRunning";
    public static final String COUNTER_MR_APPS_FAILED = "Counter.MapReduceFramework.NumAppsFailed";
    public static final String COUNTER_MR_APPS_KILLED = "Counter.MapReduceFramework.NumAppsKilled";

    /**
     * Memory counters; the names carry the MB unit in their suffix.
     */
    public static final String COUNTER_MR_MEM_TOTAL = "Counter.MapReduceFramework.MemoryTotalMB";
    public static final String COUNTER_MR_MEM_RESERVED =
            "Counter.MapReduceFramework.MemoryReservedMB";
    public static final String COUNTER_MR_MEM_AVAILABLE =
            "Counter.MapReduceFramework.MemoryAvailableMB";
    public static final String COUNTER_MR_MEM_ALLOCATED =
            "Counter.MapReduceFramework.MemoryAllocatedMB";
    public static final String COUNTER_MR_CONTAINERS_ALLOCATED =
            "Counter.MapReduceFramework.NumContainersAllocated";
    public static final String COUNTER_MR_CONTAINERS_RESERVED =
            "Counter.MapReduceFramework.NumContainersReserved";
    public static final String COUNTER_MR_CONTAINERS_PENDING =
            "Counter.MapReduceFramework.NumContainersPending";

    /**
     * Names for derived values (a ratio and a percentage); whatever computes them lies outside
     * this class.
     */
    public static final String COUNTER_MR_CONTAINERS_PENDING_RATIO =
            "Counter.MapReduceFramework.ContainersPendingRatio";
    public static final String COUNTER_MR_MEM_AVAILABLE_PERCENTAGE =
            "Counter.MapReduceFramework.MemoryAvailablePercentage";

    /**
     * The job ID is inserted verbatim between the prefix and the counter name:
     * jobTotalMapTasks("job_1") yields "Counter.MapReduceFramework.job_1.TotalMapTasks", and a
     * null ID becomes the text "null" through String.format.
     */
    public static String jobTotalMapTasks(String jobId) {
        return String.format("Counter.MapReduceFramework.%s.TotalMapTasks", jobId);
    }

    public static String jobCompletedMapTasks(String jobId) {
        return String.format("Counter.MapReduceFramework.%s.CompletedMapTasks", jobId);
    }

    public static String jobTotalReduceTasks(String jobId) {
        return String.format("Counter.MapReduceFramework.%s.TotalReduceTasks", jobId);
    }

    public static String jobCompletedReduceTasks(String jobId) {
        return String.format("Counter.MapReduceFramework.%s.CompletedReduceTasks", jobId);
    }

    /**
     * Cluster-wide byte counters for HDFS and S3; the per-job builders below insert the job ID
     * between "FileSystem" and the counter name.
     */
    public static final String COUNTER_FS_HDFS_READ = "Counter.FileSystem.HDFS_BYTES_READ";
    public static final String COUNTER_FS_HDFS_WRITTEN =
            "Counter.FileSystem.HDFS_BYTES_WRITTEN";
    public static final String COUNTER_FS_S3_READ = "Counter.FileSystem.S3_BYTES_READ";
    public static final String COUNTER_FS_S3_WRITTEN = "Counter.FileSystem.S3_BYTES_WRITTEN";

    /**
     * For example, jobHDFSRead("job_7") yields "Counter.FileSystem.job_7.HDFS_BYTES_READ".
     */
    public static String jobHDFSRead(String jobId) {
        return String.format("Counter.FileSystem.%s.HDFS_BYTES_READ", jobId);
    }

    public static String jobHDFSWritten(String jobId) {
        return String.format("Counter.FileSystem.%s.HDFS_BYTES_WRITTEN", jobId);
    }

    public static String jobS3Read(String jobId) {
        return String.format("Counter.FileSystem.%s.S3_BYTES_READ", jobId);
    }

    public static String jobS3Written(String jobId) {
        return String.format("Counter.FileSystem.%s.S3_BYTES_WRITTEN", jobId);
    }

    /**
     * Node counts use a separate lowercase "mapred.resourcemanager" prefix with no "Counter."
     * part.
     */
    public static final String MAPRED_RM_TOTAL_NODES = "mapred.resourcemanager.TotalNodes";
    public static final String MAPRED_RM_ACTIVE_NODES = "mapred.resourcemanager.NoOfActiveNodes";
    public static final String MAPRED_RM_LOST_NODES = "mapred.resourcemanager.NoOfLostNodes";
    public static final String MAPRED_RM_UNHEALTHY_NODES =
            "mapred.resourcemanager.NoOfUnhealthyNodes";
    public static final String MAPRED_RM_DECOMMISSIONED_NODES =
            "mapred.resourcemanager.NoOfDecommissionedNodes";
    public static final String MAPRED_RM_REBOOTED_NODES =
            "mapred.resourcemanager.NoOfRebootedNodes";
}
