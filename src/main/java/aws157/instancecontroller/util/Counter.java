package aws157.instancecontroller.util;

/**
 * One named job history server counter, an element of JhsCounters.
 */
public class Counter {
    private String name;
    private long value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
