/*
 * Shape of the history server's job list reply. jobs wraps a list in which each entry carries its
 * times, queue, user, state and map and reduce totals. The client handles null levels.
 */
package aws157.instancecontroller.hadoop.mapred.historyserver.model;

import java.util.List;

public class JobHistoryResponse {
    public JobHistories jobs;

    public static class JobHistory {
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

    public static class JobHistories {
        public List<JobHistory> job;
    }
}
