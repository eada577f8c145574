// Stand-in for the step-failure log analyser's RootCause (com.amazon.emrloganalytics.common), which
// no registry serves: what RootCauseDetector found in a failed step's logs.
package com.amazon.emrloganalytics.common.model;

public class RootCause {
    private final String stepFailureReason;
    private final String stackTraceMessage;
    private String logFilePath;

    public RootCause(String stepFailureReason, String stackTraceMessage, String logFilePath) {
        this.stepFailureReason = stepFailureReason;
        this.stackTraceMessage = stackTraceMessage;
        this.logFilePath = logFilePath;
    }

    public String getStepFailureReason() {
        return stepFailureReason;
    }

    public String getStackTraceMessage() {
        return stackTraceMessage;
    }

    /**
     * The detector gives the log file's name relative to the step's log directory; callers may
     * replace it with the file's uploaded location.
     */
    public String getLogFilePath() {
        return logFilePath;
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }

    @Override
    public String toString() {
        return "RootCause[stepFailureReason: " + stepFailureReason
            + ", logFilePath: " + logFilePath
            + ", stackTraceMessage: " + stackTraceMessage + "]";
    }
}
