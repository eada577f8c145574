/*
 * Wrapper whose single jobCounters field holds the counters reply.
 */
package aws157.instancecontroller.hadoop.mapred.applicationmaster.model;

import aws157.instancecontroller.hadoop.mapred.model.JobCounters;

public class JobCountersResponse {
    public JobCounters jobCounters;
}
