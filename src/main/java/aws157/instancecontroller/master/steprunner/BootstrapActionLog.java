/*
 * Writes a readable startup log for the master and its slaves to a file, with one line per newly
 * seen instance, per completed bootstrap action and per final ready or failed outcome. The
 * constructor first loads every RemoteInstanceState row and the master's LocalInstanceState to
 * pre-fill the seen and finished id sets. It then attaches an hourly rolling file appender. Each
 * later record update goes through onInstanceRecordUpdated, which compares the old and new
 * CommonInstanceRecord and stops logging for an instance once it has reached a final state.
 */
package aws157.instancecontroller.master.steprunner;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.master.model.RemoteInstanceState;
import aws157.instancecontroller.util.HibernateConnector;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.hibernate.Session;

/*
 * Logs instance startup and bootstrap action progress, based on the
 * LastCompletedBootstrapAction and LocalStartupState of CommonInstanceRecord.
 */
public class BootstrapActionLog {

    /**
     * Target of the rolling appender, and createLogger reads its absolute path.
     */
    private final File bootstrapActionsLogFile;
    /**
     * Instance ids that have already been seen.
     */
    Set<String> seenInstanceIds = Sets.newHashSet();
    /**
     * Remembers which instances are no longer STARTING, so that no further
     * startup messages are logged for them. This also contains the master
     * instance.
     */
    Set<String> finishedInstanceIds = Sets.newHashSet();
    /**
     * This is the log4j logger named BootstrapActionLog, which log4j returns as the same object
     * for that name. Because createLogger replaces its appenders, each new BootstrapActionLog
     * redirects the output of any earlier one to its own file.
     */
    Logger logger;

    private static final String logFilename = "master.log";
    
    public BootstrapActionLog(Context context, final String masterInstanceId, HibernateConnector hibernateConnector) throws IOException {
        // The file is master.log under the configured bootstrap actions logging path.
        this(context, masterInstanceId, hibernateConnector,
                new File(context.getApplicationProperties()
                        .getBootstrapActionsLoggingPath() + "/" + logFilename));
    }

    /**
     * @param logFilePath file path for the log file.
     */
    public BootstrapActionLog(Context context, final String masterInstanceId,
            HibernateConnector hibernateConnector, File logFilePath) throws IOException {

        bootstrapActionsLogFile = logFilePath;

        // Pre-filling the sets from the database stops a restarted controller from logging "new
        // instance started" or startup results again for instances it already knew.
        hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
            @Override
            public void run(Session session) {
                // model objects for slave instances
                final List<RemoteInstanceState> list = session.createCriteria(
                        RemoteInstanceState.class).list();
                for (RemoteInstanceState r : list) {
                    seenInstanceIds.add(r.getInstanceId());
                    // Every stored slave counts as seen, but only those whose startup state is not
                    // STARTING count as finished.
                    if (r.getCir().getLocalStartupState() != InstanceControllerProtos.LocalStartupState.STARTING) {
                        finishedInstanceIds.add(r.getInstanceId());
                    }
                }
                // model object for master instance
                final LocalInstanceState l = LocalInstanceState.fetch(session);
                if (l != null) {
                    // The master is added to both sets only when it is past STARTING. While it is
                    // still STARTING, or when no local row exists, it is in neither set.
                    if (l.getCir().getLocalStartupState() != InstanceControllerProtos.LocalStartupState.STARTING) {
                        seenInstanceIds.add(masterInstanceId);
                        finishedInstanceIds.add(masterInstanceId);
                    }
                }
            }
        });

        createLogger();
    }

    void createLogger() throws IOException {
        logger = Logger.getLogger("BootstrapActionLog");
        // Turning additivity off keeps these lines out of parent loggers' appenders. Removing
        // existing appenders keeps a second call from writing every line twice.
        logger.setAdditivity(false);
        logger.removeAllAppenders();
        logger.addAppender(new DailyRollingFileAppender(new PatternLayout(
                "%d{ISO8601} %p %m%n"), bootstrapActionsLogFile
                .getAbsolutePath(), ".yyyy-MM-dd-HH"));
    }

    /**
     * Called from master node slave record update mechanisms to create logs of
     * startup and bootstrap action completion events.
     */
    public void onInstanceRecordUpdated(final String instanceId, InstanceControllerProtos.CommonInstanceRecord before,
            InstanceControllerProtos.CommonInstanceRecord after) {

        // Finished instances return at once, so after a final ready or failed line nothing more is
        // logged for that id.
        if (!finishedInstanceIds.contains(instanceId)) {

            if (!seenInstanceIds.contains(instanceId)) {
                logger.info(instanceId + ": new instance started");
                seenInstanceIds.add(instanceId);
            }

            /*
             * check last completed bootstrap action
             */
            int start = before.getLastCompletedBootstrapAction();
            int end = after.getLastCompletedBootstrapAction();
            // A lower count than before only produces a warning, and the loop below then runs zero
            // times.
            if (end < start) {
                logger.warn(instanceId
                        + ": last completed bootstrap action " + end
                        + " less than previous " + start
                        + ". Instance must have restarted.");
            }

            // Logs each action between the two counts. For example, before 2 and after 5 log
            // actions 3, 4 and 5.
            for (int i = start + 1; i <= end; i++) {
                logger.info(instanceId + ": bootstrap action " + i
                        + " completed");
            }

            /*
             * check LocalStartupState; BA_COMPLETED (a V2 master between its bootstrap actions and
             * its applications) is neither ready nor failed
             */
            if (before.getLocalStartupState() != after.getLocalStartupState()
                    && after.getLocalStartupState() != InstanceControllerProtos.LocalStartupState.BA_COMPLETED) {
                // Any changed state other than COMPLETED or BA_COMPLETED is logged as a failure.
                if (after.getLocalStartupState() == InstanceControllerProtos.LocalStartupState.COMPLETED) {
                    logger.info(instanceId + ": all bootstrap actions complete and instance ready");
                } else {
                    // evaluate failure state
                    String reason = null;

                    // For bootstrap-action reasons the failing action is numbered end + 1; for
                    // example, after 2 completed actions the message names action 3. A reason with
                    // no case leaves reason null, which the concatenation prints as "null".
                    switch (after.getLocalStartupFailReason()) {
                    case HADOOP_MASTER_PROCESS:
                        reason = "hadoop JobTracker/NameNode process failed to launch.";
                        break;
                    case HADOOP_SLAVE_PROCESS:
                        reason = "hadoop TaskTracker/DataNode process failed to launch.";
                        break;
                    case INTERNAL:
                        reason = "internal error.";
                        break;
                    case SS_DOWNLOAD:
                        reason = "bootstrap action " + (end + 1) + " failed to download file.";
                        break;
                    case SS_NOT_EXISTS:
                        reason = "bootstrap action " + (end + 1) + " file does not exist.";
                        break;
                    case SS_RET_CODE:
                        reason = "bootstrap action " + (end + 1) + " failed with non-zero exit code.";
                        break;
                    case SS_SHEBANG:
                        reason = "bootstrap action " + (end + 1) + " failed due to bad path in sheband line.";
                        break;
                    }

                    logger.error(instanceId + ": failed to start."
                            + " " 
                            + reason);
                }

                // insure that no more messages are logged for this instance id
                finishedInstanceIds.add(instanceId);
            }
        }
    }
}
