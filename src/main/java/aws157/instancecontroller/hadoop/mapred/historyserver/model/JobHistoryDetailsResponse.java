package aws157.instancecontroller.hadoop.mapred.historyserver.model;

/**
 * Body of the history server /mapreduce/jobs/{jobid} resource, of the form {"job":{...}}.
 */
public class JobHistoryDetailsResponse {
    public JobHistoryDetails job;

    /**
     * One finished job as the history server reports it.
     */
    public static class JobHistoryDetails {
        public long submitTime;
        public long startTime;
        public long finishTime;
        public String id;
        public String name;
        public String queue;
        public String user;
        public String state;
        public int mapsTotal;
        public int mapsCompleted;
        public int reducesTotal;
        public int reducesCompleted;
    }
}
