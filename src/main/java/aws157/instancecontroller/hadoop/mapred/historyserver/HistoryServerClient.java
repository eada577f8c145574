/*
 * Reads finished MapReduce job data from the job history server's REST API. Every request rebuilds
 * the base URL from the context. The mapred-site group supplies the host:port and the scheme, and
 * without that group the master host on port 19888 over http is used. Each public call joins that
 * base with a relative path and sends it through one JsonHttpClient. Null replies become an empty
 * list or null. close shuts that client, after which no request should be made.
 */
package aws157.instancecontroller.hadoop.mapred.historyserver;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.config.ConfigGroup;
import aws157.instancecontroller.config.ConfigSet;
import aws157.instancecontroller.hadoop.http.JsonHttpClient;
import aws157.instancecontroller.hadoop.mapred.historyserver.model.JobHistoryCountersResponse;
import aws157.instancecontroller.hadoop.mapred.historyserver.model.JobHistoryDetailsResponse;
import aws157.instancecontroller.hadoop.mapred.historyserver.model.JobHistoryResponse;
import aws157.instancecontroller.hadoop.mapred.model.JobCounters;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryServerClient implements HistoryServerWebService {
    private static final Logger LOG = LoggerFactory.getLogger(HistoryServerClient.class);
    private final Context context;
    /**
     * Built with the no-argument constructor, so the accepted statuses are the JsonHttpClient
     * defaults.
     */
    private final JsonHttpClient httpClient = new JsonHttpClient();

    public HistoryServerClient(Context context) {
        this.context = context;
    }

    @Override
    public List<JobHistoryResponse.JobHistory> getJobHistories() {
        String relativeUrl = "/mapreduce/jobs";
        // Base URL and relative path are passed separately, and getBaseUrl runs on every call,
        // rereading the context's config set each time.
        JobHistoryResponse jobHistoryResponse = httpClient.doGetRequest(getBaseUrl(), relativeUrl, JobHistoryResponse.class);
        // Each nesting level of the reply may be missing, and any null level gives an empty list
        // instead of a NullPointerException.
        if (jobHistoryResponse == null || jobHistoryResponse.jobs == null || jobHistoryResponse.jobs.job == null) {
            return Collections.emptyList();
        }
        return jobHistoryResponse.jobs.job;
    }

    @Override
    public List<JobHistoryResponse.JobHistory> getJobHistories(long startedTimeBegin, long finishedTimeEnd) {
        // Both bounds are formatted as decimal longs into the query string. For example, 1000 and
        // 2000 give /mapreduce/jobs?startedTimeBegin=1000&finishedTimeEnd=2000.
        String relativeUrl = String.format("/mapreduce/jobs?startedTimeBegin=%d&finishedTimeEnd=%d", startedTimeBegin, finishedTimeEnd);
        JobHistoryResponse jobHistoryResponse = httpClient.doGetRequest(getBaseUrl(), relativeUrl, JobHistoryResponse.class);
        if (jobHistoryResponse == null || jobHistoryResponse.jobs == null || jobHistoryResponse.jobs.job == null) {
            return Collections.emptyList();
        }
        return jobHistoryResponse.jobs.job;
    }

    @Override
    public JobCounters getJobHistoryCounters(String jobId) {
        // jobId is placed into the path exactly as given, with no escaping.
        String relativeUrl = String.format("/mapreduce/jobs/%s/counters", jobId);
        JobHistoryCountersResponse jobHistoryCountersResponse = httpClient.doGetRequest(getBaseUrl(), relativeUrl, JobHistoryCountersResponse.class);
        // A null reply gives null, and a reply lacking jobCounters also yields null through the
        // field.
        if (jobHistoryCountersResponse == null) {
            return null;
        }
        return jobHistoryCountersResponse.jobCounters;
    }

    @Override
    public JobHistoryDetailsResponse.JobHistoryDetails getJobHistoryDetails(String jobId) {
        String relativeUrl = String.format("/mapreduce/jobs/%s", jobId);
        JobHistoryDetailsResponse jobHistoryDetailsResponse = httpClient.doGetRequest(getBaseUrl(), relativeUrl, JobHistoryDetailsResponse.class);
        // Returns the job object nested in the reply, or null when the reply itself is null.
        if (jobHistoryDetailsResponse == null) {
            return null;
        }
        return jobHistoryDetailsResponse.job;
    }

    @Override
    public void close() {
        httpClient.close();
    }

    protected String getBaseUrl() {
        ConfigSet configSet = context.getConfigSet();
        String webappAddress;
        String scheme;
        // When the mapred-site group is absent, both host and scheme fall back to defaults
        // together.
        if (configSet.containsClassification("mapred-site")) {
            ConfigGroup configGroup = context.getConfigSet().getGroup("mapred-site");
            webappAddress = getUrl(configGroup);
            scheme = getUrlScheme(configGroup);
        } else {
            webappAddress = getDefaultUrl();
            scheme = getDefaultUrlScheme();
        }
        return String.format("%s://%s/ws/v1/history", scheme, webappAddress);
    }

    private String getUrl(ConfigGroup configGroup) {
        // Without the address key, the master host default is used even if the group sets the
        // policy key.
        if (configGroup.containsKey("mapreduce.jobhistory.webapp.address")) {
            return configGroup.getValue("mapreduce.jobhistory.webapp.address");
        }
        return getDefaultUrl();
    }

    private String getUrlScheme(ConfigGroup configGroup) {
        if (configGroup.containsKey("mapreduce.jobhistory.http.policy")) {
            String value = configGroup.getValue("mapreduce.jobhistory.http.policy");
            // toUpperCase makes matching case-insensitive, so http_only works. Any other value,
            // such as HTTP_AND_HTTPS, logs a warning and gives http.
            switch (value.toUpperCase()) {
                case "HTTP_ONLY":
                    return "http";
                case "HTTPS_ONLY":
                    return "https";
                default:
                    LOG.warn("Unknown setting value {}, defaulting to http", value);
                    return "http";
            }
        } else {
            return getDefaultUrlScheme();
        }
    }

    private String getDefaultUrlScheme() {
        return "http";
    }

    private String getDefaultUrl() {
        // Produces host:19888 from the actual master host in the context's extra instance data,
        // without a scheme.
        return new StringBuilder()
                .append(context.getExtraInstanceData().getActualMasterHost())
                .append(":")
                .append(19888)
                .toString();
    }
}
