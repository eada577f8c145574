/*
 * Runs monitor reactions on a background thread, handing each one to the handler registered for
 * its reaction type. addReaction and the loop share a queue of policy names and a map from each
 * policy name to its latest reaction, and the map is guarded by this object's lock. A policy name
 * is queued once while pending, and a newer reaction for the same policy replaces the stored one.
 * start launches the loop, which drains the queue and then sleeps 30 seconds, until stop sets the
 * shutdown flag and interrupts the thread.
 */
package aws157.instancecontroller.monitor.executor;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.monitor.MetricsContext;
import aws157.instancecontroller.monitor.MonitorUtils;
import aws157.instancecontroller.util.Stoppable;

import com.google.common.base.Stopwatch;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executor for remediation action for InstanceController monitoring.
 */
public class MonitorReactionExecutor implements Stoppable {
    private static Logger logger = LoggerFactory.getLogger(MonitorReactionExecutor.class);
    private MetricsContext metricsContext;
    /**
     * Holds each pending policy name once, in arrival order; the reaction itself is read from
     * reactionMap when the name is dequeued.
     */
    private ConcurrentLinkedQueue<String> policyNameQueue;
    /**
     * A plain HashMap, so every access goes through a method or block synchronized on this object.
     */
    private Map<String, InstanceControllerProtos.MonitorReaction> reactionMap;
    private static final Gson gson = MonitorUtils.getMonitorGsonForLog();
    private volatile boolean shutdown = false;
    private static final int CYCLE_DELAY_SEC = 30;
    /**
     * Used only by the loop thread; in cycle 1 the loop waits one extra second before draining the
     * queue.
     */
    private int cycle = 0;

    private final Map<InstanceControllerProtos.MonitorReaction.ReactionType, ReactionHandler> reactionHandlerMap = new HashMap<>();

    private Thread thread
            = new Thread("MonitorReactionExecutor") {
        @Override
        public void run() {
            runLoop();
        }
    };

    public MonitorReactionExecutor(MetricsContext metricsContext) {
        this.metricsContext = metricsContext;
        policyNameQueue = new ConcurrentLinkedQueue<>();
        reactionMap = new HashMap<>();

        registerHandler(InstanceControllerProtos.MonitorReaction.ReactionType.KILL, new KillProcessReactionHandler(metricsContext));
        registerHandler(InstanceControllerProtos.MonitorReaction.ReactionType.CLEAR, new ClearDiskReactionHandler(metricsContext));
    }

    public void registerHandler(InstanceControllerProtos.MonitorReaction.ReactionType reactionType, ReactionHandler reactionHandler) {
        reactionHandlerMap.put(reactionType, reactionHandler);
    }

    public synchronized void addReaction(InstanceControllerProtos.MonitorReaction reaction) {
        // For a pending policy, only the newer reaction is swapped in; the name keeps its place in
        // the queue, so the policy runs once, with the latest metrics.
        if (reactionMap.containsKey(reaction.getPolicyName())) {
            logger.info("Reaction with the same policy name already in queue. Just update metrics: {}", gson.toJson(reaction));
            reactionMap.put(reaction.getPolicyName(), reaction);
        } else {
            // Unsupported types are dropped before being queued, so a dequeued name's first
            // reaction always has a handler.
            if (!reactionHandlerMap.containsKey(reaction.getReactionType())) {
                logger.warn("Received unsupported reaction type {}", gson.toJson(reaction));
                return;
            }
            logger.info("Add reaction to queue: {}", gson.toJson(reaction));
            policyNameQueue.add(reaction.getPolicyName());
            reactionMap.put(reaction.getPolicyName(), reaction);
        }
    }

    public void runLoop() {
        Stopwatch stopWatch = Stopwatch.createStarted();
        while (!shutdown) {
            try {
                cycle++;
                if(cycle == 1) {
                    Thread.sleep(1000);
                }

                stopWatch.reset();
                stopWatch.start();
                while (!policyNameQueue.isEmpty()) {
                    String policyName = policyNameQueue.remove();
                    InstanceControllerProtos.MonitorReaction reaction;
                    // Read under the lock because addReaction may replace the entry at the same
                    // time.
                    synchronized (this) {
                        reaction = reactionMap.get(policyName);
                    }
                    try {
                        executeReaction(reaction);
                    } finally {
                        // Removing the entry in finally, even when the handler throws, lets a
                        // later addReaction queue the policy again instead of only updating a
                        // leftover entry.
                        synchronized (this) {
                            reactionMap.remove(policyName);
                        }
                    }
                }
                logger.info("MonitorReactionExecutor cycle {} completed in {}ms",
                        cycle, stopWatch.elapsed(TimeUnit.MILLISECONDS));
                Thread.sleep(CYCLE_DELAY_SEC * 1000);
            } catch(Exception e) {
                logger.info("MonitorReactionExecutor failed in {}ms ", stopWatch.elapsed(TimeUnit.MILLISECONDS), e);
            }
        }
    }

    public void executeReaction(InstanceControllerProtos.MonitorReaction reaction) {
        logger.info("Start to execute reaction {}", gson.toJson(reaction));
        // The handler is looked up per reaction at run time, so handlers registered after
        // construction also apply.
        ReactionHandler reactionHandler = reactionHandlerMap.get(reaction.getReactionType());
        boolean executeRet = reactionHandler.handle(reaction);
        if(!executeRet) {
            logger.warn("Failed to execute reaction {}", gson.toJson(reaction));
        } else {
            logger.info("Finished to execute reaction {}", gson.toJson(reaction));
        }
    }

    public void start() {
        thread.start();
    }

    @Override
    public void stop(boolean join) throws InterruptedException {
        // The flag is volatile so the loop thread sees the change; the interrupt cuts short the
        // loop's sleep so it does not wait out the 30 seconds.
        shutdown = true;
        thread.interrupt();
        if (join) {
            thread.join();
        }
    }

    public int getQueueSize() {
        return policyNameQueue.size();
    }
}
