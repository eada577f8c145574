/*
 * Builds MonitorMetric protobuf messages stamped with the current wall-clock time in epoch
 * milliseconds. The overloads differ only in attaching nothing, an extra-info string, or a
 * collection of sub-metrics.
 */
package aws157.instancecontroller.monitor;

import aws157.instancecontroller.InstanceControllerProtos.MonitorMetric;

import java.util.Collection;

public class MetricFactory {

    /**
     * create metrics
     * @param name metric name
     * @param value metric value
     * @param unit metric unit
     * @return monitor metrics
     */
    public static MonitorMetric createMetric(String name, double value, String unit) {
        // Generated protobuf setters reject null, so name and unit must be non-null or a
        // NullPointerException is thrown.
        MonitorMetric metric = MonitorMetric.newBuilder()
                .setName(name)
                .setValue(value)
                .setUnit(unit)
                .setTime(System.currentTimeMillis())
                .build();
        return metric;
    }

    /**
     * extraInfo must also be non-null, for the same protobuf setter rule.
     */
    public static MonitorMetric createMetric(String name, double value, String unit, String extraInfo) {
        MonitorMetric metric = MonitorMetric.newBuilder()
                .setName(name)
                .setValue(value)
                .setUnit(unit)
                .setTime(System.currentTimeMillis())
                .setExtraInfo(extraInfo)
                .build();
        return metric;
    }

    /**
     * Only the parent gets the current time; each sub-metric keeps the time it was built with, and
     * a null element in the collection makes the build throw.
     */
    public static MonitorMetric createMetric(String name, double value, String unit, Collection<MonitorMetric> subMetrics) {
        MonitorMetric metric = MonitorMetric.newBuilder()
                .setName(name)
                .setValue(value)
                .setUnit(unit)
                .setTime(System.currentTimeMillis())
                .addAllSubMetrics(subMetrics)
                .build();
        return metric;
    }

}
