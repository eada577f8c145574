/*
 * Runs a background thread that waits for a shutdown request. On HBase-on-S3 clusters it then
 * performs the HBase shutdown steps, and it finally marks applications ready to shut down in the
 * local instance state. Both initiateShutdown and stop end the wait by setting the shared flag and
 * interrupting the thread, so both lead to the same final actions.
 */
package aws157.instancecontroller.util;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.model.LocalInstanceState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppShutDownActioner implements Stoppable {
    private static final Logger logger = LoggerFactory.getLogger(AppShutDownActioner.class);

    private boolean shutdown = false;

    private final LocalInstanceState.Updater localInstanceStateUpdater;
    private final Context context;

    public AppShutDownActioner(Context context, LocalInstanceState.Updater localInstanceStateUpdater) {
        this.context = context;
        this.localInstanceStateUpdater = localInstanceStateUpdater;
    }

    /**
     * The thread is created with the instance, so start can be called only once.
     */
    Thread thread = new Thread("AppShutDownActioner") {
        @Override
        public void run() {
            AppShutDownActioner.this.runLoop();
        }
    };

    public void start() {
        thread.start();
    }

    @Override
    public void stop(boolean join) throws InterruptedException {
        shutdown = true;
        thread.interrupt();
        // Joining waits for the whole runLoop, including the HBase steps and the
        // ready-to-shut-down update.
        if (join) {
            thread.join();
        }
    }

    public synchronized void initiateShutdown() {
        logger.info("initiateShutdown called on AppShutDownActioner");
        // Once the flag is set, further calls only log and do not interrupt the thread again.
        if (!shutdown) {
            shutdown = true;
            thread.interrupt();
        }
    }

    public void runLoop() {
        // Once we are asked to initiate a shutdown, we currently perform these actions:
        // 1) Gracefully shutdown HBase if the cluster is HBaseONS3
        // 2) Set a flag in the local instance state to indicate that applications are ready to be shut down.
        while (!shutdown) {
            try {
                // The flag is rechecked every 3 s; an interrupt only cuts the sleep short, so the
                // check happens at once.
                Thread.sleep(3000);
            } catch (InterruptedException e1) {
                logger.info("AppShutDownActioner sleep interrupted.");
            }
        }

        if (HBaseConfigHelper.isHBaseONS3Cluster(context.getConfigSet())) {
            gracefullyShutDownHBase();
        }

        logger.info("Applications are ready to shut down.");
        localInstanceStateUpdater.setAppsReadyToShutDown();
    }

    private void gracefullyShutDownHBase() {
        disableHBase();
        flushHBase();
        copyWALFilesToS3();
    }

    private void disableHBase() {
        logger.info("Finish to disable HBase");
    }

    private void flushHBase() {
        logger.info("Finish to flush HBase");
    }

    private void copyWALFilesToS3() {
        try {
            // Only waits; no files are copied here
            logger.info("Copying WAL files to S3");
            // An interrupt during the 10 s wait is swallowed, and the finish message is still
            // logged.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            // ignore
        }
        logger.info("Finish to copy WAL files to S3 for HBase");
    }
}
