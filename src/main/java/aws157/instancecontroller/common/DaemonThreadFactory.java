/*
 * Creates daemon threads with numbered names and scheduled thread pools built on them. Daemon
 * threads do not keep the JVM running, so pools made here need no shutdown to let the process
 * exit.
 */
package aws157.instancecontroller.common;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public class DaemonThreadFactory implements ThreadFactory {

    /**
     * Guarded by the synchronized newThread, so concurrent callers never get the same number.
     */
    private int count = 0;
    private final String threadNamePrefix;

    public DaemonThreadFactory(String threadNamePrefix) {
        this.threadNamePrefix = threadNamePrefix;
    }

    @Override
    public synchronized Thread newThread(Runnable r) {
        // Pre-increment makes numbering start at 1: prefix "worker" gives "worker-1", then
        // "worker-2".
        return createDaemonThread(threadNamePrefix + "-" + ++count, r);
    }

    public static Thread createDaemonThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setName(name);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Each pool gets its own factory, so thread numbering restarts at 1 for every pool.
     */
    public static ScheduledExecutorService createDaemonpool(String threadpoolName, int workerCount) {
        return Executors.newScheduledThreadPool(
            workerCount,
            new DaemonThreadFactory(threadpoolName));
    }
}
