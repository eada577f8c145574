package aws157.instancecontroller.monitor.executor;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.DiskSpaceManager;
import aws157.instancecontroller.monitor.MetricsConstants;
import aws157.instancecontroller.monitor.MetricsContext;
import aws157.instancecontroller.monitor.model.MetricChecker;
import aws157.instancecontroller.monitor.model.MinMaxMetricChecker;
import aws157.instancecontroller.monitor.model.ReactionPolicy;
import aws157.instancecontroller.monitor.model.profile.DiskInfo;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds file systems that match the metrics from the reaction, then cleans them until the
 * target free space is reached on each file system.
 */
public class ClearDiskReactionHandler extends ReactionHandler {

    private static final Logger logger = LoggerFactory.getLogger(ClearDiskReactionHandler.class);

    public ClearDiskReactionHandler(MetricsContext metricsContext) {
        super(metricsContext);
    }

    /**
     * Only disk-used metrics of mounts in the instance profile are acted on. A reaction with none
     * of them cleans nothing and returns true.
     */
    @Override
    public boolean handle(InstanceControllerProtos.MonitorReaction reaction) {
        // Get a mapping from disk metric name to mount name from the instance metric profile
        Map<String, DiskInfo.MountInfo> mountInfoMap = metricsContext.getInstanceMetricProfile()
                .getDiskInfo().getMountsMap();
        Map<String, String> mountMetricToMount = Maps.newHashMap();
        Set<String> mountMetrics = Sets.newHashSet();
        for (String mount : mountInfoMap.keySet()) {
            String mountMetric = MetricsConstants.getDiskUsedMetricNameFromMountName(mount);
            mountMetricToMount.put(mountMetric, mount);
            mountMetrics.add(mountMetric);
        }

        // Find the mounts that needs clean.
        Set<String> mountsToClean = Sets.newHashSet();
        for (InstanceControllerProtos.MonitorMetric metric : reaction.getMetricsList()) {
            if (mountMetrics.contains(metric.getName())) {
                // The set collapses repeated metrics, so each mount is cleaned at most once per
                // reaction.
                mountsToClean.add(mountInfoMap.get(mountMetricToMount.get(metric.getName()))
                        .getMountName());
            }
        }

        // Handle each mount; once a clean fails, the remaining mounts are skipped
        boolean success = true;
        // HashSet order is unspecified, so which mounts get skipped after a failure depends on
        // hash order, not on the reaction's metric order.
        for (String mount : mountsToClean) {
            Long threshold = getFreeSpaceThreshold(reaction.getPolicyName(), mount);
            logger.info("Doing deep clean on {} targeting  {} free space", mount, threshold);
            success = success && DiskSpaceManager.scanAndCleanDisk(mount, threshold,
                    metricsContext.getInstanceMetricProfile());
        }
        return success;
    }

    /**
     * Returns the free space size in bytes that the given mount should have after disk cleanup
     * is triggered due to usage threshold breach.
     *
     * The calculation is based on the MinMaxMetricChecker that currently exists for the disk used
     * metric of the mount in the policyName ReactionPolicy. Its max used percentage (truncated to
     * a whole number) gives the free target: (100 - max) / 100 * total size of the partition.
     *
     * eg. If the max threshold configured is 90%
     * then the max used size should be 90% of total size,
     * so the free size needed is 0.1*total size.
     * If a minMax checker does not exist for the mount in policyName, then the free space
     * required is the current free space plus 1% of the total size, capped at the total size.
     */
    public Long getFreeSpaceThreshold(String reactionPolicyName, String mountName) {
        Long threshold = null;
        File file = new File(mountName);
        // File.getTotalSpace returns 0 when the path names no partition, which makes every
        // computed target 0.
        long totalSpace = file.getTotalSpace();
        long freeSpace = file.getFreeSpace();

        ReactionPolicy policy = metricsContext.getHealthMonitor().getReactionPolicyMap()
                .get(reactionPolicyName);
        if (policy != null) {
            String mountMetricName = MetricsConstants.getDiskUsedMetricNameFromMountName(mountName);

            for (MetricChecker checker : policy.getMetricCheckers()) {
                if (checker.getMetricName().equals(mountMetricName)
                        && (checker instanceof MinMaxMetricChecker)) {
                    MinMaxMetricChecker minMaxMetricChecker = (MinMaxMetricChecker) checker;
                    // longValue truncates the max before use. A max of 90.7 becomes 90, giving a
                    // 10% free target.
                    double usedPercent = minMaxMetricChecker.getMax().longValue();
                    // For example, a 500 GB partition with max 90 gives (100 - 90) / 100 * 500 GB
                    // = 50 GB to free up to.
                    threshold = new Double(((100.0 - usedPercent) / 100) * totalSpace).longValue();
                    // Only the first matching MinMaxMetricChecker for this mount counts; any later
                    // ones are ignored.
                    break;
                }
            }
        }

        // If the free space threshold is not configured in the reaction config, then it should
        // not exceed (total partition size) and it needs to be greater than the current free space
        if (threshold == null) {
            // If a target was not found, use default 1% below current usage
            logger.info("Defaulting free space threshold to 1% below current usage");
            // totalSpace / 100 uses integer division. With total 1000 and free 200 the target is
            // 210; with free 995 it is capped at 1000.
            threshold = Math.min(totalSpace, freeSpace + totalSpace / 100);
        }
        return threshold;
    }
}
