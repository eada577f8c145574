package aws157.instancecontroller.util;

import java.util.List;

/**
 * Counters reported by the job history server, as read by JhsCountersDeserializer.
 */
public class JhsCounters {
    private List<Counter> counters;

    public List<Counter> getCounters() {
        return counters;
    }

    public void setCounters(List<Counter> counters) {
        this.counters = counters;
    }
}
