/*
 * Reads cluster metrics, application lists and node lists from the YARN ResourceManager REST API
 * through a JsonHttpClient and maps the JSON into the model classes. Each request first resolves
 * the base URL with getBaseUrl, which takes scheme and host:port from the context's yarn-site
 * classification, else from a yarn-site.xml file, else from the master host and a fixed port. A
 * null response, or a missing nested list, becomes null metrics or an empty list rather than an
 * exception. The only mutable state is baseUrlUsed, which holds the last logged URL so that a
 * change of address is logged once. close() closes the held HTTP client.
 */
package aws157.instancecontroller.hadoop.yarn.resourcemanager;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.config.ConfigGroup;
import aws157.instancecontroller.config.ConfigSet;
import aws157.instancecontroller.hadoop.http.JsonHttpClient;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.AppsResponse;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.ClusterMetricsResponse;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.NodeState;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.NodesResponse;

import com.google.common.base.Joiner;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceManagerClient implements ResourceManagerWebService {
  private static final Logger LOG = LoggerFactory.getLogger(ResourceManagerClient.class);

  /**
   * Hadoop configuration keys, looked up both in the context's yarn-site group and in
   * yarn-site.xml files.
   */
  private static final String YARN_RESOURCEMANAGER_WEBAPP_ADDRESS = "yarn.resourcemanager.webapp.address";
  private static final String YARN_RESOURCEMANAGER_WEBAPP_HTTPS_ADDRESS = "yarn.resourcemanager.webapp.https.address";
  private static final String YARN_RESOURCEMANAGER_HOSTNAME = "yarn.resourcemanager.hostname";
  private static final String YARN_HTTP_POLICY = "yarn.http.policy";

  private final Context context;
  private final JsonHttpClient httpClient;
  /**
   * Holds the last base URL that was logged. It starts empty, so the first URL passed to
   * logBaseUrlUsed is logged, and each later URL is compared against it to suppress repeats.
   */
  private String baseUrlUsed = "";

  /**
   * Builds its own JsonHttpClient; the two-argument form takes one from the caller, and close()
   * closes whichever client is held.
   */
  public ResourceManagerClient(Context context) {
    this(context, new JsonHttpClient());
  }
  public ResourceManagerClient(Context context, JsonHttpClient httpClient) {
    this.context = context;
    this.httpClient = httpClient;
  }

  /**
   * Fetches /metrics under the resolved base URL. It returns null when the client yields no
   * response, and otherwise the clusterMetrics member, which is itself null if the JSON lacked it.
   */
  @Override
  public ClusterMetricsResponse.ClusterMetrics getClusterMetrics() {
    String relativeUrl = "/metrics";
    ClusterMetricsResponse clusterMetricsResponse =
      httpClient.doGetRequest(getBaseUrl(), relativeUrl, ClusterMetricsResponse.class);
    if (clusterMetricsResponse == null) return null;
    return clusterMetricsResponse.clusterMetrics;
  }

  /**
   * The query sets states to the FINISHED constant and a finish-time window in epoch milliseconds;
   * begin 1000 and end 2000 give finishedTimeBegin=1000&finishedTimeEnd=2000. A null at any level
   * (body, apps or app list) yields an empty immutable list, so callers can iterate without null
   * checks.
   */
  @Override
  public List<AppsResponse.App> getFinishedApps(long finishedTimeBeginMillisFromEpoch,
      long finishedTimeEndMillisFromEpoch) {
    String relativeUrl = String.format(
        "/apps?states=%s&finishedTimeBegin=%d&finishedTimeEnd=%d",
        AppsResponse.AppState.FINISHED,
        finishedTimeBeginMillisFromEpoch, finishedTimeEndMillisFromEpoch);
    AppsResponse appsResponse = httpClient.doGetRequest(getBaseUrl(), relativeUrl, AppsResponse.class);
    if(appsResponse != null && appsResponse.apps != null && appsResponse.apps.app != null) {
      return appsResponse.apps.app;
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * With no states the path stays /apps and no filter is sent; otherwise the states are joined by
   * commas into one states parameter. Null levels in the response map to an empty list, as in
   * getFinishedApps.
   */
  @Override
  public List<AppsResponse.App> getApps(AppsResponse.AppState... states) {
    String relativeUrl = "/apps";
    if (states.length > 0) {
      relativeUrl += "?states=" + Joiner.on(",").join(states);
    }
    AppsResponse appsResponse = httpClient.doGetRequest(getBaseUrl(), relativeUrl, AppsResponse.class);
    if(appsResponse != null && appsResponse.apps != null && appsResponse.apps.app != null) {
      return appsResponse.apps.app;
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * getNodes(RUNNING, LOST) requests /nodes?states=RUNNING,LOST, and getNodes() requests /nodes
   * with no filter. The method returns the deserialized list when present, else an empty immutable
   * list.
   */
  @Override
  public List<NodesResponse.Node> getNodes(NodeState... states) {
    String relativeUrl = "/nodes";
    if (states.length > 0) {
      relativeUrl += "?states=" + Joiner.on(",").join(states);
    }
    NodesResponse nodesResponse = httpClient.doGetRequest(
            getBaseUrl(), relativeUrl, NodesResponse.class);
    if(nodesResponse != null && nodesResponse.nodes != null && nodesResponse.nodes.node != null) {
      return nodesResponse.nodes.node;
    } else {
      return Collections.emptyList();
    }
  }

  @Override
  public void close() {
    httpClient.close();
  }

  /**
   * Re-reads the context's config set on every call. When a yarn-site classification exists, the
   * group-based overload decides. Otherwise yarn-site.xml is loaded as a classpath resource, and
   * its webapp address, if set, is used with plain http; an unset or empty address falls back to
   * the master host on port 8088.
   */
  protected String getBaseUrl() {
    ConfigSet configSet = context.getConfigSet();
    if (configSet.containsClassification("yarn-site")) {
      ConfigGroup configGroup = configSet.getGroup("yarn-site");
      return getBaseUrl(configGroup);
    } else {
      Configuration config = new Configuration();
      config.addResource("yarn-site.xml");
      String v = config.get(YARN_RESOURCEMANAGER_WEBAPP_ADDRESS);
      if (v == null || v.isEmpty()) {
        return getDefaultBaseUrl();
      } else {
        String url = buildBaseUrl("http", v);
        logBaseUrlUsed(url);
        return url;
      }
    }
  }

  /**
   * Picks scheme and address in priority order: an https webapp address in the group, then an http
   * webapp address, then the webapp address from the local yarn-site.xml file, and finally a host
   * plus a fixed port. The result is logged when it differs from the previous one.
   */
  private String getBaseUrl(ConfigGroup configGroup) {
    String resourceManagerAddress;
    String uriScheme;
    if (configGroup.containsKey(YARN_RESOURCEMANAGER_WEBAPP_HTTPS_ADDRESS)) {
      resourceManagerAddress = configGroup.getValue(YARN_RESOURCEMANAGER_WEBAPP_HTTPS_ADDRESS);
      uriScheme = "https";
    } else if(configGroup.containsKey(YARN_RESOURCEMANAGER_WEBAPP_ADDRESS)) {
      resourceManagerAddress = configGroup.getValue(YARN_RESOURCEMANAGER_WEBAPP_ADDRESS);
      uriScheme = "http";
    } else {
      // Reached only when the group has neither webapp address; this file is read from an absolute
      // filesystem path, not from the classpath.
      Configuration config = new Configuration();
      config.addResource(new Path("file:///etc/hadoop/conf/yarn-site.xml"));
      String v = config.get(YARN_RESOURCEMANAGER_WEBAPP_ADDRESS);
      if (v != null && !v.isEmpty()) {
        uriScheme = "http";
        resourceManagerAddress = v;
      } else {
        // The host comes from the group's resourcemanager hostname if present, else from the
        // master host in the context's extra instance data.
        String address;
        if (configGroup.containsKey(YARN_RESOURCEMANAGER_HOSTNAME)) {
          address = configGroup.getValue(YARN_RESOURCEMANAGER_HOSTNAME);
        } else {
          address = context.getExtraInstanceData().getActualMasterHost();
        }
        String http_policy = config.get(YARN_HTTP_POLICY);
        // Because && binds tighter than ||, https is chosen when either the group or the local
        // file sets the policy to HTTPS_ONLY. For example, group policy HTTP_ONLY with file policy
        // HTTPS_ONLY and host rm still gives https and rm:8090.
        if (configGroup.containsKey(YARN_HTTP_POLICY) && "HTTPS_ONLY".equals(configGroup.getValue(YARN_HTTP_POLICY)) ||
                Objects.equals(http_policy, "HTTPS_ONLY")) {
          resourceManagerAddress = address + ":" + 8090;
          uriScheme = "https";
        } else {
          resourceManagerAddress = address + ":" + 8088;
          uriScheme = "http";
        }
      }
    }
    String v = buildBaseUrl(uriScheme, resourceManagerAddress);
    logBaseUrlUsed(v);
    return v;
  }

  /**
   * Logs at info only when the URL differs from the last one logged, then remembers it; while the
   * config is unchanged, repeated requests log nothing.
   */
  private void logBaseUrlUsed(String v) {
    if (!v.equals(baseUrlUsed)) {
      LOG.info("Use ResourceManager BaseUrl {}", v);
      baseUrlUsed = v;
    }
  }

  private String getDefaultBaseUrl() {
    String resourceManagerAddress = context.getExtraInstanceData().getActualMasterHost() + ":" + 8088;
    return buildBaseUrl("http", resourceManagerAddress);
  }

  private String buildBaseUrl(String uriScheme, String resourceManagerAddress) {
    return String.format("%s://%s/ws/v1/cluster", uriScheme, resourceManagerAddress);
  }
}
