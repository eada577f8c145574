package aws157.instancecontroller.hadoop.mapred.historyserver.model;

/**
 * Body of the history server /mapreduce/jobs/{jobid} resource, of the form {"job":{...}}.
 */
public class JobHistoryDetailsResponse {
    public JobHistoryDetails job;

    /**
     * One finished job as the history server reports it: the fields of a job summary.
     */
    public static class JobHistoryDetails extends JobHistoryResponse.JobHistory {
    }
}
