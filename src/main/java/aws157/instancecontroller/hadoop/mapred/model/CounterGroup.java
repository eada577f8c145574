/*
 * A named group of Counter entries within one job's counters.
 */
package aws157.instancecontroller.hadoop.mapred.model;

import java.util.List;

public class CounterGroup {
    public String counterGroupName;
    public List<Counter> counter;
}
