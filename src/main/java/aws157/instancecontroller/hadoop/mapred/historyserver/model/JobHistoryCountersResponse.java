/*
 * Wrapper whose single jobCounters field holds the history server's counters reply.
 */
package aws157.instancecontroller.hadoop.mapred.historyserver.model;

import aws157.instancecontroller.hadoop.mapred.model.JobCounters;

public class JobHistoryCountersResponse {
    public JobCounters jobCounters;
}
