/*
 * Polls a local HBase master HTTP endpoint for backup metrics and turns them into three named
 * values: a failed flag as 1 or 0, the time since the last successful backup started, and the last
 * backup duration. The superclass receives FETCH_INTERVAL and calls fetchMetrics. After repeated
 * failures, attempts are backed off: once two errors have accumulated, only every 10th attempt
 * fetches, and once ten have accumulated, only every 100th. A successful fetch resets the error
 * count. An empty map is returned whenever nothing was fetched.
 */
package aws157.instancecontroller.collector;

import aws157.instancecontroller.hadoop.http.JsonHttpClient;
import aws157.instancecontroller.util.BackupMetrics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collect metrics related to HBase backup, fetched from the HBase master's HTTP end point.
 */
public class HBaseMetricsCollector extends MetricsCollector {
    private static final Logger log = LoggerFactory.getLogger(HBaseMetricsCollector.class);

    private static final String HBASE_SERVER_URL = "http://localhost:60010";

    private static final String BACKUP_FAILED_METRIC_NAME = "HBase.Backup.BackupFailed";
    private static final String BACKUP_DURATION_METRIC_NAME = "HBase.Backup.LastBackupDuration";
    private static final String TIME_SINCE_LAST_BACKUP_METRIC_NAME = "HBase.Backup.TimeSinceLastSuccessfulBackup";
    /**
     * Passed to the superclass as the fetch interval; its unit is defined there.
     */
    private static final int FETCH_INTERVAL = 180;

    /**
     * Error count since the last successful fetch, reset only in doFetch; the attempt count grows
     * on every call, including skipped ones.
     */
    private int hbaseFetchError = 0;
    private int hbaseFetchAttempt = 0;

    private final HBaseWebService hBaseWebService = new HBaseClient(HBASE_SERVER_URL);

    public HBaseMetricsCollector(ScheduledExecutorService scheduler) {
        super("HBase", scheduler, FETCH_INTERVAL);
    }

    @Override
    Map<String, Number> fetchMetrics() {
        hbaseFetchAttempt++;
        // skip most attempts after repeated fetch errors
        if(hbaseFetchError >= 2 && (hbaseFetchAttempt % 10) != 0) return Collections.emptyMap();
        if(hbaseFetchError >= 10 && (hbaseFetchAttempt % 100) != 0) return Collections.emptyMap();
        try {
            return doFetch();
        } catch(Exception e) {
            hbaseFetchError++;
            log.warn("Error while fetching data from HBase. Maybe HBase master is not running. {}", e.getMessage());
        }
        return Collections.emptyMap();
    }

    @Override
    public void close() {
        hBaseWebService.close();
    }

    private Map<String, Number> doFetch() {
        BackupMetrics backupMetrics = hBaseWebService.getBackupMetrics();
        // An unparseable response returns an empty map without touching the error count, so it
        // neither triggers nor ends the backoff.
        if(backupMetrics == null) {
            log.warn("Failed to parse data received from hbase url: {}", HBASE_SERVER_URL);
            return Collections.emptyMap();
        }
        Map<String, Number> hbaseMetrics = new HashMap<String, Number>();
        if(backupMetrics.lastBackupFailed()) {
            hbaseMetrics.put(BACKUP_FAILED_METRIC_NAME, 1);
        } else {
            hbaseMetrics.put(BACKUP_FAILED_METRIC_NAME, 0);
        }
        hbaseMetrics.put(TIME_SINCE_LAST_BACKUP_METRIC_NAME, backupMetrics.getTimeSinceLastSuccessfulBackupStarted());
        hbaseMetrics.put(BACKUP_DURATION_METRIC_NAME, backupMetrics.getLastBackupDuration());

        // Resets the error count so the backoff stops after one successful fetch.
        hbaseFetchError = 0;
        return hbaseMetrics;
    }

    /**
     * Redeclares close without a checked exception, so callers of close need no try/catch.
     */
    private interface HBaseWebService extends AutoCloseable {
        BackupMetrics getBackupMetrics();

        @Override
        void close();
    }

    private static class HBaseClient implements HBaseWebService {
        private final String baseUrl;
        private final JsonHttpClient httpClient;

        public HBaseClient(String baseUrl) {
            httpClient = new JsonHttpClient();
            this.baseUrl = baseUrl;
        }

        @Override
        public BackupMetrics getBackupMetrics() {
            // This fixed path is appended to the base URL for every request.
            String relativeUrl = "/cwmetrics";
            BackupMetrics backupMetrics = httpClient.doGetRequest(baseUrl, relativeUrl, BackupMetrics.class);
            return backupMetrics;
        }

        @Override
        public void close() {
            httpClient.close();
        }
    }

}
