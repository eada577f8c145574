/*
 * Treats MapReduce as running if fetching job statuses through the HadoopConnector completes
 * without an exception. The returned statuses are ignored, so an empty job list still counts as
 * running. Any failure is logged and reported as false rather than rethrown.
 */
package aws157.instancecontroller.distribution.traditional.app.hadoop;

import aws157.instancecontroller.app.ApplicationStateChecker;
import aws157.instancecontroller.common.HadoopConnector;
import aws157.instancecontroller.distribution.traditional.app.ApplicationType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapredStateChecker implements ApplicationStateChecker {
    private static Logger log = LoggerFactory.getLogger(HdfsStateChecker.class);

    private final HadoopConnector hadoopConnector;
    private final String appName;

    public MapredStateChecker(HadoopConnector hadoopConnector) {
        this.hadoopConnector = hadoopConnector;
        this.appName = ApplicationType.MapReduce.name();
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public boolean isRunning() {
        try {
            hadoopConnector.getJobStatuses();

        } catch (Exception e) {
            log.error("Failed to check Mapreduce status", e);
            return false;
        }

        // if no exception thrown, MapReduce is considered running
        return true;
    }
}
