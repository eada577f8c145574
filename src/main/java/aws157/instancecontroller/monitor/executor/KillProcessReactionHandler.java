/*
 * Kills the processes behind a monitor reaction's metrics in repeated rounds. It stops when
 * nothing is left to kill, when the health monitor reports the metrics back to normal, or when the
 * round limit is reached. Each round maps every metric to processes through the instance metric
 * profile, sends a kill to each one, then asks the health monitor to recheck. A metric owned by
 * InstanceController sets a shared shutdown flag instead of adding a process. After the rounds
 * end, evaluateShutdown exits the JVM if that flag is set.
 */
package aws157.instancecontroller.monitor.executor;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.monitor.MetricsContext;
import aws157.instancecontroller.monitor.MonitorUtils;
import aws157.instancecontroller.monitor.model.profile.ProcessesInfo;
import aws157.instancecontroller.util.ProcessRunner;
import aws157.instancecontroller.util.StringUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KillProcessReactionHandler extends ReactionHandler{
    private static final Logger logger = LoggerFactory.getLogger(KillProcessReactionHandler.class);
    private boolean isShutDown = false;
    private static final Gson gson = MonitorUtils.getMonitorGsonForLog();
    /**
     * Caps the kill rounds per reaction so a metric that never recovers cannot keep handle
     * looping.
     */
    private static final int MAX_KILL_ROUND_NUM = 10;

    public KillProcessReactionHandler(MetricsContext metricsContext) {
        super(metricsContext);
    }

    @Override
    public boolean handle (InstanceControllerProtos.MonitorReaction reaction) {
        int roundCount = 0;
        boolean stopKilling = false;
        while ((!stopKilling)) {
            logger.info("Kill round {} for reaction {}", roundCount, gson.toJson(reaction));
            stopKilling = this.killOneRound(reaction);
            // The limit check follows the round and comes before the increment, so up to 11 rounds
            // run (indexes 0 through 10), and the warning then logs a roundCount of 10.
            if (roundCount >= MAX_KILL_ROUND_NUM) {
                break;
            }
            roundCount++;
        }
        // Runs only after all rounds, so processes picked in this reaction are killed first; if a
        // metric was owned by InstanceController this call ends the JVM and handle never returns.
        this.evaluateShutdown(reaction);
        if (stopKilling) {
            logger.info("Finish to kill process for reaction {}", gson.toJson(reaction));
        } else {
            logger.warn("Not Finish to kill process after try for {} rounds for reaction {} ", roundCount, gson.toJson(reaction));
        }
        return stopKilling;
    }

    /**
     * Kills one round of the processes related to the metrics in the reaction.
     * @param reaction the MonitorReaction assigned
     * @return true if there was nothing left to kill, or if all the metrics checked in this reaction have returned to normal
     */
    private boolean killOneRound(InstanceControllerProtos.MonitorReaction reaction) {
        List<ProcessesInfo.ProcessInfo> toKillProcesses = new ArrayList<>();
        for(InstanceControllerProtos.MonitorMetric metric: reaction.getMetricsList()){
            toKillProcesses.addAll(this.getToKillProcessByMetric(metric));
        }
        // The list is empty when no metric maps to a killable process, including when the only
        // owner is InstanceController, so the round counts as finished without asking the health
        // monitor.
        if (toKillProcesses.size() == 0){
            return true;
        }
        for (ProcessesInfo.ProcessInfo processInfo : toKillProcesses) {
            this.killProcess(processInfo);
        }
        // The time is taken after every kill of this round has been sent and is passed to the
        // health monitor's recheck.
        long reactionExecuteTime = System.currentTimeMillis();
        return metricsContext.getHealthMonitor().checkMetricsBackToNormal(reaction, reactionExecuteTime);
    }

    /**
     * Get the processes that need to be killed for the metric.
     *
     * For the customer CPU and memory top metrics only the top process is killed.
     * For other metrics the process owning the metric is killed if its config allows it;
     * if the owner is the InstanceController itself, a shutdown is flagged instead.
     */
    protected List<ProcessesInfo.ProcessInfo> getToKillProcessByMetric(InstanceControllerProtos.MonitorMetric metric){
        List<ProcessesInfo.ProcessInfo> toKillProcesses = new ArrayList<>();
        ProcessesInfo processesInfo = metricsContext.getInstanceMetricProfile().getProcessesInfo();
        switch (metric.getName()){
            case "Customer-CPU-Top10":
                // Only the first entry of the top-10 list is taken, so each round kills at most
                // one process per top-10 metric.
                if (processesInfo.getCustomerCPUTop10Procs().size() != 0){
                    toKillProcesses.add(processesInfo.getCustomerCPUTop10Procs().get(0));
                }
                break;
            case "Customer-Memory-Top10":
                if (processesInfo.getCustomerMEMTop10Procs().size() != 0){
                    toKillProcesses.add(processesInfo.getCustomerMEMTop10Procs().get(0));
                }
                break;
            default:
                // Other metrics resolve to the name of their owning process, then to its entry in
                // the process map; a metric with no owner, no map entry or no config adds nothing.
                String processName = metricsContext.getInstanceMetricProfile().getMetricOwner(metric.getName());
                if (!StringUtils.isNullOrEmpty(processName)) {
                    ProcessesInfo.ProcessInfo processInfo = metricsContext.getInstanceMetricProfile().getProcessesInfo().getProcessInfoMap().get(processName);
                    if (processInfo != null && processInfo.getConfig() != null) {
                        // A kill happens only when the process config allows it; otherwise only a
                        // warning is logged.
                        if (processInfo.getConfig().isAllowKill()) {
                            // The controller does not kill itself here; it sets the flag that
                            // evaluateShutdown acts on after the rounds.
                            if (processName.equals("InstanceController")) {
                                isShutDown = true;
                            } else {
                                if (processInfo != null) {
                                    toKillProcesses.add(processInfo);
                                }
                            }
                        } else {
                            logger.warn("Reaction try to kill process {} pid {} but it is not allowed by the proc.conf. metric :{}",
                                    processName, processInfo.getPid(), gson.toJson(metric));
                        }
                    }
                }
        }
        return toKillProcesses;
    }

    /**
     * Kill a process by its pid, trying up to three times.
     */
    private boolean killProcess(ProcessesInfo.ProcessInfo processInfo) {
        String pid = processInfo.getPid();
        String processName = processInfo.getName();
        int tryCount = 0;
        boolean succ = false;
        try {
            // Allows up to three attempts with a one-second pause after each failure; any
            // exception from the command counts as a failure, and false is returned when all three
            // fail.
            while (tryCount < 3) {
                try {
                    ProcessRunner.execSimpleCmd("sudo kill " + pid);
                    logger.info("Killed process: {} {} ", processName, pid);
                    succ = true;
                    break;
                } catch (Exception e) {
                    logger.warn("Failed to kill process: {} {} tryCount={} {}", processName, pid, tryCount, e);
                    tryCount++;
                    Thread.sleep(1000);
                }
            }
        } catch (InterruptedException e) {
            logger.warn("Interrupted when killing process: {} {} tryCount={} {}", processName, pid, tryCount, e);
            // Restores the interrupt flag for the caller; the remaining attempts are abandoned and
            // false is returned.
            Thread.currentThread().interrupt();
        }
        return succ;
    }

    private void evaluateShutdown(InstanceControllerProtos.MonitorReaction reaction) {
        if(isShutDown) {
            logger.info("Shutting down instance controller due to reaction {}", gson.toJson(reaction));
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }
            // Exits the whole JVM with status 1 after a one-second pause.
            System.exit(1);
        }
    }

    /**
     * Reports whether any metric handled so far was owned by InstanceController; no code here
     * clears the flag.
     */
    public boolean isShutDown() {
        return this.isShutDown;
    }
}
