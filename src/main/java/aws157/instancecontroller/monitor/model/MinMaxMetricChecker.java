/*
 * A metric rule that passes only while the value stays inside a closed range; equality and hashing
 * cover all four settings, so policies holding these checkers compare by value.
 */
package aws157.instancecontroller.monitor.model;

import aws157.instancecontroller.InstanceControllerProtos;

import java.util.Objects;

public class MinMaxMetricChecker extends MetricChecker {
    private double min;
    private double max;

    public MinMaxMetricChecker(String metricName, double min, double max, int durationSec) {
        this.metricName = metricName;
        this.min = min;
        this.max = max;
        this.durationSec = durationSec;
    }

    public Double getMin() {
        return min;
    }

    public Double getMax() {
        return max;
    }

    @Override
    public boolean checkOffend(InstanceControllerProtos.MonitorMetric metric) {
        // Both bounds are inclusive: with min 0 and max 90, a value of 90 passes and 90.5 offends;
        // a NaN value fails both tests and so offends.
        if (metric.getValue() >= getMin() && metric.getValue() <= getMax()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MinMaxMetricChecker that = (MinMaxMetricChecker) o;
        return Objects.equals(metricName, that.metricName) &&
                Objects.equals(min, that.min) &&
                Objects.equals(max, that.max) &&
                Objects.equals(durationSec, that.durationSec);
    }

    @Override
    public int hashCode() {

        return Objects.hash(metricName, min, max, durationSec);
    }
}
