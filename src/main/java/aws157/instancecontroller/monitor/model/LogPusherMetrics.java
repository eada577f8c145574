package aws157.instancecontroller.monitor.model;

import aws157.instancecontroller.common.model.LogFile;
import aws157.instancecontroller.common.model.S3Policy;
import aws157.instancecontroller.util.HibernateConnector;
import aws157.logpusher.LogUploadResult;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Snapshot of log pusher metrics. fillMetrics publishes the fields under this object's lock and
 * clone copies them under the same lock, so a copy never mixes values from two cycles. The Number
 * fields stay null until the first fill.
 */
public class LogPusherMetrics {

    // Metrics for the "latest cycle"
    private Number lastCycleUploadedFiles;
    private Number lastCycleFailedFiles;
    private Number lastCycleIgnoredFiles;
    private Number lastCycleDataSize;

    // Total logfile table rows
    private Number totalLogFile;

    // Total s3policy table rows
    private Number totalS3Policy;

    // push duration of files in the last cycle
    private Number lastCyclePushDuration;

    // The overall resend rate
    private Number totalResendRate;

    // Internal data
    // Mapping to keep track of resend counts for each log path
    @JsonIgnore
    private Map<String, Integer> resendRateMap = new HashMap<>();

    public LogPusherMetrics() {
    }

    public LogPusherMetrics(Number lastCycleUploadedFiles, Number lastCycleFailedFiles, Number lastCycleIgnoredFiles, Number lastCycleDataSize, Number totalLogFile, Number totalS3Policy, Number lastCyclePushDuration, Number totalResendRate) {
        this.lastCycleUploadedFiles = lastCycleUploadedFiles;
        this.lastCycleFailedFiles = lastCycleFailedFiles;
        this.lastCycleIgnoredFiles = lastCycleIgnoredFiles;
        this.lastCycleDataSize = lastCycleDataSize;
        this.totalLogFile = totalLogFile;
        this.totalS3Policy = totalS3Policy;
        this.lastCyclePushDuration = lastCyclePushDuration;
        this.totalResendRate = totalResendRate;
    }

    /**
     * Copies the metric fields; the resend rate map is not copied.
     *
     * @return a copy of the metrics
     */
    public LogPusherMetrics clone() {
        // Same lock as the publishing block in fillMetrics, so the copy shows one complete cycle.
        synchronized (this) {
            LogPusherMetrics metrics = new LogPusherMetrics(
                    this.lastCycleUploadedFiles,
                    this.lastCycleFailedFiles,
                    this.lastCycleIgnoredFiles,
                    this.lastCycleDataSize,
                    this.totalLogFile,
                    this.totalS3Policy,
                    this.lastCyclePushDuration,
                    this.totalResendRate
            );
            return metrics;
        }
    }

    /**
     * Filling metrics into the Java object.
     * In lastCycleValues, we iterate the successful uploads for uploaded files
     * and push durations. For failed and ignored files, we use failedUploads.size()
     * and ignoredUploads.size(). For total LogFile / S3 Policy, we call the hibernateConnector;
     * the resend rate is computed from resendRateMap.
     *
     * @param futureResults
     * @param hibernateConnector
     * @throws InterruptedException
     */
    public void fillMetrics(List<Future<LogUploadResult>> futureResults, HibernateConnector hibernateConnector) throws InterruptedException {
        // Counted in locals and published together at the end, so readers never see a half-counted
        // cycle.
        Integer uploadedFilesThisCycle = 0;
        Integer failedFilesThisCycle = 0;
        Integer ignoredFilesThisCycle = 0;
        Long dataSizeThisCycle = 0L;
        Long pushDurationThisCycle = 0L;
        // Basically we need to figure out:
        // 1. number of files uploaded
        // 2. number of files failed
        // 3. number of files ignored
        // 4. uploaded data size
        // 5. push duration
        // 6. resend count per log path
        for (Future<LogUploadResult> result : futureResults) {
            LogUploadResult uploadResult = null;
            try {
                // Blocks until the upload task finishes. On InterruptedException the metric fields
                // keep the previous cycle's values, but resendRateMap already holds updates for
                // the results read before the interruption.
                uploadResult = result.get();
                // Data size is added only for results with at least one successful file.
                if (!uploadResult.successfulUploads.isEmpty()) {
                    // For successful uploads, we track:
                    // 1. number of successful uploads, primarily for the sake of number-of-files metric
                    // 2. Sum through the push durations
                    for (Map.Entry<String, Long> entry : uploadResult.successfulUploads.entrySet()) {
                        uploadedFilesThisCycle++;
                        // The cycle's push duration is the sum of per-file values, e.g. two files
                        // with 300 and 500 give 800.
                        pushDurationThisCycle += entry.getValue();
                    }
                    // For files uploaded, we also track the data size uploaded
                    dataSizeThisCycle += uploadResult.uploadSize;
                }
                // Failed and ignored counts are taken from every result, whether or not it had
                // successes.
                failedFilesThisCycle += uploadResult.failedUploads.size();
                ignoredFilesThisCycle += uploadResult.ignoredUploads.size();

                /*
                resendRateMap, a map keyed by log path with value of number of resends
                 */
                if (resendRateMap.get(uploadResult.logPath) == null) {
                    resendRateMap.put(uploadResult.logPath, 0);
                } else {
                    resendRateMap.put(uploadResult.logPath, resendRateMap.get(uploadResult.logPath) + 1);
                }


            } catch (ExecutionException ee) {
                // Any failed task aborts the whole fill: the remaining futures are not read and no
                // metric field is updated.
                throw new RuntimeException("Unknown error occurred while uploading logs", ee.getCause());
            }
        }

        // All fields are set in one locked block so clone sees a consistent set. The row counts
        // are queried inside the lock, so clone waits for those queries.
        synchronized (this) {
            this.setLastCycleUploadedFiles(uploadedFilesThisCycle);
            this.setLastCycleFailedFiles(failedFilesThisCycle);
            this.setLastCycleIgnoredFiles(ignoredFilesThisCycle);
            this.setLastCyclePushDuration(pushDurationThisCycle);
            this.setLastCycleDataSize(dataSizeThisCycle);
            this.setTotalS3Policy(hibernateConnector.countEntityRows(S3Policy.class));
            this.setTotalLogFile(hibernateConnector.countEntityRows(LogFile.class));
            int totalNumResends = 0;
            for (Integer numResends : resendRateMap.values()) {
                totalNumResends += numResends;
            }

            // Resend rate: average number of resends per log path
            float resendRate = 0f;
            // An empty map leaves the rate at 0 instead of dividing by zero.
            if (resendRateMap.size() != 0) {
                // Example: path a with 2 resends and path b with 0 give 2 / 2 = 1.0. The map is
                // not cleared here, so the rate covers every cycle this object has filled.
                resendRate = (float) totalNumResends / resendRateMap.size();
            }


            this.setTotalResendRate(new Float(resendRate));
        }


    }

    public Number getLastCycleUploadedFiles() {
        return lastCycleUploadedFiles;
    }

    public void setLastCycleUploadedFiles(Number lastCycleUploadedFiles) {
        this.lastCycleUploadedFiles = lastCycleUploadedFiles;
    }

    public Number getLastCycleFailedFiles() {
        return lastCycleFailedFiles;
    }

    public void setLastCycleFailedFiles(Number lastCycleFailedFiles) {
        this.lastCycleFailedFiles = lastCycleFailedFiles;
    }

    public Number getLastCycleIgnoredFiles() {
        return lastCycleIgnoredFiles;
    }

    public void setLastCycleIgnoredFiles(Number lastCycleIgnoredFiles) {
        this.lastCycleIgnoredFiles = lastCycleIgnoredFiles;
    }

    public Number getLastCycleDataSize() {
        return lastCycleDataSize;
    }

    public void setLastCycleDataSize(Number lastCycleDataSize) {
        this.lastCycleDataSize = lastCycleDataSize;
    }

    public Number getTotalLogFile() {
        return totalLogFile;
    }

    public void setTotalLogFile(Number totalLogFile) {
        this.totalLogFile = totalLogFile;
    }

    public Number getTotalS3Policy() {
        return totalS3Policy;
    }

    public void setTotalS3Policy(Number totalS3Policy) {
        this.totalS3Policy = totalS3Policy;
    }

    public Number getLastCyclePushDuration() {
        return lastCyclePushDuration;
    }

    public void setLastCyclePushDuration(Number lastCyclePushDuration) {
        this.lastCyclePushDuration = lastCyclePushDuration;
    }

    public Number getTotalResendRate() {
        return totalResendRate;
    }

    public void setTotalResendRate(Number totalResendRate) {
        this.totalResendRate = totalResendRate;
    }

    public Map<String, Integer> getResendRateMap() {
        return resendRateMap;
    }

    public void setResendRateMap(Map<String, Integer> resendRateMap) {
        this.resendRateMap = resendRateMap;
    }
}
