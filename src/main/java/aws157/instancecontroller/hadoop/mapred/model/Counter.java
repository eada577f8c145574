/*
 * One named counter with its total, map-side and reduce-side values.
 */
package aws157.instancecontroller.hadoop.mapred.model;

public class Counter {
    public String name;
    public long totalCounterValue;
    public long mapCounterValue;
    public long reduceCounterValue;
}
