/*
 * Base for rules on one named metric: subclasses fill metricName and durationSec and decide in
 * checkOffend whether one reported value breaks the rule.
 */
package aws157.instancecontroller.monitor.model;

import aws157.instancecontroller.InstanceControllerProtos;

public abstract class MetricChecker {
    protected String metricName;

    protected int durationSec;

    MetricChecker() {
    }

    public String getMetricName() {
        return metricName;
    }

    public int getDurationSec() {
        return durationSec;
    }

    public abstract boolean checkOffend(InstanceControllerProtos.MonitorMetric metric);
}
