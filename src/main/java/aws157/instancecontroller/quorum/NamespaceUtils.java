/*
 * Builds a slash-prefixed ZooKeeper path from an optional namespace and prefix, skipping blank
 * parts. E.g. ("EMR","ICLeader") gives "/EMR/ICLeader", and two blank parts give "".
 */
package aws157.instancecontroller.quorum;

import org.apache.commons.lang.StringUtils;

public class NamespaceUtils {

    public static String buildPath(String namespace, String prefix) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(namespace)) {
            sb.append("/").append(namespace);
        }
        if (StringUtils.isNotBlank(prefix)) {
            sb.append("/").append(prefix);
        }
        return sb.toString();
    }
}
