/*
 * Runs, per instance and policy, a state machine deciding when a reaction is due. Metrics feed one
 * OffendRecord per metric name; checkOffend asks whether all of them offend and moves through
 * NORMAL, BAD, REACTION_SENT and REACTION_ACKED, setReactionSent and setReactionAck advance it,
 * the waiting states fall back to BAD after their timeouts, and any check without an offence
 * resets to NORMAL.
 */
package aws157.instancecontroller.monitor.model;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.monitor.MonitorUtils;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyRecord {
    private static Logger logger = LoggerFactory.getLogger(PolicyRecord.class);

    private String instanceId;
    private boolean isMaster;
    private ReactionPolicy reactionPolicy;
    private long reactionSentTime;
    private long reactionAckTime;
    private long reactionCreateTime;

    /**
     * NORMAL: no sustained offence. BAD: a reaction is due. REACTION_SENT: waiting for an ack.
     * REACTION_ACKED: acknowledged, waiting for the offence to clear.
     */
    static enum PolicyRecordState {
        NORMAL, BAD, REACTION_SENT, REACTION_ACKED
    }

    private static final long REACTION_RESEND_TIMEOUT = 2 * 60 * 1000;
    /**
     * The timeouts are static, so their setters change them for every PolicyRecord; defaults are
     * two minutes to resend an unacknowledged reaction and five minutes after an ack.
     */
    private static long reactionResendTimeout = REACTION_RESEND_TIMEOUT;

    private static final long REACTION_ACK_TIMEOUT = 5 * 60 * 1000;
    private static long reactionAckTimeout = REACTION_ACK_TIMEOUT;

    private static final Gson gson = MonitorUtils.getMonitorGsonForLog();
    private PolicyRecordState state;

    private final Map<String, OffendRecord> offendRecordMap;

    public PolicyRecord(String instanceId, ReactionPolicy reactionPolicy, boolean isMaster) {
        this.instanceId = instanceId;
        this.isMaster = isMaster;
        this.reactionPolicy = reactionPolicy;
        this.offendRecordMap = new HashMap<String, OffendRecord>();
        for (MetricChecker metricChecker : reactionPolicy.getMetricCheckers()) {
            // Records are built once from the policy's checker list; later edits to that list do
            // not reach this record, and two checkers with the same metric name leave only the
            // last one.
            this.offendRecordMap.put(metricChecker.getMetricName(), new OffendRecord(metricChecker));
        }
        this.state = PolicyRecordState.NORMAL;
        this.reactionSentTime = 0;
    }



    synchronized public void updateMetric(InstanceControllerProtos.MonitorMetric metric) {
        synchronized (offendRecordMap) {
            OffendRecord offendRecord = offendRecordMap.get(metric.getName());
            offendRecord.updateMetric(metric);
        }
    }

    /**
     * True only when the policy applies to this instance and every record reports a sustained
     * offence; a policy with no checkers passes the loop and returns true.
     */
    private boolean checkOffendRecords() {
        // Will not issue any replace operation on the master.

        if (reactionPolicy.getReactionType() == InstanceControllerProtos.MonitorReaction.ReactionType.REPLACE && isMaster)
            return false;
        // A null role applies the policy to master and slave alike; otherwise it is skipped on the
        // other role.
        if (reactionPolicy.getInstanceRole() != null) {
            if (((isMaster && reactionPolicy.getInstanceRole().equals(ReactionPolicy.InstanceRole.SLAVE)) ||
                    (!isMaster && reactionPolicy.getInstanceRole().equals(ReactionPolicy.InstanceRole.MASTER)))) {
                return false;
            }
        }
        synchronized (offendRecordMap) {
            for (OffendRecord offendRecord : offendRecordMap.values()) {
                if (!offendRecord.checkOffend()) {
                    return false;
                }
            }
        }
        return true;
    }

    private void resendReaction() {
        // The new reactionCreateTime makes setReactionAck(long) drop acks timed before this
        // resend.
        reactionCreateTime = System.currentTimeMillis();
        state = PolicyRecordState.BAD;
    }

    public boolean checkOffend() {
        synchronized (this) {
            boolean isOffend = checkOffendRecords();
            // Any check without a sustained offence wipes the reaction state, so a later offence
            // starts again from NORMAL.
            if (!isOffend) {
                if (!state.equals(PolicyRecordState.NORMAL))
                    initializeState();
                return false;
            }
            switch (state) {
                case NORMAL:
                    logger.info("Policy record becomes BAD. InstanceId: {} Policy record: {}", instanceId, gson.toJson(this));
                    state = PolicyRecordState.BAD;
                    reactionCreateTime = System.currentTimeMillis();
                    return true;
                case BAD:
                    // BAD returns true on every check until setReactionSent moves it on.
                    return true;
                case REACTION_SENT:
                    // With default timeouts: sent at T, a check at T+1 min returns false, and one
                    // at T+2 min 1 s goes back to BAD and returns true.
                    long sentDuration = System.currentTimeMillis() - reactionSentTime;
                    if (sentDuration > reactionResendTimeout) {
                        logger.info("Reaction times out to ack. Resend the reaction. InstanceId: {} Policy record: {}", instanceId, gson.toJson(this));
                        resendReaction();
                        return true;
                    } else {
                        return false;
                    }
                case REACTION_ACKED:
                    // After an ack, an offence still present is tolerated for the ack timeout
                    // before the reaction is requested again.
                    long ackDuration = System.currentTimeMillis() - reactionAckTime;
                    if (ackDuration > reactionAckTimeout) {
                        logger.info("Reaction times out after acked. Resend the reaction. InstanceId: {} Policy record: {}", instanceId, gson.toJson(this));
                        resendReaction();
                        return true;
                    } else {
                        return false;
                    }
                default:
                    return true;
            }
        }
    }

    public void setReactionSent() {
        synchronized (this) {
            // Only BAD moves on; in any other state this does nothing and keeps the earlier sent
            // time.
            switch (state) {
                case BAD:
                    state = PolicyRecordState.REACTION_SENT;
                    reactionSentTime = System.currentTimeMillis();
                    logger.info("Reaction is sent. InstanceId: {} Policy record: {}", instanceId, gson.toJson(this));
                    break;
                default:
                    break;
            }
        }
    }

    public void setReactionAck(long time) {
        synchronized (this) {
            switch (state) {
                case NORMAL:
                    break;
                default:
                    // Acks timed before the current reaction was created are dropped: with
                    // reactionCreateTime 1000, an ack at 900 is ignored and one at 1000 accepted.
                    // BAD can move straight to REACTION_ACKED.
                    if (time >= reactionCreateTime) {
                        state = PolicyRecordState.REACTION_ACKED;
                        reactionAckTime = System.currentTimeMillis();
                        logger.info("Reaction is acked. InstanceId: {} Policy record: {}", instanceId, gson.toJson(this));
                    }
                    break;
            }
        }
    }

    public void setReactionAck() {
        synchronized (this) {
            switch (state) {
                case NORMAL:
                    break;
                default:
                    // Skips the time comparison and accepts any ack outside NORMAL.
                    state = PolicyRecordState.REACTION_ACKED;
                    reactionAckTime = System.currentTimeMillis();
                    logger.info("Reaction is acked. InstanceId: {} Policy record: {}", instanceId, gson.toJson(this));
                    break;
            }
        }
    }

    private void initializeState() {
        synchronized (this) {
            logger.info("Policy record changed to normal {}", gson.toJson(this));
            state = PolicyRecordState.NORMAL;
            reactionSentTime = 0;
            reactionAckTime = 0;
            reactionCreateTime = 0;
        }
    }

    public String getInstanceId() {
        return instanceId;
    }

    public Map<String, OffendRecord> getOffendRecordMap() {
        // Read-only view: the map cannot be changed through it, but the OffendRecords it returns
        // are the live ones.
        return Collections.unmodifiableMap(offendRecordMap);
    }

    public ReactionPolicy getReactionPolicy() {
        return reactionPolicy;
    }

    public static long getReactionAckTimeout() {
        return reactionAckTimeout;
    }

    public static void setReactionAckTimeout(long reactionAckTimeout) {
        PolicyRecord.reactionAckTimeout = reactionAckTimeout;
    }

    public long getReactionCreateTime() {
        return reactionCreateTime;
    }

    public static void setReactionResendTimeout(long reactionResendTimeout) {
        PolicyRecord.reactionResendTimeout = reactionResendTimeout;
    }
}
