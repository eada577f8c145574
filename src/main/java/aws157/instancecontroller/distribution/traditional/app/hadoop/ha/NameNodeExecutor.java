/*
 * Runs a NameNode that is one of a pair sharing HDFS metadata. It decides, across nodes, which one
 * formats HDFS and which one bootstraps from it. prepare blocks in waitForHDFSToBeFormatted, which
 * holds a FORMAT_DFS lock and reads and writes a shared NOT_STARTED/PERFORMING/FINISHED state
 * through the coordination protocol. It then formats or bootstraps locally and sets dfsFormatted.
 * start refuses to run until that flag is set, so prepare must complete first. reconfigure
 * restarts the process around a shared-edits initialization done under a separate FORMAT_JN lock
 * with retries.
 */
package aws157.instancecontroller.distribution.traditional.app.hadoop.ha;

import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.HadoopConfigurator;
import aws157.instancecontroller.common.HadoopConnector;
import aws157.instancecontroller.distribution.api.CoordinationProtocol;
import aws157.instancecontroller.distribution.traditional.app.hadoop.ComponentActionState;
import aws157.instancecontroller.distribution.traditional.app.hadoop.DfsActionCode;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopComponentExecutor;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopComponentType;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopServerComponentExecutor;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NameNodeExecutor extends HadoopServerComponentExecutor {

    private static Logger log = LoggerFactory.getLogger(NameNodeExecutor.class);

    /**
     * Pause between attempts in waitForHDFSToBeFormatted, applied only while dfsFormatted is still
     * false.
     */
    private static long NAMENODE_FORMAT_CHECK_INTERVAL_MILLIS = 500L;
    /**
     * Limits handed to componentExecutorCaller, which runs the shared-edits initialization in
     * initializeSharedEdits.
     */
    private static final long EXECUTOR_CALLER_MAX_SLEEP_MS = 10000L;
    private static final int EXECUTOR_CALLER_MAX_ATTEMPTS = 60;

    /**
     * Set only after this node has formatted or bootstrapped, or through setDfsFormatted. start
     * checks it.
     */
    private boolean dfsFormatted = false;

    private HadoopComponentExecutor.ComponentExecutorCaller componentExecutorCaller = new HadoopComponentExecutor.ComponentExecutorCaller(
            EXECUTOR_CALLER_MAX_SLEEP_MS, EXECUTOR_CALLER_MAX_ATTEMPTS);

    public NameNodeExecutor(CoordinationProtocol coordinationProtocol) {
        super(HadoopComponentType.NameNode.getAppName(), HadoopComponentType.NameNode.name(),
                HadoopComponentType.NameNode.getAlias(), coordinationProtocol);
    }

    protected void setDfsFormatted(boolean dfsFormatted) {
        this.dfsFormatted = dfsFormatted;
    }

    /**
     * The VERSION file under the first dfs.data.dir entry decides what happens. For
     * "/mnt/d,/mnt1/d" the code checks /mnt/d/current/VERSION. If the file is missing, every
     * listed directory is deleted, recreated and chmodded, and then the NameNode is formatted. If
     * it exists, nothing is touched, so existing data survives a rerun.
     */
    protected static void formatMasterDfs(ExtraInstanceData extraInstanceData, final HadoopConnector connector) throws IOException {
        String[] dfsDataDirList = getHadoopConfiguration(extraInstanceData).get("dfs.data.dir").split(",");
        File firstDfsDataDir = new File(dfsDataDirList[0]);

        File firstDfsVersionFile = new File(firstDfsDataDir, "/current/VERSION");
        if (!firstDfsVersionFile.exists()) {
            log.info("Formatting DFS because dfsVersionFile '{}' doesn't exist", firstDfsVersionFile);
            log.info("DFS data dir is '{}'", firstDfsDataDir);
            for (String dfsDataDirString : dfsDataDirList) {
                File dfsDataDir = new File(dfsDataDirString);
                FileUtils.deleteQuietly(dfsDataDir);
                // A failed mkdir is only logged; the loop and the format go ahead regardless.
                boolean isSuccess = dfsDataDir.mkdir();
                log.info("mkdir {} {}", dfsDataDirString, isSuccess);
                HadoopConfigurator.chmodDfsDir(dfsDataDirString);
            }

            connector.formatNameNode();
        } else {
            log.info("Not formatting DFS because DFS version file '{}' already exists", firstDfsVersionFile);
        }
    }

    /**
     * Runs through componentExecutorCaller with the FORMAT_JN lock held, so only one lock holder
     * initializes shared edits at a time. The lock is released in finally even when initialization
     * throws. A failed release is logged rather than rethrown, so it cannot hide the call's own
     * outcome. If acquireLock throws, lockToken stays null and no release is attempted.
     */
    protected void initializeSharedEdits(final HadoopConnector connector) throws IOException {
        componentExecutorCaller.call(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String lockToken = null;
                try {
                    lockToken = getCoordinationProtocol().acquireLock(DfsActionCode.FORMAT_JN.name());
                    log.info("start to initialize shared edits...");
                    connector.initializeSharedEdits();
                    log.info("Finished initializing shared edits");
                    return true;
                } finally {
                    if (lockToken != null) {
                        try {
                            getCoordinationProtocol().releaseLock(DfsActionCode.FORMAT_JN.name(), lockToken);
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Uses the same VERSION-file test and directory reset as formatMasterDfs, but then calls
     * bootstrapStandby instead of formatting. Here the mkdir result is not even logged.
     */
    protected static void bootstrapMasterDfs(ExtraInstanceData extraInstanceData, HadoopConnector connector) throws IOException {
        String[] dfsDataDirList = getHadoopConfiguration(extraInstanceData).get("dfs.data.dir").split(",");
        File firstDfsDataDir = new File(dfsDataDirList[0]);

        File firstDfsVersionFile = new File(firstDfsDataDir, "/current/VERSION");
        if (!firstDfsVersionFile.exists()) {
            log.info("Formatting DFS because dfsVersionFile '{}' doesn't exist", firstDfsVersionFile);
            log.info("DFS data dir is '{}'", firstDfsDataDir);
            for (String dfsDataDirString : dfsDataDirList) {
                File dfsDataDir = new File(dfsDataDirString);
                FileUtils.deleteQuietly(dfsDataDir);
                dfsDataDir.mkdir();

                HadoopConfigurator.chmodDfsDir(dfsDataDirString);
            }

            connector.bootstrapStandby();
            log.info("Finished bootstrapping DFS");

        } else {
            log.info("Not formatting DFS because DFS version file '{}' already exists", firstDfsVersionFile);
        }
    }

    /**
     * Loops until dfsFormatted is true, taking the FORMAT_DFS lock on each pass and keeping it for
     * the whole format or bootstrap. All exceptions are logged and swallowed, so the method
     * returns only on success or leaves with InterruptedException from the sleep. It is
     * synchronized on this executor.
     */
    protected synchronized void waitForHDFSToBeFormatted(Context context) throws InterruptedException {
        while (!dfsFormatted) {
            String lockToken = null;
            try {
                lockToken = getCoordinationProtocol().acquireLock(DfsActionCode.FORMAT_DFS.name());
                log.info("Try to get FORMAT_DFS state");

                final String data = getCoordinationProtocol().getData(DfsActionCode.FORMAT_DFS.name());
                ComponentActionState state;
                // Null or empty data means no node has started formatting. An unknown value makes
                // valueOf throw; that is caught below and retried after the sleep.
                if (Strings.isNullOrEmpty(data)) {
                    state = ComponentActionState.NOT_STARTED;
                } else {
                    state = ComponentActionState.valueOf(data);
                }

                switch (state) {
                    case NOT_STARTED:
                        // PERFORMING is written before formatting and FINISHED after. If the
                        // format throws, the state stays PERFORMING and the next pass takes the
                        // PERFORMING branch.
                        getCoordinationProtocol().saveData(DfsActionCode.FORMAT_DFS.name(),
                                ComponentActionState.PERFORMING.name());
                        log.info("DFS is not formatted, formatting DFS...");
                        formatMasterDfs(context.getExtraInstanceData(), hadoopConnector);
                        getCoordinationProtocol().saveData(DfsActionCode.FORMAT_DFS.name(),
                                ComponentActionState.FINISHED.name());
                        dfsFormatted = true;
                        break;
                    case PERFORMING:
                        // The lock is held throughout a format, so this state is only seen after
                        // an earlier attempt stopped before writing FINISHED. The format is then
                        // run again.
                        log.info("DFS stuck in formatting state, formatting DFS again...");
                        formatMasterDfs(context.getExtraInstanceData(), hadoopConnector);
                        getCoordinationProtocol().saveData(DfsActionCode.FORMAT_DFS.name(),
                                ComponentActionState.FINISHED.name());
                        dfsFormatted = true;
                        break;
                    case FINISHED:
                        // Reached only by a node whose flag is still false, because the node that
                        // formats exits the loop at once. That node bootstraps from the formatted
                        // one.
                        log.info("DFS has been formatted, bootstrapping DFS on the standby name node");
                        bootstrapMasterDfs(context.getExtraInstanceData(), hadoopConnector);
                        dfsFormatted = true;
                        break;
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            } finally {
                if (lockToken != null) {
                    try {
                        getCoordinationProtocol().releaseLock(DfsActionCode.FORMAT_DFS.name(), lockToken);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
                // After success the loop exits without waiting; otherwise it waits 500 ms before
                // retrying.
                if (!dfsFormatted) {
                    Thread.sleep(NAMENODE_FORMAT_CHECK_INTERVAL_MILLIS);
                }
            }
        }
    }

    /**
     * Must complete before start, which depends on the flag this sets.
     */
    @Override
    public void prepare(Context context) throws Exception {
        waitForHDFSToBeFormatted(context);
    }

    @Override
    public void start(Context context) throws Exception {
        // Without a finished prepare, start fails with IOException rather than launching an
        // unformatted NameNode.
        if (dfsFormatted) {
            super.start(context);
        } else {
            throw new IOException("HDFS is not formatted");
        }
    }

    /**
     * The order is stop, a fixed 5-second pause, shared-edits initialization under the FORMAT_JN
     * lock, then start. Because start checks dfsFormatted, a reconfigure before prepare has
     * finished throws only after the shared-edits step.
     */
    @Override
    public void reconfigure(Context context) throws Exception {
        stop(context);
        Thread.sleep(5000);
        initializeSharedEdits(hadoopConnector);
        start(context);
    }
}
