/*
 * Shape of the application master's job list reply. jobs wraps a list in which each Job holds
 * timing, state, map and reduce progress, and task attempt counts per state. Any level may be null
 * in a reply, and getJobs checks each one.
 */
package aws157.instancecontroller.hadoop.mapred.applicationmaster.model;

import java.util.List;

public class JobsResponse {
    public Jobs jobs;

    public static class Job {
        /**
         * The time fields are longs exactly as the reply sends them, and no unit conversion
         * happens here.
         */
        public long elapsedTime;
        public long startTime;
        public long finishTime;
        public String id;
        public String name;
        public String user;
        public String state;
        public int mapsTotal;
        public int mapsCompleted;
        public int reducesTotal;
        public int reducesCompleted;
        public double mapProgress;
        public double reduceProgress;
        public int mapsPending;
        public int mapsRunning;
        public int reducesPending;
        public int reducesRunning;
        boolean uberized;
        public String diagnostics;
        public int newReduceAttempts;
        public int runningReduceAttempts;
        public int failedReduceAttempts;
        public int killedReduceAttempts;
        public int successfulReduceAttempts;
        public int newMapAttempts;
        public int runningMapAttempts;
        public int failedMapAttempts;
        public int killedMapAttempts;
        public int successfulMapAttempts;
    }

    public static class Jobs {
        public List<Job> job;
    }
}
