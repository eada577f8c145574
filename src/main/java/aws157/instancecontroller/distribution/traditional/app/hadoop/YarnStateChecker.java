/*
 * Checks whether YARN is up for this node. It asks the ResourceManager web service for its node
 * list and collects the node host names. Master and other non-slave nodes need only that request
 * to succeed. A slave node also has to find its own canonical host name in the list. Every
 * exception is logged and turned into false.
 */
package aws157.instancecontroller.distribution.traditional.app.hadoop;

import aws157.instancecontroller.app.ApplicationStateChecker;
import aws157.instancecontroller.app.client.ApplicationsClient;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.distribution.traditional.app.ApplicationType;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.NodesResponse;
import aws157.instancecontroller.util.userdata.UserDataProvider;

import com.google.common.base.Joiner;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YarnStateChecker implements ApplicationStateChecker {
    private static Logger log = LoggerFactory.getLogger(HdfsStateChecker.class);

    private final Context context;
    private final ApplicationsClient applicationsClient;
    private final String appName;

    public YarnStateChecker(Context context, ApplicationsClient applicationsClient) {
        this.context = context;
        this.applicationsClient = applicationsClient;
        this.appName = ApplicationType.YARN.name();
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public boolean isRunning() {
        try {
            // The node list is fetched before the slave check, so an unreachable ResourceManager
            // makes every node, slave or not, report false.
            Set<String> hadoopKnownSlaveHostNames = getYarnNodePrivateDnsNames();

            if (!UserDataProvider.getUserData().isSlave) {
                // non-slave nodes only need the node list request to succeed
                return true;

            } else {
                // only slave checks against the node manager
                String localHostName = InetAddress.getLocalHost().getCanonicalHostName();
                // An exact, case-sensitive string match. For example, if the RM reports
                // "ip-10-0-0-5.internal" but the local canonical name is an IP address or a name
                // in a different form, the slave reports false.
                boolean slaveSuccess = hadoopKnownSlaveHostNames.contains(localHostName);
                if (slaveSuccess) {
                    return true;

                } else {
                    log.info("known names does not contain '{}', only contains: {}",
                            localHostName,
                            Joiner.on(",").join(hadoopKnownSlaveHostNames)
                    );

                    return false;
                }
            }
        } catch (Exception e) {
            log.error("Failed to check YARN node status", e);
            return false;
        }
    }

    /**
     * Builds a set of the hostName values from every node the RM reports, which removes duplicate
     * names. If getNodes returned null, the loop would throw, and isRunning would catch that and
     * return false.
     */
    private Set<String> getYarnNodePrivateDnsNames() {
        Set<String> yarnNodePrivateDnsNames = new HashSet<>();
        List<NodesResponse.Node> nodes = applicationsClient.getRMWebServiceClient().getNodes();
        for(NodesResponse.Node node : nodes) {
            yarnNodePrivateDnsNames.add(node.hostName);
        }
        return yarnNodePrivateDnsNames;
    }
}
