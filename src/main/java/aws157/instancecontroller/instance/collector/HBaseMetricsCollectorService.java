/*
 * Periodically reads backup status from the local HBase master's /cwmetrics endpoint and turns it
 * into three numeric metrics. The base class is given a 180000 ms fetch interval. fetchMetrics
 * counts attempts and consecutive failures and skips most attempts once failures pile up,
 * returning an empty map whenever it does not or cannot fetch. doFetch does the HTTP read through
 * the HBaseWebService wrapper and resets the failure count after a successful read.
 * shutdownCollector closes the wrapper's HTTP client.
 */
package aws157.instancecontroller.instance.collector;

import aws157.instancecontroller.hadoop.http.JsonHttpClient;
import aws157.instancecontroller.util.BackupMetrics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBaseMetricsCollectorService extends SingleThreadedMetricsCollectorService {
    private static final Logger log = LoggerFactory.getLogger
        (HBaseMetricsCollectorService.class);

    private static final String HBASE_SERVER_URL = "http://localhost:60010";
    private static final String BACKUP_FAILED_METRIC_NAME =
            "HBase.Backup.BackupFailed";
    private static final String BACKUP_DURATION_METRIC_NAME =
            "HBase.Backup.LastBackupDuration";
    private static final String TIME_SINCE_LAST_BACKUP_METRIC_NAME =
            "HBase.Backup.TimeSinceLastSuccessfulBackup";
    /**
     * 180000 ms is 3 minutes, so if fetchMetrics runs once per interval, limiting to every 10th
     * attempt spaces real fetches 30 minutes apart and every 100th 5 hours apart.
     */
    private static final int FETCH_INTERVAL_MS = 180000;

    // maintain numbers of subsequent errors fetching data from hbase
    // after repeated errors, only every 10th (later every 100th) attempt is made
    private int hbaseFetchError = 0;
    /**
     * Counts every call to fetchMetrics, skipped ones included, and is never reset, so skipping is
     * keyed to its absolute value.
     */
    private int hbaseFetchAttempt = 0;

    private final HBaseWebService hBaseWebService;

    /**
     * Declaring close() without a throws clause narrows AutoCloseable's signature, so callers need
     * not handle a checked exception.
     */
    private interface HBaseWebService extends AutoCloseable {
         BackupMetrics getBackupMetrics();

         void close();
    }

    private static class HBaseClient implements HBaseWebService {

        private final String baseUrl;
        private final JsonHttpClient httpClient = new JsonHttpClient();

        public HBaseClient(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        @Override
        public BackupMetrics getBackupMetrics() {
            String relativeUrl = "/cwmetrics";
            BackupMetrics backupMetrics = httpClient.
                doGetRequest(baseUrl, relativeUrl, BackupMetrics.class);
            return backupMetrics;
        }

        @Override
        public void close() {
            httpClient.close();
        }

    }

    public HBaseMetricsCollectorService() {
        super("HBase", FETCH_INTERVAL_MS);
        hBaseWebService = new HBaseClient(HBASE_SERVER_URL);
    }

    @Override
    public void initCollector() {
        return;
    }

    @Override
    public void shutdownCollector() {
        hBaseWebService.close();

        return;
    }

    @Override
    public Map<String, Number> fetchMetrics() {
        // Incremented before the skip checks, so skipped calls still advance the counter that
        // decides which call retries.
        hbaseFetchAttempt++;

        // insert some sleeping only in case of hbase not running
        if (hbaseFetchError >=2 && ((hbaseFetchAttempt%10)!=0)) {
            return Collections.emptyMap();
        }

        // From 10 failures the first check already limits to multiples of 10 and this one narrows
        // to multiples of 100, so attempt 150 is skipped and 200 fetches.
        if (hbaseFetchError >=10 && ((hbaseFetchAttempt%100)!=0)) {
            return Collections.emptyMap();
        }

        Map<String, Number> metrics;
        try {
            metrics = doFetch();
            return metrics;
        }
        catch(Exception e) {
            // Only exceptions count as failures; a null parse result in doFetch returns empty
            // without changing this counter.
            hbaseFetchError++;
            log.warn("Error while fetching data from HBase. Maybe HBase " +
                "master is not running. {}", e.getMessage());
            return Collections.emptyMap();
        }
    }

    private Map<String, Number> doFetch() {
        BackupMetrics backupMetrics = hBaseWebService.getBackupMetrics();
        if (backupMetrics == null) {
            log.warn("Failed to parse data received from hbase url: {}",
                                                HBASE_SERVER_URL);
            return Collections.emptyMap();
        }
        Map<String, Number> hbaseMetrics = new HashMap<>();
        // The boolean is encoded as 1 or 0 so it fits the Number-valued map.
        if (backupMetrics.lastBackupFailed()) {
            hbaseMetrics.put(BACKUP_FAILED_METRIC_NAME, 1);
        } else {
            hbaseMetrics.put(BACKUP_FAILED_METRIC_NAME, 0);
        }
        hbaseMetrics.put(TIME_SINCE_LAST_BACKUP_METRIC_NAME, backupMetrics.
                         getTimeSinceLastSuccessfulBackupStarted());
        hbaseMetrics.put(BACKUP_DURATION_METRIC_NAME, backupMetrics.
                         getLastBackupDuration());
        // Reached only after a non-null response, so one good read lifts all skipping on the next
        // call.
        hbaseFetchError = 0;
        return hbaseMetrics;
    }
}
