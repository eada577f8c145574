/*
 * Buffers metric maps handed in through pushMetrics and forwards them to the leader's REST client
 * from the service's own periodic work. pushMetrics turns Gson lazily parsed numbers into Long or
 * Double and appends the copy to a bounded queue, evicting the oldest entry when full.
 * serviceWork, run by the base class with the 1000 ms interval given to it, sends at most one
 * queued map per call. The queue is the state shared between callers of pushMetrics and the
 * service thread. Metric records are read from a list backed by the state store, which nothing
 * here writes to.
 */
package aws157.instancecontroller.instance.collector;

import aws157.instancecontroller.app.client.ApplicationsClient;
import aws157.instancecontroller.collector.MetricConnector;
import aws157.instancecontroller.collector.MetricList;
import aws157.instancecontroller.collector.MetricRecord;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.instance.rest.RestClient;
import aws157.instancecontroller.service.SingleThreadedService;

import com.google.gson.internal.LazilyParsedNumber;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FollowerMetricConnectorService extends SingleThreadedService implements MetricConnector {
    private static final Logger log = LoggerFactory.getLogger(FollowerMetricConnectorService.class);
    private static final int REST_CLIENT_AVAILABILITY_WARN_FREQ = 60;  // 1 minute
    private static final int METRIC_PUSH_INTERVAL_MS = 1000;  // 1 second
    private static final int METRIC_BUFFER_SIZE = 300;  // 5 minutes

    private final ApplicationsClient applicationsClient;
    private final MetricList metricList;
    /**
     * Holds at most METRIC_BUFFER_SIZE maps, oldest first; LinkedBlockingQueue lets pushMetrics
     * and serviceWork use it from different threads.
     */
    private final LinkedBlockingQueue<Map<String, Number>> metricBuffer;
    /**
     * Counts calls that found no leader client and is never reset, so warnings come on the 1st,
     * 61st, 121st such call and so on, counted across separate outages.
     */
    private long warningCounter;

    public FollowerMetricConnectorService(Context context, 
                                          ApplicationsClient applicationsClient) {
        super("FollowerMetricsForwarderService", METRIC_PUSH_INTERVAL_MS);
        this.applicationsClient = applicationsClient;
        metricList = new PersistentMetricList(context.getStateStore());
        metricBuffer = new LinkedBlockingQueue<>(METRIC_BUFFER_SIZE);
        warningCounter = 0;
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void pushMetrics(Map<String, Number> filteredMetrics) {
        if (filteredMetrics == null || filteredMetrics.isEmpty()) {
            return;
        }
        // Set up a buffer for metrics in case the rest client is not available
        Map<String, Number> parsed = parseMetricNumbers(filteredMetrics);
        // When full, the oldest map is removed first so the newest one fits: with 300 entries
        // queued, pushing a 301st drops the first.
        if (metricBuffer.remainingCapacity() == 0) {
            Map<String, Number> dropped = metricBuffer.poll();
            log.warn("MetricBuffer is full, dropped the earliest entry to make space: {}",
                    dropped);
        }
        metricBuffer.offer(parsed);
    }

    @Override
    protected boolean serviceWork() {
        RestClient leaderRestClient = applicationsClient.getLeaderRestClient();
        if (leaderRestClient == null) {
            // The check comes before the increment, so the first unavailable call warns (counter
            // 0) and then every 60th.
            if (warningCounter % REST_CLIENT_AVAILABILITY_WARN_FREQ == 0) {
                log.warn("Cannot forward metrics to leader because client is "
                        + "temporarily unavailable.");
            }
            warningCounter++;
            return true;
        }

        // Only one map is sent per call, so a backlog of 300 takes 300 calls to drain; poll
        // returns null on an empty queue and nothing is sent.
        Map<String, Number> metric = metricBuffer.poll();
        if (metric != null) {
            leaderRestClient.transferMetrics(metric);
            log.info("Forwarded {} metrics: {}", metric.size(), metric);
        }
        return true;
    }

    /**
     * A '.' in the parsed text decides the type: "3.5" becomes Double 3.5, "42" becomes Long 42,
     * so counters beyond the int range keep their value. Other Number types pass through unchanged.
     */
    private Number unboxLazilyParsedNumber(Number n) {
        if (n instanceof LazilyParsedNumber) {
            String v = n.toString();
            if (v.indexOf('.') >= 0) {
                return n.doubleValue();
            } else {
                return n.longValue();
            }
        } else {
            return n;
        }
    }

    /**
     * Null input yields null; otherwise each key is copied into a fresh HashMap with its value
     * normalized by unboxLazilyParsedNumber, and a null value stays null.
     */
    private Map<String, Number> parseMetricNumbers(Map<String, Number> in) {
        if (in == null) {
            return null;
        }
        Map<String, Number> out = new HashMap<>();
        for (Map.Entry<String, Number> e : in.entrySet()) {
            out.put(e.getKey(), unboxLazilyParsedNumber(e.getValue()));
        }
        return out;
    }

    @Override
    public MetricRecord getMetricRecord(long lastSuccessfulPut) {
        return metricList.getMetricRecords(lastSuccessfulPut);
    }
}
