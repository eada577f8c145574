/*
 * Decides which instances of each non-master instance group to decommission gracefully (shrink) or
 * return to service (unshrink), then applies the decision by rewriting the YARN and HDFS
 * exclude-host files and refreshing each service. evaluateShrinkUnshrink stores the joint status
 * map in a field that the filtering, counting and cluster-engine helpers read, so it must run
 * before them. Candidates are ranked by two priority-queue comparators, and HDFS shrinking is
 * capped by replication, remaining capacity and a concurrent-decommission limit. executeShrinkPlan
 * writes YARN first, then HDFS; the HDFS step can wait for a metrics config flag. Exclude files
 * are re-read before each write, so existing entries and timeouts are merged.
 */
package aws157.instancecontroller.common;

import amazon.emr.MetricProtos;
import amazon.emr.metrics.MetricsReader;
import amazon.emr.metrics.MetricsUtil;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.NodeState;
import aws157.instancecontroller.util.ApplicationUtil;
import aws157.instancecontroller.util.EmrStopWatch;
import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.ProcessRunner;
import aws157.instancecontroller.util.StringUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-run state between calls: the status map from the last evaluation, the exclude files
 * from the last write, and a stopwatch for the cluster-engine wait. The exclude-file writers are
 * synchronized, but evaluateShrinkUnshrink and the fields it sets are not.
 */
public class GracefulShrink {
    private static Logger logger = LoggerFactory.getLogger(GracefulShrink.class);
    /**
     * Replaced on each evaluateShrinkUnshrink call. The filter, count, capacity and restore
     * helpers all read it, so calling them before any evaluation dereferences null.
     */
    InstanceJointStatusMap instances;
    /**
     * Passed to HadoopConfigurator when dfs.replication is read from the Hadoop configuration.
     */
    ExtraInstanceData eid;
    // Specify the maximum allowed HDFS datanode to be in Decommissioning state in the cluster 
    // before commissioning decomission request for new HDFS datanode(s).
    // 0 disable concurrent decommissioning, no limit.
    public static int maxConcurrentHdfsDecommissioningNodes = 0;

    public static boolean disableClusterEngineWait = false;
    /**
     * Reset when this class disables the cluster engine. Its elapsed seconds are one of the two
     * clocks checked against the 90-second wait in waitClusterEngineDisablePreShrink.
     */
    EmrStopWatch waitEmrMetrics = new EmrStopWatch();
    
    /**
     * Set only after ensureAccessToConfDir returns without throwing. A failed attempt leaves it
     * false, so the next exclude-file write tries again.
     */
    boolean bigtopHadoopConfDirAccessGranted = false;

    /**
     * Null until the first writeYarnExcludeFile call. After that it holds the hosts read and
     * merged by the most recent write. evaluateShrinkUnshrink uses it to unshrink hosts that are
     * still YARN-excluded, and to let new hosts through the new-instance filter.
     */
    ExcludeHostsFile yarnExcludeHosts;
    ExcludeHostsFile hdfsExcludeHosts;
    /**
     * When true, the first HDFS shrink disables the cluster engine in the metrics config and waits
     * before writing the HDFS exclude file. A later evaluation with nothing left to shrink or
     * decommissioning in HDFS turns the engine back on.
     */
    private boolean disableClusterEngineBeforeHDFSShrink = true;
    
    /**
     * The status map is not taken here; it is supplied to each evaluateShrinkUnshrink call.
     */
    public GracefulShrink(ExtraInstanceData eid) {
        this.eid = eid;
    }

    /**
     * Read by both waitClusterEngineDisablePreShrink and restoreClusterEnginePostShrink, so
     * turning it off stops both the disable and the restore.
     */
    public void setDisableClusterEngineBeforeHDFSShrink(boolean value) {
        disableClusterEngineBeforeHDFSShrink = value;
    }
    
    /**
     * Returns the current flag; the argument has no effect on the result.
     */
    public boolean getDisableClusterEngineBeforeHDFSShrink(boolean value) {
        return disableClusterEngineBeforeHDFSShrink;
    }
    
    /**
     * Result of one evaluation. YARN shrink hosts map to a per-host decommission timeout in
     * seconds, or null for no timeout. HDFS shrink hosts carry no timeout because the HDFS exclude
     * file is written without them. All sets are keyed by host name, not instance id.
     */
    public static class ShrinkPlan {
            public final Map<String,Integer> yarnHostsToShrink = new HashMap<String,Integer>();
            public final Set<String> yarnHostsToUnShrink = new HashSet<String>();
            public final Set<String> hdfsHostsToShrink = new HashSet<String>();
            public final Set<String> hdfsHostsToUnShrink = new HashSet<String>(); 
            /**
             * executeShrinkPlan returns at once when this is true, so no exclude file is touched
             * and no refresh command runs.
             */
            public boolean isEmpty() {
                return yarnHostsToShrink.size()==0 && yarnHostsToUnShrink.size()==0
                    && hdfsHostsToShrink.size()==0 && hdfsHostsToUnShrink.size()==0;
            }
    }
        
    /**
     * Same as the three-argument form with hourly-boundary termination off, so targeted keep and
     * drop lists are honoured.
     */
    public ShrinkPlan evaluateShrinkUnshrink(
        InstanceJointStatusMap instances,
        List<InstanceControllerProtos.InstanceGroupConfiguration> igroups)
            throws InterruptedException, IOException {
            return evaluateShrinkUnshrink(instances, igroups, false);

    }

    /**
     * A null list counts as empty, so a group without hourly-boundary data is handled like one
     * whose list has no entries.
     */
    private boolean hasInstancesNearHourlyBoundary(List<InstanceControllerProtos.InstanceTerminationNotice> hourlyBoundaryInstancesList) {
        return !(hourlyBoundaryInstancesList == null || hourlyBoundaryInstancesList.isEmpty());
    }

    /**
     * Builds a ShrinkPlan in three stages. First it chooses instance ids per group. Then it
     * filters out disappearing or new instances and adds partially decommissioned active instances
     * to the unshrink set. Finally it maps ids to host names, keeping only hosts whose current
     * YARN or HDFS state the action would change. The last step may re-enable the cluster engine.
     * When hourly-boundary termination is on, explicit keep and drop lists are ignored, and
     * shrinking is limited to instances with termination notices or hourly-boundary entries.
     */
    public ShrinkPlan evaluateShrinkUnshrink(
          InstanceJointStatusMap instances,
          List<InstanceControllerProtos.InstanceGroupConfiguration> igroups,
          boolean isHourlyBoundaryTerminationEnabled)
          throws InterruptedException, IOException {
        // Must come first: every helper called below reads this field rather than a parameter.
        this.instances = instances;
        ShrinkPlan plan = new ShrinkPlan();

        // Counts active nodes across all core groups, not just one. The replication guard below
        // uses it to track how many core nodes would remain after each group's shrink.
        int numActiveCoreNodes = getNumOfActiveNodesWithRole(igroups, "core");
        int numRemainingActiveCoreNodes = numActiveCoreNodes;
        // Computed lazily, and at most once per call, because reading dfs.replication may load the
        // Hadoop configuration.
        Integer minHDFSReplicas = null;
        // Created on the first group that shrinks and then shared by every later group. Its
        // capacity budget and its set of decommissioning nodes therefore accumulate across groups
        // within this one evaluation.
        HDFSShrinkValidator hdfsShrinkingValidator = null;
        // A negative or zero total requested core count makes this false. In that case all core
        // groups are skipped, for both shrink and unshrink.
        boolean safeToShrinkCoreGroups = checkIfCoreGroupsAreSafeToShrink(igroups);

        Map<String,Integer> instancesToShrink = new HashMap<String,Integer>();
        Set<String> instancesToUnShrink = new HashSet<String>();

        for(InstanceControllerProtos.InstanceGroupConfiguration c : igroups) {
            boolean coreInstanceGroup = c.getInstanceGroupRole().equals("core");
            if(c.getInstanceGroupRole().equals("master"))
                continue;
            // Skipping here also skips unshrink for core groups when the core request is invalid.
            if( coreInstanceGroup && !safeToShrinkCoreGroups)
                continue;

            Map<String,Integer> instancesToDrop = new HashMap<String,Integer>();
            Set<String> instancesToKeep = new HashSet<String>();

            // Used only when hourly-boundary termination is on.
            List<InstanceControllerProtos.InstanceTerminationNotice> hourlyBoundaryInstancesList = c.getHourlyBoundaryInstancesList();
            // Termination-notice instances go into the drop map first, each with a 20-second
            // timeout. collectTargetedInstances then ignores keep and drop ids already present, so
            // a termination notice outranks an explicit keep.
            collectInstancesWithTermNoticeToDrop(c, instancesToDrop);

            if (!isHourlyBoundaryTerminationEnabled) {
              collectTargetedInstances(c, instancesToDrop, instancesToKeep);
            }

            // Logs only when there is something targeted. Entries with a null timeout print as a
            // bare id.
            if (instancesToDrop.size() > 0 || instancesToKeep.size() > 0) {
                logger.info("resolved instancesToDrop:{} instancesToKeep:{}",
                            prettyPrint(instancesToDrop), Joiner.on(",").join(instancesToKeep));
            }

            String igid = c.getInstanceGroupId();
            // Active means HDFS-active or YARN-active. An instance up in only one service still
            // counts toward the group size.
            int numActiveNodes = getNumActiveNodes(igid);

            // A negative requested count is treated as "no change" for non-core groups. Core
            // groups with a negative count never reach this point, because
            // checkIfCoreGroupsAreSafeToShrink already returned false.
            int numTargetNodes = (int)c.getInstanceCount();
            if (numTargetNodes < 0) {
                logger.info("disallow shrinking instance group below 0 instance, assume {}",
                            numActiveNodes);
                numTargetNodes = numActiveNodes;
            }

            // A group at its target size with no targeted instances is left completely alone,
            // including unshrink of any inactive instances.
            if(numActiveNodes == numTargetNodes
               && instancesToDrop.size() == 0
               && instancesToKeep.size() == 0) {
                logger.info("{} active instance count {} matches configuration",
                            c.getInstanceGroupName(), numActiveNodes);
                continue;
            }

            // The replication guard applies only when a core group shrinks to five or fewer nodes.
            // Larger targets are trusted as requested. Example: 4 active core nodes in one group,
            // target 1, dfs.replication 2. Then 4 - 3 = 1 < 2, so the target becomes min(2, 4) = 2
            // and the remaining core count drops to 2.
            if (coreInstanceGroup
                && numTargetNodes < numActiveNodes
                && numTargetNodes <= 5) {
                if (minHDFSReplicas == null) {
                    minHDFSReplicas = getDfsReplication(numActiveCoreNodes);
                }
                // Checks the core nodes remaining across all groups processed so far, not only
                // this group. A shrink in an earlier core group can lower the limit for a later
                // one.
                if (numRemainingActiveCoreNodes - (numActiveNodes - numTargetNodes) < minHDFSReplicas) {
                    // The min keeps the target at or below the active count, so the guard never
                    // turns a shrink into an unshrink.
                    numTargetNodes = Math.min(minHDFSReplicas, numActiveNodes);
                    logger.info("disallow shrinking core instance group below 'dfs.replication' value {}, use {}",
                                minHDFSReplicas, numTargetNodes);
                }
                // Can be negative when the target is above the active count. The remaining core
                // count then rises and later groups get more room.
                numRemainingActiveCoreNodes -= numActiveNodes - numTargetNodes;
            }
            
            logger.info("{} numTargetNodes:{} numActiveNodes:{} instancesToDrop:{} instancesToKeep:{}",
                        c.getInstanceGroupName(), numTargetNodes, numActiveNodes,
                        instancesToDrop.size(), instancesToKeep.size());

            // SHRINK
            if (numActiveNodes > numTargetNodes || instancesToDrop.size() > 0) {
                // Negative or zero when shrinking happens only because of drop entries. The
                // selectors raise it to the number of active drop targets.
                int numNodesToShrink = numActiveNodes - numTargetNodes;
                if (hdfsShrinkingValidator == null) {
                    hdfsShrinkingValidator = new HDFSShrinkValidator();
                }
                // In hourly mode, a group is shrunk only when it has hourly-boundary entries or
                // termination-notice drops. Otherwise its size gap is left for a later run.
                if (isHourlyBoundaryTerminationEnabled) {
                    if (hasInstancesNearHourlyBoundary(hourlyBoundaryInstancesList) || !instancesToDrop.isEmpty()) {
                        logger.info("Hourly boundary termination is enabled. Selecting instances to shrink at hourly boundary.");
                        instancesToShrink.putAll(
                            selectHourlyBoundaryInstancesToShrink(
                                c,
                                numNodesToShrink,
                                instancesToDrop,
                                hourlyBoundaryInstancesList,
                                hdfsShrinkingValidator));
                    } else {
                        logger.info(
                            "Skipping shrinking of instance group {}, as there are no instances near hourly boundary, and no explicit instances to drop.",
                            c.getInstanceGroupId());
                    }
                } else {
                  // Results from several groups merge into one map keyed by instance id. Ids
                  // belong to a single group, so keys do not collide.
                  instancesToShrink.putAll(
                      selectInstancesToShrink(
                          c, numNodesToShrink, instancesToDrop, instancesToKeep, hdfsShrinkingValidator));
                }
            }

            // UNSHRINK
            if (numActiveNodes < numTargetNodes || instancesToKeep.size() > 0) {
                // Negative when unshrink is triggered only by keep targets.
                // selectInactiveInstancesToUnShrink raises it to the number of inactive keep
                // targets.
                int numNodesToUnShrink = numTargetNodes - numActiveNodes;
                instancesToUnShrink.addAll
                    (selectInactiveInstancesToUnShrink
                     (c, numNodesToUnShrink, instancesToDrop, instancesToKeep));
            }
        }

        // Runs after selection, so an instance removed here is not replaced by another candidate
        // in this run. The group ends up shrinking by fewer nodes.
        filterOutDisappearingOrNewInstances(instancesToShrink);

        // Any active instance already decommissioning or decommissioned in either service is
        // brought back unless it was chosen for shrink in this run. This undoes earlier
        // decommissions that are no longer wanted.
        Set<String> partialActiveInstances = selectPartialActiveInstances();
        for (String instanceId: partialActiveInstances) {
            if (!instancesToShrink.containsKey(instanceId)) {
                instancesToUnShrink.add(instanceId);
            }
        }
        // Unshrink drops disappearing instances here. New instances get the looser filter on the
        // next line instead of the plain new-instance check used for shrink.
        filterOutDisappearingInstances(instancesToUnShrink);
        filterOutNewInstancesForUnShrink(instancesToUnShrink);

        // The maps hold ids taken from the status map, so the lookup finds an entry. Hosts already
        // leaving YARN are not re-sent, and HDFS shrink is requested only for LIVE datanodes.
        for(String instanceId : instancesToShrink.keySet()) {
            InstanceJointStatusMap.InstanceJointStatus ijs = instances.get(instanceId);
            // Keeps the timeout chosen during selection for the host's YARN exclude entry.
            if( ijs.yarnNode != null
                && ijs.yarnNode.state != NodeState.DECOMMISSIONING
                && ijs.yarnNode.state != NodeState.DECOMMISSIONED) {
                plan.yarnHostsToShrink.put(ijs.hostName, instancesToShrink.get(instanceId));
            }
            if( ijs.dataNode != null
                && ijs.dataNode.state == HadoopConnector.DataNodeState.LIVE) {
                plan.hdfsHostsToShrink.add(ijs.hostName);
            }
        }

        // A host is returned to YARN when it has no YARN node, is decommissioning, decommissioned
        // or LOST, or is still in the last-read YARN exclude file. It is returned to HDFS when it
        // has no datanode, or the datanode is decommissioning or decommissioned.
        for(String instanceId : instancesToUnShrink) {
            InstanceJointStatusMap.InstanceJointStatus ijs = instances.get(instanceId);
            if( ijs.yarnNode == null
                || ijs.yarnNode.state == NodeState.DECOMMISSIONING
                || ijs.yarnNode.state == NodeState.DECOMMISSIONED
                || ijs.yarnNode.state == NodeState.LOST
                || (yarnExcludeHosts != null && yarnExcludeHosts.contains(ijs.hostName)) ) {
                plan.yarnHostsToUnShrink.add(ijs.hostName);
            }
            // A LIVE datanode is left out of the HDFS unshrink set. Removing it from the exclude
            // file would change nothing.
            if( ijs.dataNode == null
                || ijs.dataNode.state == HadoopConnector.DataNodeState.DECOMMISSIONED
                || ijs.dataNode.state == HadoopConnector.DataNodeState.DECOMMISSIONING) {
                
                plan.hdfsHostsToUnShrink.add(ijs.hostName);
            }
            if(ijs.dataNode == null && ijs.yarnNode == null) {
                plan.yarnHostsToUnShrink.add(ijs.hostName);
                plan.hdfsHostsToUnShrink.add(ijs.hostName);
            }
        }

        // Runs on every evaluation, even for an empty plan. This lets an earlier cluster-engine
        // disable be undone once HDFS shrinking has finished.
        restoreClusterEnginePostShrink(plan);
        return plan;
    }

    /**
     * Removes entries in place through the iterator, which avoids a
     * ConcurrentModificationException. The shrink map therefore loses instances that have not
     * checked in for over 240 seconds or are under 600 seconds old.
     */
    void filterOutDisappearingOrNewInstances(Map<String,Integer> instancesIn) {
        if (instancesIn.isEmpty()) return;

        Iterator<Map.Entry<String,Integer> > it = instancesIn.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String,Integer> e = it.next();

            if (isDisappearingOrNewInstance(e.getKey())) {
                it.remove();
            }
        }
    }

    /**
     * Same filter as the map form, for a set of ids.
     */
    void filterOutDisappearingOrNewInstances(Set<String> instancesIn) {
        if (instancesIn.isEmpty()) return;

        Iterator<String> it = instancesIn.iterator();
        while(it.hasNext()){
            String instanceId = it.next();
            if (isDisappearingOrNewInstance(instanceId)) {
                it.remove();
            }
        }
    }

    /**
     * Unlike the combined filter, this one keeps new instances. Unshrink sends them through
     * filterOutNewInstancesForUnShrink instead.
     */
    void filterOutDisappearingInstances(Set<String> instancesIn) {
        if (instancesIn.isEmpty()) return;

        Iterator<String> it = instancesIn.iterator();
        while(it.hasNext()){
            String instanceId = it.next();
            if (isDisappearingInstance(instanceId)) {
                it.remove();
            }
        }
    }

    /**
     * Removes instances younger than 600 seconds unless YARN already marks them decommissioning or
     * decommissioned, or they appear in the last-read YARN exclude file. Those cases mean an
     * earlier shrink must be undone.
     */
    void filterOutNewInstancesForUnShrink(Set<String> instancesIn) {
        if (instancesIn.isEmpty()) return;

        Iterator<String> it = instancesIn.iterator();
        while(it.hasNext()){
            String instanceId = it.next();
            InstanceJointStatusMap.InstanceJointStatus s = instances.get(instanceId);
            // Ids not present in the status map are kept rather than removed.
            if (s==null) continue;

            // Always allow adding an instance that is not launched/checkin recently.
            if (s.ris.getAgeSec() >= 600) continue;

            // Always allow adding an instance that is decommissioning or decommissioned in YARN.
            if (s.yarnNode != null
                && (s.yarnNode.state == NodeState.DECOMMISSIONED ||
                    s.yarnNode.state == NodeState.DECOMMISSIONING)) continue;

            // Relies on yarnExcludeHosts from the previous write. Before any write it is null, and
            // this exception is never applied.
            if (yarnExcludeHosts != null
                && yarnExcludeHosts.contains(s.hostName)) {
                logger.info("Allow new but YARN-excluded host {} to be unshrink", s.hostName);
                continue;
            }

            logger.info("Skip new instance {} with ageSec {}", instanceId, s.ris.getAgeSec());
            it.remove();
        }
    }


    /**
     * Shared by both shrink paths and by the termination-notice collector.
     */
    boolean isDisappearingOrNewInstance(String instanceId) {
        return isDisappearingInstance(instanceId) || isNewInstance(instanceId);
    }

    /**
     * Uses the instance's age. An id missing from the status map is not treated as new.
     */
    boolean isNewInstance(String instanceId) {
        InstanceJointStatusMap.InstanceJointStatus s = instances.get(instanceId);
        if (s==null) return false;

        int ageSec = s.ris.getAgeSec();
        if (ageSec < 600) {
            logger.info("Skip new instance {} with ageSec {}", instanceId, ageSec);
            return true;
        }
        return false;
    }

    /**
     * Uses the smallest check-in age the status reports. Example: a minimum of 300 seconds exceeds
     * 240, so the instance is skipped as disappearing.
     */
    boolean isDisappearingInstance(String instanceId) {
        InstanceJointStatusMap.InstanceJointStatus s = instances.get(instanceId);
        if (s==null) return false;

        int minCheckinAgeSec = s.getMinCheckinAgeSec();
        if (minCheckinAgeSec > 240) {
            logger.info("Skip disappearing {} with minCheckinAgeSec {}", instanceId, minCheckinAgeSec);
            return true;
        }
        return false;
    }

    /**
     * Scans every instance in the status map, not only those listed in the group config, and picks
     * this group's instances whose termination time is near. Each picked instance gets a fixed
     * 20-second decommission timeout.
     */
    void collectInstancesWithTermNoticeToDrop
        (InstanceControllerProtos.InstanceGroupConfiguration c,
         Map<String,Integer> instancesToDrop) {
        long now = System.currentTimeMillis();
        for(InstanceJointStatusMap.InstanceJointStatus s : instances.values()) {
            InstanceControllerProtos.CommonInstanceRecord cir = s.ris.getCir();
            if(!cir.getInstanceGroupId().equals(c.getInstanceGroupId())) {
                continue;
            }
            // A value of 0 means no termination time, and such instances are skipped.
            long terminationTime
                = InstanceJointStatusMap.InstanceJointStatus.getJointTerminationTime(cir);
            // LOST instances are excluded because they cannot be decommissioned.
            if (terminationTime == 0
                || s.jointState == InstanceControllerProtos.CommonInstanceRecord.InstanceJointState.LOST) {
                continue;
            }
            // termSec >= - 10 * 60 prevents an instance being dropped more than
            // 10 minutes after its termination time.
            int termSec = (int)((terminationTime - now)/1000);
            // The window runs from 10 minutes after the termination time to 3 minutes before it.
            // Example: termination in 120 seconds gives termSec 120, which is picked. Termination
            // in 300 seconds is too early; 900 seconds ago is too late.
            if (termSec >= -10*60 && termSec <= 3*60
                && !isDisappearingOrNewInstance(s.instanceId)) {
                // put overwrites, but each instance id appears only once in the status map, so one
                // group never adds an id twice.
                instancesToDrop.put(s.instanceId, 20);
                if ((s.jointState != InstanceControllerProtos.CommonInstanceRecord.InstanceJointState.DECOMMISSIONED)
                    && (s.jointState != InstanceControllerProtos.CommonInstanceRecord.InstanceJointState.LOST))
                    logger.info("Instance with termination notice {} termSec:{}", s.instanceId, termSec);

            }
        }
    }

    /**
     * Resolves the group's explicit keep and drop lists against the status map. Ids that are
     * unknown, belong to another group, or are LOST are ignored. Keep is processed first, so an id
     * listed in both keep and drop ends up kept.
     */
    void collectTargetedInstances
        (InstanceControllerProtos.InstanceGroupConfiguration c,
         Map<String,Integer> instancesToDrop,
         Set<String> instancesToKeep) {
        for(String k : c.getInstanceIdsToKeepList()) {
            InstanceJointStatusMap.InstanceJointStatus s = instances.get(k);
            if(s==null) continue;
            if(!c.getInstanceGroupId().equals
               (s.ris.getCir().getInstanceGroupId())) continue;
            if( s.jointState == InstanceControllerProtos.CommonInstanceRecord.InstanceJointState.LOST) continue;
            // A termination-notice drop already collected wins over a keep request.
            if( instancesToDrop.containsKey(k)) continue;
            instancesToKeep.add(k);
        }
        // Runs after the keep loop so the instancesToKeep check below sees every accepted keep id.
        for(String d : c.getInstanceIdsToDropList()) {
            InstanceJointStatusMap.InstanceJointStatus s = instances.get(d);
            if(s==null) continue;
            if(!c.getInstanceGroupId().equals
               (s.ris.getCir().getInstanceGroupId())) continue;
            if( s.jointState == InstanceControllerProtos.CommonInstanceRecord.InstanceJointState.LOST) continue;
            if( instancesToKeep.contains(d)
                || instancesToDrop.containsKey(d))
                continue;
            // Explicit drops use the group's drop timeout, falling back to its decommission
            // timeout, or null when neither is set.
            instancesToDrop.put(d, resolveDropTimeout(c, null));
        }
    }

    /**
     * A non-null argument wins. Otherwise the drop timeout is used, then the decommission timeout.
     * Null means no timeout.
     */
    Integer resolveDropTimeout
        (InstanceControllerProtos.InstanceGroupConfiguration c,
         Integer timeoutIn) {
        if (timeoutIn != null) {
            return timeoutIn;
        } else if(c.hasDropInstanceTimeout()) {
            return c.getDropInstanceTimeout();
        } else if(c.hasDecommissionTimeout()) {
            // Fall back to the decommission timeout as the drop instance timeout.
            return c.getDecommissionTimeout();
        } else {
            return null;
        }
    }

    /**
     * Picks the smaller of two optional timeouts; null counts as absent. Examples: (20, null)
     * gives 20, (null, 45) gives 45, (30, 45) gives 30, and (null, null) gives null.
     */
    Integer resolveDecomTimeout(Integer timeout1, Integer timeout2) {
        return (timeout1 == null) ? timeout2 :
                (timeout2 == null) ? timeout1 :
                (timeout1 < timeout2) ? timeout1 : timeout2;
    }

    /**
     * A non-null argument wins. Otherwise the group's decommission timeout is used, or null when
     * it is unset.
     */
    Integer resolveDecomTimeout(
        InstanceControllerProtos.InstanceGroupConfiguration c,
        Integer timeoutIn) {
        if (timeoutIn != null) {
            return timeoutIn;
        } else if(c.hasDecommissionTimeout()) {
            return c.getDecommissionTimeout();
        } else {
            return null;
        }
    }
    
    /**
     * YARN is handled before HDFS. A deferred HDFS step does not hold back the YARN exclude file
     * or its refresh.
     */
    public void executeShrinkPlan(ShrinkPlan plan) throws IOException {
        if(plan.isEmpty())
            return;

        shrinkYarnNodes(plan.yarnHostsToShrink, plan.yarnHostsToUnShrink);

        shrinkHdfsNodes(plan.hdfsHostsToShrink, plan.hdfsHostsToUnShrink);
    }

    /**
     * The timeouts in the map end up in the YARN exclude file next to each host. The graceful
     * refresh then applies the updated file. Errors from writing the file propagate as
     * IOException.
     */
    public void shrinkYarnNodes(Map<String,Integer> hostsToShrink,
                                Set<String> hostsToUnShrink) throws IOException {
        if(hostsToShrink.size() == 0 && hostsToUnShrink.size() == 0) {
            logger.info("returning shrinkYarn since nothing to do");
            return;
        }
        logger.info("shrinkYarnNodes for {} nodes to shrink and {} nodes to unshrink",
                    hostsToShrink.size(), hostsToUnShrink.size());

        // Sets yarnExcludeHosts as a side effect; the next evaluation reads it.
        writeYarnExcludeFile(hostsToShrink, hostsToUnShrink);
        ProcessRunner.execSimpleCmd("yarn rmadmin -refreshNodes -graceful", true, true);
    }

    /**
     * Returns early without touching the file when the cluster-engine wait is still pending. The
     * HDFS shrink and unshrink for this plan are then held back, and the next evaluation must
     * produce them again.
     */
    public void shrinkHdfsNodes(Set<String> hostsToShrink,
                                Set<String> hostsToUnShrink) throws IOException {
        if(hostsToShrink.size() == 0 && hostsToUnShrink.size() == 0) {
            logger.info("returning shrinkHdfs since nothing to do");
            return;
        }
        logger.info("shrinkHdfsNodes for {} nodes to shrink and {} nodes to unshrink",
                    hostsToShrink.size(), hostsToUnShrink.size());

        // The wait is checked only when hosts are being added. An unshrink-only change is written
        // at once.
        if (hostsToShrink.size()>0 && waitClusterEngineDisablePreShrink()) {
            logger.info("returning shrinkHdfs since cluster engine not disabled");
            return;
        }

        // Written without timeouts; mergeHostSet clears any timeout already stored for a shrunk
        // host.
        writeHdfsExcludeFile(hostsToShrink, hostsToUnShrink);
        ProcessRunner.execSimpleCmd("hdfs dfsadmin -refreshNodes", true, true);
    }

    /**
     * Runs at most once successfully per object, and only when the Hadoop config dir exists and
     * the conf dir lies under the given prefix. Any exception is logged and swallowed so that the
     * exclude-file write can go ahead.
     */
    void ensureAccessToBigtopHadoopConfDir() throws IOException {
        try {
            if (HadoopConfigurator.confFiles.hadoopConfigDir.exists()
                && HadoopConfigurator.confFiles.confDir.startsWith("/etc/hadoop/conf/")
                && !bigtopHadoopConfDirAccessGranted) {
                HadoopConfigurator.ensureAccessToConfDir(HadoopConfigurator.confFiles.confDir);
                bigtopHadoopConfDirAccessGranted = true;
            }
        } catch (Exception e) {
            logger.info("ensureAccessToConfDir error {}", e.getMessage());
        }
    }

    /**
     * Returns true when the HDFS shrink must wait. The first call writes the disable flag, resets
     * the stopwatch and returns true. Later calls return false once 90 seconds have passed. A
     * disabled feature, a desktop run, a missing config record, or any exception returns false, so
     * the shrink goes ahead.
     */
    boolean waitClusterEngineDisablePreShrink() {
        try {
            if (!disableClusterEngineBeforeHDFSShrink ||
                ApplicationUtil.isDesktop())
                return false;

            MetricProtos.EmrMetricsConfigRecord r = MetricsReader.readMetricsConfigFile
                ("/mnt/var/em/emr-metrics-config.bin");
            if (r==null)
                return false;

            if (r.getDisableClusterEngine()) {
                // Uses the larger of the stopwatch time and the time since the record was last
                // modified. Example: modified 120 seconds ago with a stopwatch at 30 gives 120, so
                // the wait is over. At 60 and 30 it gives 60, so it waits 30 more seconds.
                long elapsedSec = Math.max
                    (waitEmrMetrics.elapsedSeconds(),
                     (System.currentTimeMillis() - r.getLastModified())/1000);
                if (elapsedSec >= 90)
                    return false;

                logger.info("Wait {} seconds after disable EmrMetrics ClusterEngine",
                            90 - elapsedSec);
                return true;
            }
            else {
                // Copies the existing record so that only the disable flag and the modification
                // fields change. The marker written to the modifier field is what
                // restoreClusterEnginePostShrink checks before it re-enables the engine.
                MetricProtos.EmrMetricsConfigRecord.Builder rb
                    = MetricProtos.EmrMetricsConfigRecord.newBuilder(r);
                rb.setDisableClusterEngine(true);
                rb.setLastModified(System.currentTimeMillis());
                rb.setLastModifier("ICPreGracefulShrink");
                MetricsUtil.writeConfigToFile(rb.build(),
                                              "/mnt/var/em/emr-metrics-config.bin");
                // Starts the 90-second wait from this write, not from whenever the stopwatch was
                // created.
                waitEmrMetrics.reset();
                logger.info("Disabled EmrMetrics cluster engine in {}",
                            "/mnt/var/em/emr-metrics-config.bin");
                logger.info("Wait 90 seconds for disableClusterEngine to be effective");
                return true;
            }
        } catch (Exception ex) {
            logger.info("waitClusterEngineDisablePreShrink error {}",
                        ex.getMessage());
            return false;
        }
    }

    /**
     * Re-enables the cluster engine only after HDFS shrinking is done. No HDFS host may be planned
     * for shrink, no datanode may still be decommissioning, and the flag must have been set by
     * this class's pre-shrink marker. A disable made by anyone else is left alone.
     */
    boolean restoreClusterEnginePostShrink(ShrinkPlan plan) {
        try {
            if (!disableClusterEngineBeforeHDFSShrink
                || ApplicationUtil.isDesktop())
                return false;

            if(plan.hdfsHostsToShrink.size()>0)
                return false;

            // Counts across the whole status map rather than per group. A decommissioning datanode
            // anywhere keeps the engine disabled.
            int pendingHdfsNode = 0;
            for(InstanceJointStatusMap.InstanceJointStatus s : instances.values()) {
                if( s.dataNode != null
                    && s.dataNode.state == HadoopConnector.DataNodeState.DECOMMISSIONING)
                    pendingHdfsNode++;
                
            }
            if(pendingHdfsNode>0)
                return false;
            
            MetricProtos.EmrMetricsConfigRecord r = MetricsReader.readMetricsConfigFile
                ("/mnt/var/em/emr-metrics-config.bin");
            
            if (r==null) return false;
            
            if (!r.getDisableClusterEngine()) return false;
            // A substring match on the marker written by waitClusterEngineDisablePreShrink.
            if (!r.getLastModifier().contains("ICPreGracefulShrink")) return false;

            MetricProtos.EmrMetricsConfigRecord.Builder rb
                = MetricProtos.EmrMetricsConfigRecord.newBuilder(r);
            rb.setDisableClusterEngine(false);
            rb.setLastModified(System.currentTimeMillis());
            rb.setLastModifier("ICPostGracefulShrink");
            MetricsUtil.writeConfigToFile(rb.build(),
                                          "/mnt/var/em/emr-metrics-config.bin");
            logger.info("Restored EmrMetrics cluster engine in {}",
                        "/mnt/var/em/emr-metrics-config.bin");
            return true;
        } catch (Exception ex) {
            logger.info("waitClusterEngineDisablePreShrink error {}",
                        ex.getMessage());
            return false;
        }
    }
    
    /**
     * Scans the whole status map for each call, so the cost grows with cluster size times the
     * number of groups.
     */
    int getNumActiveNodes(String instanceGroupId) {
        int activeCount = 0;
        for(InstanceJointStatusMap.InstanceJointStatus ns : instances.values()){
            if(!instanceGroupId.equals(ns.ris.getCir().getInstanceGroupId()))
                continue;
            if(ns.hdfsActive || ns.yarnActive)
                activeCount++;
        }
        return activeCount;
    }

    /**
     * Ranks the group's active, non-kept instances with the shrink comparator and takes at least
     * as many as the active explicit drops. Along the way it records every decommissioning
     * datanode, in any group, with the validator. That set feeds the concurrent-decommission
     * limit.
     */
    private Map<String,Integer> selectInstancesToShrink
        (InstanceControllerProtos.InstanceGroupConfiguration c,
         int numNodesToShrink,
         Map<String,Integer> instancesToDrop,
         Set<String> instancesToKeep,
         HDFSShrinkValidator hdfsShrinkValidator) {
        Map<String,Integer> instancesToShrink = new HashMap<String,Integer>();
        // An empty hourly map and a false flag make the hourly-boundary tie-break return 0 in this
        // mode.
        Comparator<InstanceJointStatusMap.InstanceJointStatus> comparator =
                new ShrinkCandidateComparator(instancesToDrop, new HashMap<String, Long>(), false);

        PriorityQueue<InstanceJointStatusMap.InstanceJointStatus> candidates
            = new PriorityQueue<InstanceJointStatusMap.InstanceJointStatus>(10, comparator);
        int numActiveInstancesToDrop = 0;
        // The validator must see every decommissioning datanode before filtering, so this loop
        // covers instances outside the group too.
        for(String instanceId : instances.descendingKeySet()){
            InstanceJointStatusMap.InstanceJointStatus ns = instances.get(instanceId);
            if(ns.dataNode != null
               && ns.dataNode.state == HadoopConnector.DataNodeState.DECOMMISSIONING)
                hdfsShrinkValidator.addDecomHDFSNode(ns.instanceId);
            if(instancesToShrink.containsKey(instanceId))
                continue;
            // Keep targets are never shrink candidates, even when the count would otherwise
            // require them.
            if(instancesToKeep.contains(instanceId))
                continue;
            if(c.getInstanceGroupId().equals
               (ns.ris.getCir().getInstanceGroupId())) {
                // Inactive instances are not candidates: there is nothing running on them to
                // decommission.
                if(ns.hdfsActive || ns.yarnActive) {
                    candidates.add(ns);
                    if (instancesToDrop.containsKey(instanceId))
                        numActiveInstancesToDrop++;
                }
            }
        }
        // Example: 4 active, target 4, and 2 active termination-notice drops. numNodesToShrink
        // goes from 0 to 2, so both drops are taken.
        numNodesToShrink = Math.max(numNodesToShrink, numActiveInstancesToDrop);
        filterInstancesToShrinkFromCandidates(numNodesToShrink, hdfsShrinkValidator, c, candidates, instancesToShrink, instancesToDrop, new HashMap<String, Integer>());
        return instancesToShrink;
    }

    /**
     * Hourly-boundary version of selection. Only drop targets and instances listed with an
     * hourly-boundary termination time are considered. YARN-active instances running apps are
     * skipped outright, and each boundary instance's timeout is set to the seconds left until its
     * termination time.
     */
    private Map<String,Integer> selectHourlyBoundaryInstancesToShrink(
          InstanceControllerProtos.InstanceGroupConfiguration c, int numNodesToShrink,
          Map<String,Integer> instancesToDrop,
          List<InstanceControllerProtos.InstanceTerminationNotice> hourlyBoundaryInstances,
          HDFSShrinkValidator hdfsShrinkValidator) {
      Map<String, Integer> instancesToShrink = new HashMap<String, Integer>();
      // Built from the notices so the comparator and the timeout calculation can look up
      // termination times by instance id.
      Map<String, Long> hourlyBoundaryTerminationMap = Maps.newHashMap();
      for (InstanceControllerProtos.InstanceTerminationNotice terminationNotice : hourlyBoundaryInstances) {
        hourlyBoundaryTerminationMap.put(terminationNotice.getInstanceId(), terminationNotice.getTerminationTime());
      }
      Comparator<InstanceJointStatusMap.InstanceJointStatus> comparator =
              new ShrinkCandidateComparator(instancesToDrop, hourlyBoundaryTerminationMap, true);

      PriorityQueue<InstanceJointStatusMap.InstanceJointStatus> candidates
          = new PriorityQueue<InstanceJointStatusMap.InstanceJointStatus>(10, comparator);
      // Only boundary instances get an entry. The final timeout is the smaller of this value and
      // any drop timeout.
      Map<String, Integer> hourlyBoundaryInstancesTimeouts = new HashMap<String, Integer>();
      int numActiveInstancesToDrop = 0;

      for (String instanceId : instances.descendingKeySet()) {
        InstanceJointStatusMap.InstanceJointStatus ns = instances.get(instanceId);
        if (ns.dataNode != null && ns.dataNode.state == HadoopConnector.DataNodeState.DECOMMISSIONING) {
          hdfsShrinkValidator.addDecomHDFSNode(ns.instanceId);
        }
        if (instancesToShrink.containsKey(instanceId)) {
          continue;
        }
        if (c.getInstanceGroupId().equals(ns.ris.getCir().getInstanceGroupId())) {
          if (instancesToDrop.containsKey(instanceId) || hourlyBoundaryTerminationMap.containsKey(instanceId)) {
            // Instances running apps are excluded completely in this mode, even explicit drops,
            // rather than just ranked last.
            if (ns.yarnActive && ns.apps.size() > 0) {
              logger.info("Skipping hourly boundary termination for instance {}, as it has AppMaster running", instanceId);
              continue;
            }
            if (ns.hdfsActive || ns.yarnActive) {
              candidates.add(ns);
              if (instancesToDrop.containsKey(instanceId)) {
                numActiveInstancesToDrop++;
              }
              if (hourlyBoundaryTerminationMap.containsKey(instanceId)) {
                // The cast to int applies to the millisecond difference before the division by
                // 1000. Example: a termination time 90,000 ms away gives a timeout of 90 seconds.
                // A time already passed gives a negative timeout.
                hourlyBoundaryInstancesTimeouts.put(instanceId, (int) (hourlyBoundaryTerminationMap.get(instanceId) -
                                                            DateTime.now().getMillis()) / 1000);
                logger.info("Added instance to terminate {} with timeout {}",
                            instanceId, hourlyBoundaryInstancesTimeouts.get(instanceId));
              }
            }
          }
        }
      }
      // Example: target gap 1 with 3 active drop targets means up to 3 instances are taken.
      numNodesToShrink = Math.max(numNodesToShrink, numActiveInstancesToDrop);
      filterInstancesToShrinkFromCandidates(numNodesToShrink, hdfsShrinkValidator, c, candidates, instancesToShrink, instancesToDrop, hourlyBoundaryInstancesTimeouts);
      return instancesToShrink;
    }

    /**
     * Polls candidates in comparator order until the shrink count is met or the queue is empty.
     * HDFS-active candidates are skipped when removing them would use up the remaining DFS
     * capacity or exceed the concurrent-decommission limit. A skipped candidate is not retried, so
     * the group can shrink by fewer nodes than asked.
     */
    private void filterInstancesToShrinkFromCandidates(
              int numNodesToShrink,
              HDFSShrinkValidator hdfsShrinkValidator,
              InstanceControllerProtos.InstanceGroupConfiguration c,
              PriorityQueue<InstanceJointStatusMap.InstanceJointStatus> candidates,
              Map<String,Integer> instancesToShrink,
              Map<String,Integer> instancesToDrop,
              Map<String,Integer> hourlyBoundaryInstances) {
      boolean concurrentLimitReached = false;
      int numDfsSkipped = 0;
      // Counts already placed in the map, which starts empty, so the loop stops once
      // numNodesToShrink instances are chosen.
      while(instancesToShrink.size() < numNodesToShrink) {
        InstanceJointStatusMap.InstanceJointStatus s = candidates.poll();
        if(s==null)
            break;
        // The capacity check comes before the concurrency check. A node rejected here is counted
        // in the "limited DFS capacity" log rather than the delay log.
        if(s.hdfsActive && hdfsShrinkValidator.notEnoughHDFSCapacityAfterShrinking(s)) {
            numDfsSkipped++;
            continue;
        }
        if(s.hdfsActive && hdfsShrinkValidator.isConcurrentLimitReached(s)) {
            concurrentLimitReached = true;
            continue;
        }
        // The timeout is the smaller of the drop and hourly timeouts. When both are null, the
        // group's decommission timeout is used, which may also be null.
        instancesToShrink.put(s.instanceId,
                              resolveDecomTimeout(c,
                                  resolveDecomTimeout(
                                      instancesToDrop.get(s.instanceId),
                                      hourlyBoundaryInstances.get(s.instanceId))));

        // Only HDFS-active picks use up capacity and a concurrent-decommission slot. A YARN-only
        // pick does not affect later HDFS checks.
        if(s.hdfsActive) {
            hdfsShrinkValidator.commitShrink(s);
        }
      }
      if(concurrentLimitReached)
          logger.info
              ("Delay shrinking {} more HDFS node waiting DECOMMISSIONING {}",
               numNodesToShrink - instancesToShrink.size(),
               Joiner.on(", ").join(hdfsShrinkValidator.getDecomHDFSNodes()));
      // Reports how many more nodes were held back by capacity: the smaller of the shortfall and
      // the number skipped. Capacity is shown in whole GB using integer division.
      if (instancesToShrink.size() < numNodesToShrink
          && numDfsSkipped > 0)
          logger.info("Limited DFS Remaining capacity {}GB disallow shrinking {} more DFS nodes",
                      hdfsShrinkValidator.getTotalDfsCapacityRemaining()/(1024*1024*1024),
                      Math.min(numNodesToShrink - instancesToShrink.size(), numDfsSkipped));
      if(instancesToShrink.size()>0)
          logger.info("Identified {} instances in {} to shrink: {}",
                      instancesToShrink.size(), c.getInstanceGroupName(),
                      prettyPrint(instancesToShrink));
    }

    /**
     * Tracks, for one evaluation, the DFS space left to absorb data from decommissioned datanodes
     * and which datanodes are decommissioning. Shared across groups, so a capacity-heavy shrink in
     * one group limits later groups.
     */
    private class HDFSShrinkValidator {
      private long totalDfsCapacityRemaining = 0;
      private Set<String> decomHDFSNodes;
      public HDFSShrinkValidator() {
        // The snapshot is taken once, when the validator is created. Later commits only subtract
        // from it.
        totalDfsCapacityRemaining = GracefulShrink.this.getTotalDfsCapacityRemaining();
        decomHDFSNodes = new HashSet<>();
      }

      /**
       * Requires a datanode on the status; callers check hdfsActive first. Example: 500 GB
       * remaining and a 500 GB configured node gives 0 ≤ 0, so the node is rejected.
       */
      public boolean notEnoughHDFSCapacityAfterShrinking(InstanceJointStatusMap.InstanceJointStatus instanceJointStatus) {
        return totalDfsCapacityRemaining - instanceJointStatus.dataNode.configuredCapacity <= 0;
      }

      /**
       * A limit of 0 or less turns the check off. A node already decommissioning never counts as
       * new. Example: limit 2 with two other nodes decommissioning blocks a third node.
       */
      public boolean isConcurrentLimitReached(InstanceJointStatusMap.InstanceJointStatus instanceJointStatus) {
        return maxConcurrentHdfsDecommissioningNodes > 0
               && decomHDFSNodes.size() >= maxConcurrentHdfsDecommissioningNodes
               && !decomHDFSNodes.contains(instanceJointStatus.instanceId);
      }

      /**
       * Uses up the node's full configured capacity, not its used space, and takes a decommission
       * slot. Later candidates see the smaller budget.
       */
      public void commitShrink(InstanceJointStatusMap.InstanceJointStatus instanceJointStatus) {
        totalDfsCapacityRemaining -= instanceJointStatus.dataNode.configuredCapacity;
        addDecomHDFSNode(instanceJointStatus.instanceId);
      }

      /**
       * Backed by a set, so the same id added in several selection passes is counted once.
       */
      public void addDecomHDFSNode(String instanceId) {
        decomHDFSNodes.add(instanceId);
      }

      public Set<String> getDecomHDFSNodes() { return decomHDFSNodes; }

      public long getTotalDfsCapacityRemaining() { return totalDfsCapacityRemaining; }
    }

    /**
     * Free space on HDFS-active datanodes, minus the data still held by decommissioning ones that
     * must be moved. Example: 800 GB free and 300 GB used on a decommissioning node gives 500 GB.
     */
    private long getTotalDfsCapacityRemaining() {
      long totalDfsCapacityRemaining = 0;
      for (InstanceJointStatusMap.InstanceJointStatus s : instances.values()) {
        if (s.hdfsActive) {
          totalDfsCapacityRemaining += s.dataNode.dfsRemaining;
        }
      }
      // Subtract the used space of datanodes already in 'DECOMMISSIONING' state.
      for (InstanceJointStatusMap.InstanceJointStatus s : instances.values()) {
        if (s.dataNode != null && HadoopConnector.DataNodeState.DECOMMISSIONING == s.dataNode.state) {
          totalDfsCapacityRemaining -= s.dataNode.dfsUsed;
        }
      }
      // Clamped so a large decommission backlog yields 0. Every later capacity check then fails.
      totalDfsCapacityRemaining = Math.max(0, totalDfsCapacityRemaining);
      return totalDfsCapacityRemaining;
    }

    /**
     * Orders shrink candidates so the cheapest to remove comes out of the priority queue first.
     * The criteria are applied in a fixed sequence and the first one that differs decides. Ties
     * that reach the end are broken by the older check-in.
     */
    static class ShrinkCandidateComparator
            implements Comparator<InstanceJointStatusMap.InstanceJointStatus> {
      Map<String,Integer> instancesToDrop;
      Map<String,Long> hourlyBoundaryTerminationMap;
      boolean isHourlyBoundaryTerminationEnabled;

      public ShrinkCandidateComparator(Map<String,Integer> instancesToDrop,
                                       Map<String, Long> hourlyBoundaryTerminationMap,
                                       boolean isHourlyBoundaryTerminationEnabled) {
        this.instancesToDrop = instancesToDrop;
        this.hourlyBoundaryTerminationMap = hourlyBoundaryTerminationMap;
        this.isHourlyBoundaryTerminationEnabled = isHourlyBoundaryTerminationEnabled;
      }

      /**
       * Only a YARN-active instance with at least one app counts as hosting apps, and those sort
       * later.
       */
      private int checkForAppMaster(InstanceJointStatusMap.InstanceJointStatus s1, InstanceJointStatusMap.InstanceJointStatus s2) {
        boolean s1AppMaster = s1.apps.size()>0 && s1.yarnActive;
        boolean s2AppMaster = s2.apps.size()>0 && s2.yarnActive;
        if( !s1AppMaster && s2AppMaster )
          return -1;
        if( s1AppMaster && !s2AppMaster )
          return 1;
        return 0;
      }

      private int checkForExplicitInstanceToDrop(InstanceJointStatusMap.InstanceJointStatus s1, InstanceJointStatusMap.InstanceJointStatus s2) {
        // Selected drop targets first.
        if( instancesToDrop.containsKey(s1.instanceId)
                && !instancesToDrop.containsKey(s2.instanceId))
          return -1;
        if( instancesToDrop.containsKey(s2.instanceId)
                && !instancesToDrop.containsKey(s1.instanceId))
          return 1;
        return 0;
      }

      private int checkForHDFSActive(InstanceJointStatusMap.InstanceJointStatus s1, InstanceJointStatusMap.InstanceJointStatus s2) {
        // Un-registered items before registered items.
        if( !s1.hdfsActive && s2.hdfsActive )
          return -1;
        if( s1.hdfsActive && !s2.hdfsActive )
          return 1;
        return 0;
      }

      private int checkForYarnActive(InstanceJointStatusMap.InstanceJointStatus s1, InstanceJointStatusMap.InstanceJointStatus s2) {
        if( !s1.yarnActive && s2.yarnActive )
          return -1;
        if( s1.yarnActive && !s2.yarnActive )
          return 1;
        return 0;
      }

      /**
       * A YARN node in NEW or REBOOTED state sorts first because it is likely running little work.
       */
      private int checkForNewOrRebooted(InstanceJointStatusMap.InstanceJointStatus s1, InstanceJointStatusMap.InstanceJointStatus s2) {
        // Drop newly-started/restarted items first.
        boolean s1new = s1.yarnNode != null
                && (s1.yarnNode.state == NodeState.NEW
                || s1.yarnNode.state == NodeState.REBOOTED);
        boolean s2new = s2.yarnNode != null
                && (s2.yarnNode.state == NodeState.NEW
                || s2.yarnNode.state == NodeState.REBOOTED);
        if( s1new && !s2new )
          return -1;
        if( !s1new && s2new )
          return 1;
        return 0;
      }

      /**
       * A missing YARN node counts as zero containers.
       */
      private int checkForYarnContainers(InstanceJointStatusMap.InstanceJointStatus s1, InstanceJointStatusMap.InstanceJointStatus s2) {
        // remove items with less containers
        int count1 = s1.yarnNode == null ? 0 : s1.yarnNode.numContainers;
        int count2 = s2.yarnNode == null ? 0 : s2.yarnNode.numContainers;
        if( count1 < count2 )
          return -1;
        if( count1 > count2 )
          return 1;
        return 0;
      }

      /**
       * Add nodes which are close to their hourly boundary to prioritize termination
       */
      private int checkForTimeToHourlyBoundary(InstanceJointStatusMap.InstanceJointStatus s1, InstanceJointStatusMap.InstanceJointStatus s2) {
        // Applies only in hourly mode and only when both instances have boundary times. Otherwise
        // it returns 0 and leaves the decision to the heartbeat check.
        if (isHourlyBoundaryTerminationEnabled
                && hourlyBoundaryTerminationMap.containsKey(s1.instanceId)
                && hourlyBoundaryTerminationMap.containsKey(s2.instanceId)) {
          long currentDateTimeInMillis = DateTime.now().getMillis();
          long h1 = hourlyBoundaryTerminationMap.get(s1.instanceId) - currentDateTimeInMillis;
          long h2 = hourlyBoundaryTerminationMap.get(s2.instanceId) - currentDateTimeInMillis;

          if (h1 < h2) {
            return -1;
          }

          if (h1 > h2) {
            return 1;
          }
        }
        return 0;
      }

      /**
       * Assumes every status carries a check-in instant.
       */
      private int checkForLastHeartbeatTime(InstanceJointStatusMap.InstanceJointStatus s1, InstanceJointStatusMap.InstanceJointStatus s2) {
        // remove the ones with oldest heartbeat
        long t1 = s1.ris.getLastInstanceControllerCheckInInstant().getMillis();
        long t2 = s2.ris.getLastInstanceControllerCheckInInstant().getMillis();
        if( t1 < t2 )
          return -1;
        if( t1 > t2 )
          return 1;
        return 0;
      }

      /**
       * Order: explicit drops first, then instances without apps, not HDFS-active, not
       * YARN-active, new or rebooted, fewer containers, nearer hourly boundary, and finally older
       * heartbeat. Example: an explicit drop sorts ahead of an idle unregistered node because the
       * drop check runs first.
       */
      @Override
      public int compare(InstanceJointStatusMap.InstanceJointStatus s1, InstanceJointStatusMap.InstanceJointStatus s2) {
        int retVal;
        retVal = checkForExplicitInstanceToDrop(s1,s2);
        if(retVal != 0) {
          return retVal;
        }
        retVal = checkForAppMaster(s1,s2);
        if(retVal != 0) {
          return retVal;
        }
        retVal = checkForHDFSActive(s1,s2);
        if(retVal != 0) {
          return retVal;
        }
        retVal = checkForYarnActive(s1,s2);
        if(retVal != 0) {
          return retVal;
        }
        retVal = checkForNewOrRebooted(s1,s2);
        if(retVal != 0) {
          return retVal;
        }
        retVal = checkForYarnContainers(s1,s2);
        if(retVal != 0) {
          return retVal;
        }
        retVal = checkForTimeToHourlyBoundary(s1,s2);
        if(retVal != 0) {
          return retVal;
        }
        retVal = checkForLastHeartbeatTime(s1,s2);

        return retVal;
      }
    }

    /**
     * Picks inactive instances of the group that checked in within the last 600 seconds and are
     * not drop targets. They are ranked so keep targets come first, and at least the number of
     * inactive keep targets is taken.
     */
    private Set<String> selectInactiveInstancesToUnShrink
         (InstanceControllerProtos.InstanceGroupConfiguration c,
          int numInstancesToUnShrink,
          Map<String,Integer> instancesToDrop,
          Set<String> instancesToKeep) {
        Set<String> instancesToUnShrink = new HashSet<String>();
        int numInActiveInstancesToKeep = 0;

        Comparator<InstanceJointStatusMap.InstanceJointStatus> comparator =
            new UnShrinkCandidateComparator(instancesToKeep);

        PriorityQueue<InstanceJointStatusMap.InstanceJointStatus> candidates
            = new PriorityQueue<InstanceJointStatusMap.InstanceJointStatus>(10, comparator);

        // The set starts empty and only grows after this loop, so its contains check here never
        // matches.
        for(String instanceId : instances.descendingKeySet()){
            if(instancesToUnShrink.contains(instanceId))
                continue;
            if(instancesToDrop.containsKey(instanceId))
                continue;
            InstanceJointStatusMap.InstanceJointStatus ns = instances.get(instanceId);
            // An inactive instance that has not checked in for more than 600 seconds is not
            // considered.
            if(c.getInstanceGroupId().equals
               (ns.ris.getCir().getInstanceGroupId())
               && !ns.hdfsActive && !ns.yarnActive
               && ns.getMinCheckinAgeSec()<=600){
                // unshrink recent unreachable nodes (checked in within 10 minutes)
                if (instancesToKeep.contains(instanceId)) {
                    numInActiveInstancesToKeep++;
                }
                candidates.add(ns);
            }
        }
        if(numInActiveInstancesToKeep>0)
            logger.info("numInstancesToUnShrink:{} numInActiveInstancesToKeep:{}",
                        numInstancesToUnShrink, numInActiveInstancesToKeep);

        // Example: target gap -1 with 2 inactive keep targets gives 2, so both are unshrunk.
        numInstancesToUnShrink = Math.max(numInstancesToUnShrink, numInActiveInstancesToKeep);
        while(instancesToUnShrink.size() < numInstancesToUnShrink) {
            InstanceJointStatusMap.InstanceJointStatus s = candidates.poll();
            if(s==null)
                break;
            instancesToUnShrink.add(s.instanceId);
        }
        if(instancesToUnShrink.size()>0)
            logger.info("Identified {} instances in {} to un-shrink: {}",
                        instancesToUnShrink.size(), c.getInstanceGroupName(),
                        Joiner.on(", ").join(instancesToUnShrink));
        return instancesToUnShrink;
    }

    /**
     * Orders unshrink candidates so the best ones to bring back come first. Keep targets lead,
     * then instances with more apps, then those mid-decommission in YARN or HDFS, then those fully
     * decommissioned, and finally the more recently checked-in.
     */
    static class UnShrinkCandidateComparator
        implements Comparator<InstanceJointStatusMap.InstanceJointStatus> {
            Set<String> instancesToKeep;

            public UnShrinkCandidateComparator(Set<String> instancesToKeep) {
                this.instancesToKeep = instancesToKeep;
            }

            @Override
            public int compare(InstanceJointStatusMap.InstanceJointStatus s1,
                               InstanceJointStatusMap.InstanceJointStatus s2) {
                // Recover targeted instances first
                if(instancesToKeep.contains(s1.instanceId)
                   && !instancesToKeep.contains(s2.instanceId))
                    return -1;
                if(instancesToKeep.contains(s2.instanceId)
                   && !instancesToKeep.contains(s1.instanceId))
                    return 1;

                // Instances with more apps running first.
                if( s1.apps.size() > s2.apps.size() )
                    return -1;
                if( s1.apps.size() < s2.apps.size() )
                    return 1;

                // YARN-decommissioning instances next
                boolean s1ydn = s1.yarnNode != null && s1.yarnNode.state == NodeState.DECOMMISSIONING;
                boolean s2ydn = s2.yarnNode != null && s2.yarnNode.state == NodeState.DECOMMISSIONING;
                if( s1ydn && !s2ydn )
                    return -1;
                if( !s1ydn && s2ydn )
                    return 1;

                // HDFS-decommissioning instances next
                boolean s1hdn = s1.dataNode != null
                    && s1.dataNode.state == HadoopConnector.DataNodeState.DECOMMISSIONING;
                boolean s2hdn = s2.dataNode != null
                    && s2.dataNode.state == HadoopConnector.DataNodeState.DECOMMISSIONING;
                if( s1hdn && !s2hdn )
                    return -1;
                if( !s1hdn && s2hdn )
                    return 1;

                // HDFS-decommissioned instances next
                boolean s1hdd = s1.dataNode != null
                    && s1.dataNode.state == HadoopConnector.DataNodeState.DECOMMISSIONED;
                boolean s2hdd = s2.dataNode != null
                    && s2.dataNode.state == HadoopConnector.DataNodeState.DECOMMISSIONED;
                if( s1hdd && !s2hdd )
                    return -1;
                if( !s1hdd && s2hdd )
                    return 1;

                // YARN-decommissioned instances next
                boolean s1ydd = s1.yarnNode != null
                    && s1.yarnNode.state == NodeState.DECOMMISSIONED;
                boolean s2ydd = s2.yarnNode != null
                    && s2.yarnNode.state == NodeState.DECOMMISSIONED;
                if( s1ydd && !s2ydd )
                    return -1;
                if( !s1ydd && s2ydd )
                    return 1;

                // Most recently checked-in instances first.
                if(s1.getMinCheckinAgeSec()<s2.getMinCheckinAgeSec())
                    return -1;
                if(s1.getMinCheckinAgeSec()>s2.getMinCheckinAgeSec())
                    return 1;

                return 0;
            }
    }

    /**
     * Collects active instances that are decommissioning or decommissioned in HDFS or YARN. The
     * set removes duplicates when both services match.
     */
    Set<String> selectPartialActiveInstances() {
        Set<String> partialActiveInstances = new HashSet<String>();
        for (String instanceId : instances.descendingKeySet()) {
            InstanceJointStatusMap.InstanceJointStatus ijs = instances.get(instanceId);
            if(!(ijs.hdfsActive||ijs.yarnActive))
                continue;           // skip non-active instances.
            if(ijs.dataNode != null
               && (ijs.dataNode.state == HadoopConnector.DataNodeState.DECOMMISSIONED
                   || ijs.dataNode.state == HadoopConnector.DataNodeState.DECOMMISSIONING))
                partialActiveInstances.add(instanceId);
            if(ijs.yarnNode != null
               && (ijs.yarnNode.state == NodeState.DECOMMISSIONING
                   || ijs.yarnNode.state == NodeState.DECOMMISSIONED))
                partialActiveInstances.add(instanceId);
        }
        if(partialActiveInstances.size()>0)
            logger.info("Identified {} partial active instances {}",
                        partialActiveInstances.size(),
                        Joiner.on(", ").join(partialActiveInstances));
        return partialActiveInstances;
    }

    /**
     * Obtains the YARN exclude path from HadoopConfigurator, offering the default exclude file as
     * the entry. It re-reads the file so that hosts and timeouts already listed are kept, then
     * merges the changes and rewrites the file. Synchronized so concurrent writers cannot
     * interleave a read and a write.
     */
    public synchronized void writeYarnExcludeFile(
        Map<String,Integer> nodesToShrink, Set<String> nodesToUnShrink)
        throws IOException {
        ensureAccessToBigtopHadoopConfDir();
        HadoopConfigurator.ConfigEntry entry = new HadoopConfigurator.ConfigEntry("yarn.resourcemanager.nodes.exclude-path",
            HadoopConfigurator.confFiles.yarnNodesExcludeFile.getAbsolutePath(),
            InstanceControllerProtos.HadoopConfigEntry.HadoopConfigName.yarn);
        // A null path fails loudly, so no refresh command runs against a file that was never
        // written.
        String yarnExcludeFile = HadoopConfigurator.retrieveOrAddConfigEntry(entry);
        if(yarnExcludeFile == null) {
            throw new RuntimeException
                ("Unable to retrieveOrAddConfigEntry yarn.resourcemanager.nodes.exclude-path");
        }
        // Replaced on each write. The field always reflects the file as merged by the latest call.
        yarnExcludeHosts = new ExcludeHostsFile(yarnExcludeFile);
        mergeAndWriteExcludeFile(yarnExcludeHosts, nodesToShrink, nodesToUnShrink);
    }

    /**
     * Same read-merge-write sequence as the YARN writer, using the dfs.hosts.exclude entry and no
     * timeouts.
     */
    public synchronized void writeHdfsExcludeFile(
        Set<String> nodesToShrink, Set<String> nodesToUnShrink)
        throws IOException {
        ensureAccessToBigtopHadoopConfDir();
        HadoopConfigurator.ConfigEntry entry = new HadoopConfigurator.ConfigEntry("dfs.hosts.exclude",
            HadoopConfigurator.confFiles.dfsHostsExcludeFile.getAbsolutePath(),
            InstanceControllerProtos.HadoopConfigEntry.HadoopConfigName.hdfs);
        String hdfsExcludeFile = HadoopConfigurator.retrieveOrAddConfigEntry(entry);
        if(hdfsExcludeFile == null) {
            throw new RuntimeException
                ("Unable to retrieveOrAddConfigEntry dfs.hosts.exclude");
        }
        hdfsExcludeHosts = new ExcludeHostsFile(hdfsExcludeFile);
        mergeAndWriteExcludeFile(hdfsExcludeHosts, nodesToShrink, nodesToUnShrink);
    }

    /**
     * Used for YARN. Shrink entries overwrite any timeout already stored for the host, including
     * with null.
     */
    private void mergeAndWriteExcludeFile
        (ExcludeHostsFile hostFile,
         Map<String,Integer> nodesToShrink, Set<String> nodesToUnShrink)
        throws IOException {
        hostFile.mergeHostMap(nodesToShrink, nodesToUnShrink);
        hostFile.write();
    }

    /**
     * Used for HDFS. Shrink entries are stored with a null timeout.
     */
    private void mergeAndWriteExcludeFile
        (ExcludeHostsFile hostFile,
         Set<String> nodesToShrink, Set<String> nodesToUnShrink)
        throws IOException {
        hostFile.mergeHostSet(nodesToShrink, nodesToUnShrink);
        hostFile.write();
    }

    /**
     * Strips the text after the last colon. Examples: "host:8041" gives "host". "host" has no
     * colon and stays unchanged. A colon at index 0 also leaves the string unchanged.
     */
    static String getNodeIdNoPort(String id) {
        int i = id.lastIndexOf(":");
        return i>0 ? id.substring(0, i) : id;
    }

    /**
     * In-memory copy of one exclude file: host name to optional timeout in seconds. Loaded when
     * constructed, changed by the merge methods, and written back in full by write.
     */
    static class ExcludeHostsFile {
        final String excludeFile;
        /**
         * Null values mean the host is written with no timeout.
         */
        Map<String,Integer> hosts = new HashMap<String,Integer>();

        public ExcludeHostsFile(String filename) throws IOException {
            this.excludeFile = filename;
            read();
        }

        public Map<String,Integer> getHostsWithTimeout() { return hosts; }

        public Set<String> getHosts() { return hosts.keySet(); }

        public boolean contains(String host) { return hosts.containsKey(host); }

        /**
         * Removal runs after adding, so a host in both sets ends up removed.
         */
        public void mergeHostMap
            (Map<String,Integer> hostsToShrink, Set<String> hostsToUnShrink)
            throws IOException {
            hosts.putAll(hostsToShrink);
            removehostsToUnShrink(hostsToUnShrink);
        }

        /**
         * Removal runs after adding, as in mergeHostMap.
         */
        public void mergeHostSet
            (Set<String> hostsToShrink, Set<String> hostsToUnShrink)
            throws IOException {
            for (String host : hostsToShrink) {
                // An existing entry for the host loses its timeout.
                hosts.put(host, null);
            }
            removehostsToUnShrink(hostsToUnShrink);
        }

        /**
         * Overwrites the whole file. It writes one comment header line, then one line per host
         * with an optional space and timeout. Example: a:30 and b:null give "a 30" and "b". It
         * then reads the file back for the log.
         */
        public void write() {
            StringBuilder sb = new StringBuilder();
            sb.append("# Generated by EMR instance-controller on "
                + StringUtils.getCurTimeStr());
            for(Map.Entry<String,Integer> b : hosts.entrySet()) {
                sb.append("\n" + b.getKey());
                if (b.getValue() != null)
                    sb.append(" " + b.getValue());
            }
            sb.append("\n");
            FileUtils.writeStringToFile(sb.toString(), excludeFile);
            logger.info("Wrote {}:\n{}", excludeFile,
                        FileUtils.readFileAsString(excludeFile).trim());
        }

        /**
         * The containsKey check only guards remove; absent hosts are ignored.
         */
        private void removehostsToUnShrink(Set<String> hostsToUnShrink) {
            for (String host : hostsToUnShrink) {
                if (hosts.containsKey(host))
                    hosts.remove(host);
            }
        }

        /**
         * A missing file gives an empty host map. That is the state before the first write.
         */
        void read() throws IOException {
            File file = new File(excludeFile);
            if(!file.exists())
                return;
            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedReader reader=null;
            try {
                reader = new BufferedReader(new InputStreamReader(fileInputStream));
                // Splits each line on whitespace. A leading space yields an empty first token,
                // which is skipped. A token starting with "#" ends the line, so the header and
                // trailing comments are ignored.
                for (String line, nodes[] = null; (line = reader.readLine()) != null; ) {
                    nodes = line.split("[ \t\n\f\r]+");
                    if(nodes == null) {
                        continue;
                    }
                    // Integer-looking tokens after a host are read as its timeout. Example: "a 30
                    // b" gives a:30 and b:null. A host named only with digits would be taken as
                    // the previous host's timeout.
                    for(int i=0; i<nodes.length && !nodes[i].trim().startsWith("#"); i++) {
                        if(!nodes[i].isEmpty()) {
                            Integer timeout = null;
                            // Only a token that follows a host can be a timeout. The index skip
                            // below keeps it from being read as a host.
                            if (i<nodes.length-1) {
                                timeout = tryParseInteger(nodes[i+1]);
                            }
                            hosts.put(nodes[i], timeout);
                            if (timeout != null) {
                                i += 1;
                            }
                        }
                    }
                }
            }finally{
                if(reader != null) {
                    reader.close();
                }
                fileInputStream.close();
            }
        }

        /**
         * Returns null for any input that is not a plain int, including null and out-of-range
         * numbers.
         */
        static Integer tryParseInteger(String str)
        {
            try {
                int num = Integer.parseInt(str);
                return num;
            }
            catch (Exception e)
            {
                return null;
            }
        }

        /**
         * Logs each host with its timeout if present. Does nothing for an empty map.
         */
        public static void showHosts(Map<String,Integer> hosts, String filename) {
            if (hosts.size() == 0)
                return;
            StringBuilder sb = new StringBuilder();
            for(Map.Entry<String,Integer> n : hosts.entrySet()) {
                if (n.getValue() != null) {
                    sb.append(String.format("\n  %s : %d", n.getKey(), n.getValue()));
                } else {
                    sb.append(String.format("\n  %s", n.getKey()));
                }
            }
            logger.info("List of hosts from " + filename + sb.toString());
        }
    }        

    /**
     * Takes dfs.replication from the Hadoop configuration when it parses to a positive number. An
     * unset, non-positive or unreadable value falls back to the default based on node count.
     * Exceptions are logged, not thrown.
     */
    int getDfsReplication(int dataNodeCount) throws IOException {
        int output = getEmrDefaultDfsReplicaCount(dataNodeCount);

        try {
            // read from hdfs-site.xml
            Configuration conf = HadoopConfigurator.getHadoopConfiguration(eid);
            String v = conf.get("dfs.replication");
            if(v!=null) {
                // A NumberFormatException lands in the catch below; a value of 0 or less falls
                // through to the default.
                output = Integer.parseInt(v);
                if (output > 0) {
                    return output;
                }
            }
        }catch (Exception e) {
            logger.info("Failed to read dfs.replication from hdfs-site.xml : {}",
                        e.getMessage());
        }
        return getEmrDefaultDfsReplicaCount(dataNodeCount);
    }

    /**
     * Examples: 3 nodes give 1, 4 or 9 nodes give 2, and 10 or more give 3.
     */
    static int getEmrDefaultDfsReplicaCount(int dataNodeCount) throws IOException {
        // Default dfs.replication based on the number of core instances:
        // 1 below 4 nodes, 2 below 10 nodes, 3 otherwise.
        int dfsReplication = 3;
        if (dataNodeCount < 4) {
            dfsReplication = 1;
        } else if (dataNodeCount < 10) {
            dfsReplication = 2;
        }
        return dfsReplication;
    }

    /**
     * Formats entries as id or id:timeout, joined by commas. Example: a:20 and b:null give
     * "a:20,b". Entry order follows the map's iteration order.
     */
    public static String prettyPrint(Map<String,Integer> instancesToShrink) {
        if (instancesToShrink.size() == 0)
            return "";

        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String,Integer> > it = instancesToShrink.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String,Integer> e = it.next();
            sb.append(e.getKey());
            if (e.getValue() != null)
                sb.append(":" + e.getValue());
            sb.append(",");
        }
        // Removes the trailing comma. This is safe because the empty map returned earlier.
        sb.setLength(sb.length()-1);
        return sb.toString();
    }

    /**
     * Returns false when any core group's requested count is negative, or when the requested core
     * total is 0 or less. In either case the caller skips all core groups so core nodes are not
     * shrunk to nothing.
     */
    private boolean checkIfCoreGroupsAreSafeToShrink(List<InstanceControllerProtos.InstanceGroupConfiguration> igroups)
            throws IOException {
      int numOfTotalRequestedCoreNodes = 0;
      int numOfTotalActiveCoreNodes = 0;
      for (InstanceControllerProtos.InstanceGroupConfiguration igroup : igroups) {
        if (!igroup.getInstanceGroupRole().equalsIgnoreCase("core")) {
          continue;
        }

        // One negative group rejects all core shrinking at once, even if other core groups are
        // valid.
        if (igroup.getInstanceCount()<0) {
          logger.info("disallow shrinking core instance group below 0 instance, abandon any shrink against core groups");
          return false;
        }

        numOfTotalRequestedCoreNodes += (int) igroup.getInstanceCount();
        String instanceGroupId = igroup.getInstanceGroupId();
        numOfTotalActiveCoreNodes += getNumActiveNodes(instanceGroupId);
      }

      // The active count only appears in the log; the decision depends solely on the requested
      // total.
      if(numOfTotalRequestedCoreNodes <= 0) {
        logger.info("disallow shrinking core instances to 0 instance, assume {}",
                numOfTotalActiveCoreNodes);
        return false;
      }
      return true;
    }

    /**
     * Role names are matched without regard to case. Example: "CORE" and "core" groups are both
     * counted.
     */
    private int getNumOfActiveNodesWithRole(List<InstanceControllerProtos.InstanceGroupConfiguration> igroups, String instanceRole) {
      int numActiveNodes = 0;
      for (InstanceControllerProtos.InstanceGroupConfiguration igroup : igroups) {
        if (!igroup.getInstanceGroupRole().equalsIgnoreCase(instanceRole)) {
          continue;
        }
        numActiveNodes += getNumActiveNodes(igroup.getInstanceGroupId());
      }
      return numActiveNodes;
    }
}
