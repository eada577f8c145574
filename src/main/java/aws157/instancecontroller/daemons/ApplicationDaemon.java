/*
 * Base class for background daemons that each own one scheduled executor pool, built from the
 * daemon's name and thread count when the daemon is constructed. Subclasses put their work on that
 * pool in start(). stop() and stopNow() shut the pool down, and isStopped() and isTerminated()
 * report its shutdown and terminated flags.
 */
package aws157.instancecontroller.daemons;

import aws157.instancecontroller.common.DaemonThreadFactory;
import aws157.instancecontroller.util.Stoppable;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ApplicationDaemon implements Stoppable {
    private static final Logger log = LoggerFactory.getLogger(ApplicationDaemon.class);

    protected final ScheduledExecutorService scheduler;

    private final String name;

    public abstract void start();

    protected ApplicationDaemon(final String name, final int threadCount) {
        this.name = name;
        scheduler = DaemonThreadFactory.createDaemonpool(name, threadCount);
    }

    /**
     * Check if the underlying scheduler is terminated.
     */
    public boolean isTerminated() {
        return scheduler.isTerminated();
    }

    /**
     * @return true if the daemon is stopped.
     */
    public boolean isStopped() {
        return scheduler.isShutdown();
    }

    /**
     * Wait until underlying scheduler has gracefully stopped.
     */
    public void stop() throws InterruptedException {
        stop(true);
    }

    @Override
    public void stop(boolean waitUntilStopped) throws InterruptedException {
        // Returns at once if shutdown was already requested, so a second call neither waits nor
        // logs, even when the first call did not wait.
        if (isStopped()) return;
        scheduler.shutdown();
        /* wait for graceful stop */
        boolean done = false;
        // Polls in 15-second slices until every task has finished; when waitUntilStopped is false
        // the loop never runs and the call returns right after shutdown().
        while (waitUntilStopped && !done) {
            try {
                done = scheduler.awaitTermination(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                log.error("Daemon " + name + " failed to stop cleanly", e);
                // Restores the interrupt flag so callers up the stack still see the interruption.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void stopNow() {
        // Skips the call only once the pool has fully terminated; a pool that is shut down but
        // still running tasks is still interrupted.
        if (isTerminated()) return;
        List<Runnable> failedTasks = scheduler.shutdownNow();
        if (!failedTasks.isEmpty()) {
            log.warn("{} stopped forcefully, {} pending tasks in the queue",
                    name, failedTasks.size());
        }
    }

    public String getName() {
        return name;
    }
}
