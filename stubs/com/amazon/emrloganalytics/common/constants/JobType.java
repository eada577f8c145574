// Stand-in for the step-failure log analyser's JobType (com.amazon.emrloganalytics.common), which
// no registry serves: the kind of program a step ran, as AppDetector tells it from the command.
package com.amazon.emrloganalytics.common.constants;

public enum JobType {
    /** A plain "hadoop jar" step; its driver logs to syslog. */
    HADOOP,
    /** A spark-submit step; its driver logs to stderr. */
    SPARK,
    /** A Hive script step; Hive logs to stderr. */
    HIVE,
    /** A command the detector cannot analyse. */
    UNKNOWN
}
