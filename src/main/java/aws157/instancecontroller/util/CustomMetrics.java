/*
 * Derives summary values in place from two maps of raw Hadoop readings. From the counter map it
 * derives an IsIdle flag, and from the metrics map it derives an HDFS utilization percentage and a
 * live-datanode percentage. Several raw keys are removed afterwards whether or not the derivation
 * succeeded, so callers see the derived values instead of those inputs. Each map is handled on its
 * own: a null or empty map is logged and left alone without affecting the other.
 */
package aws157.instancecontroller.util;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CustomMetrics {
	
    static Log log = LogFactory.getLog(CustomMetrics.class);
    
    /**
     * Function to process the counters and metrics with some custom metrics
     */
    public void calculateCustomMetrics(Map<String,Number> counterMap, Map<String,Number> metrics) {
        // Update counterMap with IsIdle Information
        if (counterMap != null && counterMap.size() > 0) {
            // The running count is read from the job counter first; the app counter is only a
            // fallback used when the job key is absent.
            Number numJobsRunning = counterMap.get("Counter.MapReduceFramework.NumJobsRunning");
            if (numJobsRunning == null) {
                // fall back to NumAppsRunning when NumJobsRunning is not reported
                numJobsRunning = counterMap.get("Counter.MapReduceFramework.NumAppsRunning");
            }
            
            if (numJobsRunning != null) {
                // intValue truncates, so a fractional reading such as 0.5 counts as 0 and marks
                // the cluster idle.
                if (numJobsRunning.intValue() > 0) { 
                    counterMap.put("IsIdle", 0); // jobs currently running, so not idle
                }
                else{
                    counterMap.put("IsIdle", 1); // no jobs running, so cluster is idle
                }
            } else {
                log.warn("Could not compute IsIdle: Counter.MapReduceFramework.NumJobsRunning or Counter.MapReduceFramework.NumAppsRunning is null");
            }
            
            // Removed on every pass through a non-empty counter map, even when IsIdle could not be
            // computed.
            counterMap.remove("mapred.jobtracker.TotalTaskTrackers");
        } else {
            log.warn("counterMap is empty");
        }
        
        // Update metrics with HDFS Utilization and %LiveDatanodes Information
        if (metrics != null && metrics.size() > 0) {
            Number hdfsUsageGB = metrics.get("dfs.FSNamesystem.CapacityUsedGB");
            Number hdfsSizeGB = metrics.get("dfs.FSNamesystem.CapacityTotalGB");
            if (hdfsUsageGB != null && hdfsSizeGB != null) {
                // Checking for zero keeps the division from running on a zero size; in that case
                // no utilization entry is written.
                if (hdfsSizeGB.doubleValue() != 0) {
                    // Worked example: 30 GB used of 120 GB total gives 30*100/120 = 25.0.
                    metrics.put("Counter.FileSystem.HDFSUtilization", (hdfsUsageGB.doubleValue() * 100) / hdfsSizeGB.doubleValue());
                } else {
                    log.warn("Could not compute Counter.FileSystem.HDFSUtilization: HDFS size is 0. Defaulting to value 0");
                }
            } else {
                log.warn("Could not compute Counter.FileSystem.HDFSUtilization: null size received");
            }
            
            // Both capacity inputs are dropped even if utilization was not computed, so they never
            // reach the caller's output.
            metrics.remove("dfs.FSNamesystem.CapacityTotalGB");
            metrics.remove("dfs.FSNamesystem.CapacityUsedGB");
            
            Number liveDataNodes = metrics.get("dfs.FSNamesystem.numLiveDataNodes");
            Number deadDataNodes = metrics.get("dfs.FSNamesystem.numDeadDataNodes");
            if (liveDataNodes != null && deadDataNodes != null) {
                // Percentage of datanodes that are live; for example, 9 live and 1 dead gives
                // 9*100/10 = 90.0.
                metrics.put("dfs.FSNamesystem.LiveDataNodes", (liveDataNodes.doubleValue() * 100)/(liveDataNodes.doubleValue() + deadDataNodes.doubleValue()));
            } else {
                log.warn("Could not compute dfs.FSNamesystem.LiveDataNodes as dfs.FSNamesystem.numLiveDataNodes or  dfs.FSNamesystem.numDeadDataNodes is null");
            }
            metrics.remove("dfs.FSNamesystem.numLiveDataNodes");
            metrics.remove("dfs.FSNamesystem.numDeadDataNodes");
        }else {
            log.warn(" FilteredMetrics is empty");
        }
    }

}
