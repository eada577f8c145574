/*
 * Tracks how long one metric has kept breaking its checker: updateMetric records the first and
 * latest offending timestamps, and checkOffend reports a sustained offence once that streak is
 * long enough. Metric times are compared with the local clock in milliseconds, and a zero
 * firstOffendTime means no streak is open.
 */
package aws157.instancecontroller.monitor.model;

import aws157.instancecontroller.InstanceControllerProtos;

public class OffendRecord {
    public static final int DEFAULT_OFFEND_TIME_OUT_DURATION = 120 * 1000; // When time out, the offend record should be reset
    /**
     * Static, so setOffendTimeOutDuration changes it for every record at once.
     */
    private static int OffendTimeOutDuration = DEFAULT_OFFEND_TIME_OUT_DURATION;
    public static final int MIN_CHECK_DURATION_SEC = 2; // To check the offend, the offend should exist at least 2 secs
    private MetricChecker metricChecker;
    private long firstOffendTime;
    private long lastOffendTime;
    private InstanceControllerProtos.MonitorMetric metric; // this the last report metric

    public OffendRecord(MetricChecker metricChecker) {
        this.metricChecker = metricChecker;
        this.firstOffendTime = 0;
        this.lastOffendTime = 0;
    }

    public static void setOffendTimeOutDuration(int offendTimeOutDuration) {
        OffendTimeOutDuration = offendTimeOutDuration;
    }

    public void updateMetric(InstanceControllerProtos.MonitorMetric metric) {
        this.metric = metric;
        if (metricChecker.checkOffend(metric)) {
            if (firstOffendTime == 0)
                firstOffendTime = metric.getTime();
            lastOffendTime = metric.getTime();
        } else {
            // A passing value closes the streak only when the last offence is older than the
            // timeout, so dips shorter than two minutes by default do not restart the count.
            if (isTimeOut())
                firstOffendTime = 0;
        }


    }

    public boolean checkOffend() {
        if (firstOffendTime == 0)
            return false;
        long offendDuration = System.currentTimeMillis() - firstOffendTime;
        long checkDuration = lastOffendTime - firstOffendTime;
        // Both tests are strict: with durationSec 60, first offence at T and last at T+5s, the
        // check is true at T+61s, but false if the last offence came at T+2s.
        if ((metricChecker.getDurationSec() * 1000 < offendDuration) && (checkDuration > MIN_CHECK_DURATION_SEC * 1000L))
            return true;
        else
            return false;
    }

    public boolean isTimeOut() {
        long lastReportDuration = System.currentTimeMillis() - lastOffendTime;
        if (lastReportDuration > OffendTimeOutDuration)
            return true;
        else
            return false;
    }

    public InstanceControllerProtos.MonitorMetric getMetric() {
        return metric;
    }
}
