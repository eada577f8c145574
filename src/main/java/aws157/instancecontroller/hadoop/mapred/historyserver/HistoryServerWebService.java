package aws157.instancecontroller.hadoop.mapred.historyserver;

import aws157.instancecontroller.hadoop.mapred.historyserver.model.JobHistoryDetailsResponse;
import aws157.instancecontroller.hadoop.mapred.historyserver.model.JobHistoryResponse;
import aws157.instancecontroller.hadoop.mapred.model.JobCounters;

import java.util.List;

/**
 * Client for the cluster's job history. close is redeclared without throws, so try-with-resources
 * callers need not handle a checked exception. The list methods return an empty list, not null,
 * when no jobs are reported.
 */
public interface HistoryServerWebService extends AutoCloseable {

    /**
     * Get Job History list for this cluster
     * @return Job History list
     */
    List<JobHistoryResponse.JobHistory> getJobHistories();

    /**
     * Get Job History list for this cluster
     * @param startedTimeBegin Begin of the job start time range
     * @param finishedTimeEnd End of the job finish time range
     * @return Job History list
     */
    List<JobHistoryResponse.JobHistory> getJobHistories(long startedTimeBegin, long finishedTimeEnd);

    /**
     * Get Job History Counters for this cluster
     * @param jobId JobId
     * @return Job History Counters
     */
    JobCounters getJobHistoryCounters(String jobId);

    /**
     * Get Job History Details for this cluster
     * @param jobId JobId
     * @return Job History Details
     */
    JobHistoryDetailsResponse.JobHistoryDetails getJobHistoryDetails(String jobId);

    /**
     * Close connection
     */
    @Override
    void close();
}
