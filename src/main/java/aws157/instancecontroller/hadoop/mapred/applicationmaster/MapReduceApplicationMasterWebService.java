package aws157.instancecontroller.hadoop.mapred.applicationmaster;

import aws157.instancecontroller.hadoop.mapred.applicationmaster.model.JobsResponse;
import aws157.instancecontroller.hadoop.mapred.model.JobCounters;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.AppsResponse;

import java.util.List;

/**
 * Per-application job queries; each call locates the master through the app's tracking URL. close
 * is redeclared without throws, so try-with-resources callers need not handle a checked exception.
 */
public interface MapReduceApplicationMasterWebService extends AutoCloseable {

    /**
     * Get Job URL for this application.
     * @param app Application info
     * @return URL
     */
    String getJobUrl(AppsResponse.App app);

    /**
     * Get Job List for this application.
     * @param app Application info
     * @return Job List
     */
    List<JobsResponse.Job> getJobs(AppsResponse.App app);

    /**
     * Get Job Counters for this application.
     * @param app Application info
     * @param jobId JobId
     * @return Job Counters
     */
    JobCounters getJobCounters(AppsResponse.App app, String jobId);

    /**
     * Close connection
     */
    @Override
    void close();
}
