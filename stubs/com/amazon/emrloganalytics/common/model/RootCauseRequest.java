// Stand-in for the step-failure log analyser's RootCauseRequest (com.amazon.emrloganalytics.common),
// which no registry serves: which step log directory to analyse, and the limits of the analysis.
package com.amazon.emrloganalytics.common.model;

import com.amazon.emrloganalytics.common.constants.JobType;

public class RootCauseRequest {
    private final String logDir;
    private final JobType jobType;
    private final long maxRunSecs;
    private final long maxFileKb;
    private final boolean includeStackTrace;
    private String amiVersion;
    private String releaseLabel;
    private int maxReasonLength = Integer.MAX_VALUE;
    private int maxStackTraceLength = Integer.MAX_VALUE;

    /**
     * @param logDir the failed step's log directory
     * @param jobType decides which log file is read first
     * @param maxRunSecs the analysis stops after this many seconds
     * @param maxFileKb only the last this many KB of each log file are read
     * @param includeStackTrace whether the result carries the stack trace as well as the reason
     */
    public RootCauseRequest(String logDir, JobType jobType, long maxRunSecs, long maxFileKb,
                            boolean includeStackTrace) {
        this.logDir = logDir;
        this.jobType = jobType;
        this.maxRunSecs = maxRunSecs;
        this.maxFileKb = maxFileKb;
        this.includeStackTrace = includeStackTrace;
    }

    public String getLogDir() {
        return logDir;
    }

    public JobType getJobType() {
        return jobType;
    }

    public long getMaxRunSecs() {
        return maxRunSecs;
    }

    public long getMaxFileKb() {
        return maxFileKb;
    }

    public boolean isIncludeStackTrace() {
        return includeStackTrace;
    }

    public void setAmiVersion(String amiVersion) {
        this.amiVersion = amiVersion;
    }

    public void setReleaseLabel(String releaseLabel) {
        this.releaseLabel = releaseLabel;
    }

    public int getMaxReasonLength() {
        return maxReasonLength;
    }

    public void setMaxReasonLength(int maxReasonLength) {
        this.maxReasonLength = maxReasonLength;
    }

    public int getMaxStackTraceLength() {
        return maxStackTraceLength;
    }

    public void setMaxStackTraceLength(int maxStackTraceLength) {
        this.maxStackTraceLength = maxStackTraceLength;
    }
}
