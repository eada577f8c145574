/*
 * A job id with its counter groups, used by both clients.
 */
package aws157.instancecontroller.hadoop.mapred.model;

import java.util.List;

public class JobCounters {
    public String id;
    public List<CounterGroup> counterGroup;
}
