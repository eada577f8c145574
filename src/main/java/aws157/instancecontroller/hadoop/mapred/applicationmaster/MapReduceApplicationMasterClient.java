/*
 * Queries the MapReduce REST service of a running YARN application through the application's
 * tracking URL. Each call derives a base URL from app.trackingUrl, minus any trailing slash, and
 * appends a REST path. It then sends the request through one shared JsonHttpClient that accepts
 * status 200 and 302. Missing levels in a JSON reply become an empty job list or a null counters
 * result. close releases the shared client, so no request should follow it.
 */
package aws157.instancecontroller.hadoop.mapred.applicationmaster;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.hadoop.http.JsonHttpClient;
import aws157.instancecontroller.hadoop.mapred.applicationmaster.model.JobCountersResponse;
import aws157.instancecontroller.hadoop.mapred.applicationmaster.model.JobsResponse;
import aws157.instancecontroller.hadoop.mapred.model.JobCounters;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.AppsResponse;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.List;

public class MapReduceApplicationMasterClient implements MapReduceApplicationMasterWebService {
    private final Context context;
    /**
     * Statuses 200 and 302 are accepted because getJobUrl reads the Location header, which a 302
     * reply carries.
     */
    private final JsonHttpClient httpClient = new JsonHttpClient(ImmutableSet.of(200, 302));

    public MapReduceApplicationMasterClient(Context context) {
        this.context = context;
    }

    @Override
    public String getJobUrl(AppsResponse.App app) {
        String url = getBaseUrl(app);
        // The HEAD request goes to the bare tracking URL, not a /ws path, and only the Location
        // header value is returned.
        return getHttpClient().doHeadRequest(url, "Location");
    }

    @Override
    public List<JobsResponse.Job> getJobs(AppsResponse.App app) {
        String url = String.format("%s/ws/v1/mapreduce/jobs", getBaseUrl(app));
        JobsResponse jobsResponse = getHttpClient().doGetRequest(url, JobsResponse.class);
        // Any nesting level of the reply can be absent, so each null level yields an empty list
        // rather than a NullPointerException for the caller.
        if (jobsResponse == null || jobsResponse.jobs == null || jobsResponse.jobs.job == null) {
            return Collections.emptyList();
        }
        return jobsResponse.jobs.job;
    }

    @Override
    public JobCounters getJobCounters(AppsResponse.App app, String jobId) {
        String url = String.format("%s/ws/v1/mapreduce/jobs/%s/counters", getBaseUrl(app), jobId);
        JobCountersResponse jobCountersResponse = getHttpClient().doGetRequest(url, JobCountersResponse.class);
        // A null body gives null, and a body without jobCounters also gives null through the
        // field.
        if (jobCountersResponse == null) {
            return null;
        }
        return jobCountersResponse.jobCounters;
    }

    protected String getBaseUrl(AppsResponse.App app) {
        // trackingUrl must be non-null, or endsWith throws NullPointerException.
        String baseUrl = app.trackingUrl;
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

    @VisibleForTesting
    JsonHttpClient getHttpClient() {
        return httpClient;
    }

    @Override
    public void close() {
        getHttpClient().close();
    }
}
