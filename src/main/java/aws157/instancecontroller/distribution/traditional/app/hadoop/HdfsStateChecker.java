/*
 * Reports HDFS as running once the connector shows at least one data node in LIVE state. A null or
 * empty status map gives false. Any exception from the connector is logged and also gives false,
 * so callers only ever get a boolean and never an error.
 */
package aws157.instancecontroller.distribution.traditional.app.hadoop;

import aws157.instancecontroller.app.ApplicationStateChecker;
import aws157.instancecontroller.common.HadoopConnector;
import aws157.instancecontroller.distribution.traditional.app.ApplicationType;

import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsStateChecker implements ApplicationStateChecker {
    private static Logger log = LoggerFactory.getLogger(HdfsStateChecker.class);

    private final HadoopConnector hadoopConnector;
    private final String appName;

    public HdfsStateChecker(HadoopConnector hadoopConnector) {
        this.hadoopConnector = hadoopConnector;
        this.appName = ApplicationType.HDFS.name();
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public boolean isRunning() {
        try {
            TreeMap<String, HadoopConnector.DataNodeStatus> nodeStatusTreeMap = hadoopConnector.getDataNodeStatuses();
            if (nodeStatusTreeMap == null || nodeStatusTreeMap.isEmpty()) {
                return false;
            }

            // TreeMap values come in key order, so the node logged is the first LIVE one by key,
            // not necessarily the first to check in.
            for (HadoopConnector.DataNodeStatus status : nodeStatusTreeMap.values()) {
                if (status.state == HadoopConnector.DataNodeState.LIVE) {
                    log.info("At least one data node has already checked in: {}", status.hostName);
                    return true;
                }
            }

            return false;

        } catch (Exception e) {
            log.error("Failed to check data node status", e);
            return false;
        }
    }
}
