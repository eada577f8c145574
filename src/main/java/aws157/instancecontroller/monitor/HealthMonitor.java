/*
 * Tracks instance health against reaction policies read from JSON, where each policy lists metric
 * checkers and is indexed by each checked metric name. updateMetric feeds reported metrics into
 * per-instance, per-policy PolicyRecords and keeps the latest value of every metric;
 * checkReactions then scans the records and swaps in a fresh map from instance id to the reactions
 * of offending policies. The reaction ack and sent methods mark records once reactions are
 * handled, and checkMetricsBackToNormal polls MetricsContext after a reaction to see whether the
 * checked metrics recovered. Per-instance inner maps are guarded by synchronizing on the map
 * object, while the reaction map swap uses a read-write lock shared with callers.
 */
package aws157.instancecontroller.monitor;

import aws157.instancecontroller.InstanceControllerProtos.MonitorMetric;
import aws157.instancecontroller.InstanceControllerProtos.MonitorReaction;
import aws157.instancecontroller.monitor.model.MetricChecker;
import aws157.instancecontroller.monitor.model.PolicyRecord;
import aws157.instancecontroller.monitor.model.ReactionPolicy;
import aws157.instancecontroller.util.FileUtils;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthMonitor {
  private static Logger logger = LoggerFactory.getLogger(HealthMonitor.class);
  /**
   * Instance id to (policy name to PolicyRecord); the inner HashMaps are not thread-safe, so every
   * walk or change of one happens inside synchronized on that inner map.
   */
  private final ConcurrentMap<String, Map<String, PolicyRecord>> instancePolicyRecordMap = new ConcurrentHashMap<>();
  /**
   * Latest metric per name for each instance; a newer report under the same name replaces the
   * older one.
   */
  private final ConcurrentMap<String, Map<String, MonitorMetric>> instanceMetricMap = new ConcurrentHashMap<>();
  // map for metrics name to reaction policies.
  private Map<String, Collection<ReactionPolicy>> metricToReactionPolicyMap = new HashMap<>();
  // map for instance id to a collection of reactions.
  private Map<String, Collection<MonitorReaction>> reactionMap = new HashMap<>();
  /**
   * Most recently parsed policy set; getReactionPolicies returns its policyList, and the
   * constructor fills it before any other call.
   */
  private ReactionPolicy.ReactionPolicies reactionPolicies;
  /**
   * Policy name to policy, read by checkMetricsBackToNormal; when two loaded policies share a
   * name, the later one replaces the earlier.
   */
  private Map<String, ReactionPolicy> reactionPolicyMap = new HashMap<>();
  /**
   * Guards the swap of reactionMap; handed out by getReactionMapLock so readers can hold the read
   * lock while they use getReactionMap.
   */
  private final ReadWriteLock reactionMapLock = new ReentrantReadWriteLock();

  private static final String REACTION_CONF_FILE_NAME = "reaction-policies.json";
  /**
   * A policy file at this path on disk takes precedence over the copy bundled as a classpath
   * resource at REACTION_POLICIES_JSON_PATH.
   */
  private static final File DEFAULT_REACTION_CONF_FILE_PATH = new File("/emr/instance-controller/lib", REACTION_CONF_FILE_NAME);
  public static final String REACTION_POLICIES_JSON_PATH = "/monitor/" + REACTION_CONF_FILE_NAME;
  private static final Gson gson = MonitorUtils.getPrettyGsonForDumpInstanceState();
  private static final Gson gsonLog = MonitorUtils.getMonitorGsonForLog();
  private MetricsContext metricsContext;
  /**
   * Wait between polls for a fresh metric; with MAX_WAIT_ROUND of 12 the default wait per checker
   * is at most 12 * 10 s = 120 s.
   */
  private static final long CHECK_METRIC_UPDATE_INTERVAL = 10 * 1000L;
  private static final long MAX_WAIT_ROUND = 12;
  private long maxWaitRound = MAX_WAIT_ROUND;

  public HealthMonitor(MetricsContext metricsContext) {
    // Policies load first, so a missing or unparsable policy source makes the constructor throw a
    // RuntimeException.
    loadDefaultMinMaxPolicies();
    this.metricsContext = metricsContext;
  }

  /**
   * Load policies into maps after reading data from reactionPolicies.
   */
  private void loadMinMaxReactionPoliciesFromObj() {
    // The index is built in a local map and assigned at the end, so readers see either the old or
    // the complete new index. Example: policy P1 checks metrics A and B and P2 checks A, giving A
    // -> [P1, P2] and B -> [P1].
    Map<String, Collection<ReactionPolicy>> newMetricToReactionPolicyMap = new HashMap<>();
    for (ReactionPolicy reactionPolicy : reactionPolicies.policyList) {
      for (MetricChecker metricChecker : reactionPolicy.getMetricCheckers()) {
        if (!newMetricToReactionPolicyMap.containsKey(metricChecker.getMetricName())) {
          newMetricToReactionPolicyMap.put(metricChecker.getMetricName(), new ArrayList<ReactionPolicy>());
        }
        newMetricToReactionPolicyMap.get(metricChecker.getMetricName()).add(reactionPolicy);
      }
      reactionPolicyMap.put(reactionPolicy.getPolicyName(), reactionPolicy);
    }
    metricToReactionPolicyMap = newMetricToReactionPolicyMap;
  }
  /**
   * Reads the disk file if it exists, else the classpath resource; any failure is logged with its
   * cause and rethrown as a RuntimeException carrying only the message.
   */
  public void loadDefaultMinMaxPolicies() {
    if (DEFAULT_REACTION_CONF_FILE_PATH.exists()) {
      try {
        reactionPolicies = gson.fromJson(FileUtils.readFile(DEFAULT_REACTION_CONF_FILE_PATH), ReactionPolicy.ReactionPolicies.class);
        loadMinMaxReactionPoliciesFromObj();
      } catch (Exception e) {
        logger.error("Failed to read default min-max reaction policies from file.", e);
        throw new RuntimeException(e.getMessage());
      }
    } else {
      try (InputStreamReader reader = new InputStreamReader(HealthMonitor.class.getResourceAsStream(REACTION_POLICIES_JSON_PATH))) {
        reactionPolicies = gson.fromJson(reader, ReactionPolicy.ReactionPolicies.class);
        loadMinMaxReactionPoliciesFromObj();
      } catch (Exception e) {
        logger.error("Failed to read default min-max reaction policies from resource.", e);
        throw new RuntimeException(e.getMessage());
      }
    }
  }

  /**
   * Parse errors from the JSON are not caught and reach the caller. Existing PolicyRecords are
   * keyed by policy name and keep the policy object they were created with.
   */
  public void loadMinMaxReactionPoliciesFromString(String json) {
    reactionPolicies = gson.fromJson(json, ReactionPolicy.ReactionPolicies.class);
    loadMinMaxReactionPoliciesFromObj();
  }

  /**
   * The per-instance maps are created lazily with putIfAbsent, so concurrent first calls for one
   * instance end up sharing the same map. The policy-record map is locked before the metric map;
   * keep that order if other code ever needs both.
   */
  public void updateMetric(String instanceId, final Collection<MonitorMetric> metrics, boolean isMaster) {
    // create metric history record for instance if there is none.
    instancePolicyRecordMap.putIfAbsent(instanceId, new HashMap<>());
    logger.debug("Update metric for instance:{} : {}", instanceId, gsonLog.toJson(metrics));
    Map<String, PolicyRecord> policyRecordMap = instancePolicyRecordMap.get(instanceId);
    instanceMetricMap.putIfAbsent(instanceId, new HashMap<String, MonitorMetric>());
    Map<String, MonitorMetric> metricMap = instanceMetricMap.get(instanceId);
    synchronized (policyRecordMap) {
      synchronized (metricMap){
        for (MonitorMetric metric: metrics) {
          // A metric that no policy checks is still stored in metricMap but updates no
          // PolicyRecord.
          if (metricToReactionPolicyMap.containsKey(metric.getName())) {
            for (ReactionPolicy reactionPolicy: metricToReactionPolicyMap.get(metric.getName())) {
              // if no policyRecord for a reaction policy, create one.
              if (!policyRecordMap.containsKey(reactionPolicy.getPolicyName())) {
                // isMaster is captured only when the record is created; later calls with a
                // different flag leave the record unchanged.
                policyRecordMap.put(reactionPolicy.getPolicyName(), new PolicyRecord(instanceId, reactionPolicy, isMaster));
              }
              // A metric checked by several policies updates the record of each of them.
              policyRecordMap.get(reactionPolicy.getPolicyName()).updateMetric(metric);
            }
          }
          metricMap.put(metric.getName(), metric);
        }
      }
    }
  }


  /**
   * Check all metric and construct all reactions into a map.
   */

  public void checkReactions() {
    // Each call rebuilds the whole map, so an instance appears only if at least one record offends
    // now; earlier reactions for instances that no longer offend disappear.
    Map<String, Collection<MonitorReaction>> newReactionMap = new HashMap<>();
    for (String instanceId: instancePolicyRecordMap.keySet()) {
      Map<String, PolicyRecord> instanceMetricHistoryMap = instancePolicyRecordMap.get(instanceId);
      Collection<MonitorReaction> reactions = new ArrayList<MonitorReaction>();
      // Holding the instance's record-map lock blocks updateMetric for that instance while its
      // records are checked.
      synchronized (instanceMetricHistoryMap) {
        for (PolicyRecord policyRecord: instanceMetricHistoryMap.values()) {
          if (policyRecord.checkOffend()) {
            MonitorReaction reaction = MonitorReactionFactory.createMonitorReaction(instanceId, policyRecord);
            logger.info("Add reaction to reactionMap. {} {}", instanceId, gsonLog.toJson(reaction));
            reactions.add(reaction);
          }
        }
      }
      if (!reactions.isEmpty()) {
        newReactionMap.put(instanceId, reactions);
      }
    }
    // Change reactionMap at the end.
    reactionMapLock.writeLock().lock();
    try {
      reactionMap = newReactionMap;
    } finally {
      reactionMapLock.writeLock().unlock();
    }
  }

  /**
   * Notify all records that the reactions are acknowledged.
   */
  public void setReactionAck(long lastMonitorReactionExecuteTime) {

    // Passes the same execute time to every record of every instance, each inner map locked in
    // turn.
    for (Map<String, PolicyRecord> policyRecordMap : instancePolicyRecordMap.values()) {
      synchronized (policyRecordMap) {
        for (PolicyRecord policyRecord : policyRecordMap.values()) {
          policyRecord.setReactionAck(lastMonitorReactionExecuteTime);
        }
      }
    }
  }

  public void setReactionAck(MonitorReaction reaction) {
    // Expects a record for the reaction's instance and policy; Map.get returns null for either
    // missing key.
    instancePolicyRecordMap.get(reaction.getInstanceId()).get(reaction.getPolicyName()).setReactionAck();
  }

  public void setReactionSent(MonitorReaction reaction) {
    instancePolicyRecordMap.get(reaction.getInstanceId()).get(reaction.getPolicyName()).setReactionSent();
  }


  /**
   * Returns an instance metric history map. Returns unmodifiableMap.
   * @return
   */
  public Map<String, Map<String, PolicyRecord>> getInstancePolicyRecordMap() {
    // Only the outer map is wrapped; the inner maps are the live ones, so callers should
    // synchronize on them while reading.
    return Collections.unmodifiableMap(instancePolicyRecordMap);
  }

  /**
   * Returns an instance metric map. Returns unmodifiableMap.
   * @return
   */
  public Map<String, Map<String, MonitorMetric>> getInstanceMetricMap() {
    return Collections.unmodifiableMap(instanceMetricMap);
  }

  public Map<String, ReactionPolicy> getReactionPolicyMap() {
    return Collections.unmodifiableMap(reactionPolicyMap);
  }

  /**
   * Returns an metric to reaction policies map. Returns unmodifiableMap.
   * @return
   */
  public Map<String, Collection<ReactionPolicy>> getMetricToReactionPolicyMap() {
    return Collections.unmodifiableMap(metricToReactionPolicyMap);
  }

  /**
   * Returns an instance id to monitor reactions map. Returns unmodifiableMap.
   * @return
   */
  public Map<String, Collection<MonitorReaction>> getReactionMap() {
    // Wraps the map current at call time; a later checkReactions swaps in a new map, and this view
    // keeps showing the old one.
    return Collections.unmodifiableMap(reactionMap);
  }

  /**
   * Return the reaction policies
   * @return
   */
  public List<ReactionPolicy> getReactionPolicies() {
    return Collections.unmodifiableList(reactionPolicies.policyList);
  }

  public ReadWriteLock getReactionMapLock() {
    return reactionMapLock;
  }

  /**
   * Returns False if the offend metrics are still not normal after the reaction
   * was executed and metric returned updated metrics.
   *
   * @param reaction            - Reaction trying to take.
   * @param reactionExecuteTime - Executed time.
   * @return
   */
  public boolean checkMetricsBackToNormal(MonitorReaction reaction, long reactionExecuteTime) {
    // An unknown policy name is treated as already back to normal.
    if (!reactionPolicyMap.containsKey(reaction.getPolicyName())) {
      logger.warn("Policy name not found. {}", reaction.getPolicyName());
      return true;
    }
    ReactionPolicy reactionPolicy = reactionPolicyMap.get(reaction.getPolicyName());
    boolean ifBackToNormal = true;
    try {
      // Checkers run one after another and waitRound restarts for each, so with two checkers and
      // defaults the call can block up to 2 * 120 s = 240 s.
      for (MetricChecker metricChecker : reactionPolicy.getMetricCheckers()) {
        int waitRound = 0;
        while (true) {
          // Reads the current value from MetricsContext's metric profile, not from
          // instanceMetricMap.
          MonitorMetric lastestMetric = metricsContext.getInstanceMetricProfile().getMetrics().get(metricChecker.getMetricName());
          // first check if metrics have been updated since the reaction executed.
          boolean ifUpdatedSinceReactionExecuted = lastestMetric.getTime() > reactionExecuteTime;
          if (!ifUpdatedSinceReactionExecuted) {
            // 12 rounds means 2 minutes. (12 * 10 second)
            if (waitRound < maxWaitRound) {
              logger.info(
                      "Wait the metric {} to update. round {}", metricChecker.getMetricName(), waitRound);
              // wait several rounds for newer metric.
              Thread.sleep(CHECK_METRIC_UPDATE_INTERVAL);
              waitRound++;
              continue;
            } else {
              // After the timeout the loop falls through with no fresh value, skips the offend
              // check and breaks, so this checker counts as normal.
              logger.warn(
                      "Wait the metric {} to update timeout. total round {}", metricChecker.getMetricName(), waitRound);
            }
          }
          // if updated time > reaction time and metric still offends then we conclude the metric is not
          // back to normal.
          if (ifUpdatedSinceReactionExecuted && metricChecker.checkOffend(lastestMetric)) {
            // Returns at the first checker whose fresh value still offends; later checkers are not
            // examined.
            ifBackToNormal = false;
            return ifBackToNormal;
          }
          // exit when no offending found.
          break;
        }
      }
    } catch (InterruptedException e) {
      // when interrupted, just treat it as metric got normal.
      Thread.currentThread().interrupt();
      // The interrupt flag is restored before returning, so the caller's thread still sees the
      // interruption.
      ifBackToNormal = true;
    }
    return ifBackToNormal;
  }

  public long getMaxWaitRound() {
    return maxWaitRound;
  }

  public void setMaxWaitRound(long maxWaitRound) {
    this.maxWaitRound = maxWaitRound;
  }
}
