/*
 * Forwards heartbeats to a HeartbeatWatcher only when progress has been recorded since the last
 * heartbeat: workers call checkpoint, and a periodic run compares the two timestamps.
 */
package aws157.logpusher;

import aws157.instancecontroller.common.HeartbeatWatcher;

import java.util.concurrent.atomic.AtomicLong;

public class LogPusherHeartBeat implements Runnable {
    private long lastHeartbeatTime;
    private AtomicLong lastProgressTime;
    private HeartbeatWatcher logsWatcher;

    public LogPusherHeartBeat(HeartbeatWatcher logsWatcher) {
        this.logsWatcher = logsWatcher;
        this.lastHeartbeatTime = -1;
        // Progress starting at 0 and the last heartbeat at -1 make the first run send a heartbeat
        // before any checkpoint.
        this.lastProgressTime = new AtomicLong(0);
    }

    public void checkpoint() {
        lastProgressTime.set(System.currentTimeMillis());
    }

    public void run() {
        if (lastProgressTime.get() > lastHeartbeatTime) {
            logsWatcher.heartbeat();
            lastHeartbeatTime = System.currentTimeMillis();
        }
    }
}
