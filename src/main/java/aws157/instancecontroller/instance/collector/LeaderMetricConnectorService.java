package aws157.instancecontroller.instance.collector;

import aws157.instancecontroller.app.ApplicationsEvent;
import aws157.instancecontroller.app.client.ApplicationsClient;
import aws157.instancecontroller.collector.Hadoop2MetricsCollector;
import aws157.instancecontroller.collector.MetricConnector;
import aws157.instancecontroller.collector.MetricList;
import aws157.instancecontroller.collector.MetricRecord;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.DaemonThreadFactory;
import aws157.instancecontroller.common.record.ApplicationsEventType;
import aws157.instancecontroller.service.SingleThreadedService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Leader side twin of FollowerMetricConnectorService. It receives the metrics the followers and
 * local pushers send to /transferMetrics, runs the HBase collector and, once the applications are
 * ready and a ResourceManager is known, the Hadoop collector. The next getMetricRecord call cuts
 * one record from everything received since the previous call and keeps it in the state store
 * until the caller reports a put at or after its timestamp, so records survive a leader change.
 */
public class LeaderMetricConnectorService extends SingleThreadedService implements MetricConnector {
    private static final Logger log = LoggerFactory.getLogger(LeaderMetricConnectorService.class);
    /**
     * How often the background thread checks whether the Hadoop collector can be started.
     */
    private static final int COLLECTOR_CHECK_INTERVAL_MS = 10000;  // 10 seconds

    private final ApplicationsClient applicationsClient;
    private final MetricList metricList;
    private final HBaseMetricsCollectorService hbaseCollector;
    /**
     * Pushed values not in a record yet. A later push of the same name replaces the earlier value.
     */
    private final Map<String, Number> pushedMetrics;
    /**
     * The last HBase snapshot put in a record. The collector keeps returning its latest snapshot,
     * so one seen already is skipped.
     */
    private Map<String, Number> lastHBaseMetrics;
    private volatile boolean collectEnabled;
    private ScheduledExecutorService hadoopScheduler;
    private Hadoop2MetricsCollector hadoopCollector;

    public LeaderMetricConnectorService(Context context,
                                        ApplicationsClient applicationsClient) {
        super("LeaderMetricConnectorService", COLLECTOR_CHECK_INTERVAL_MS);
        this.applicationsClient = applicationsClient;
        metricList = new PersistentMetricList(context.getStateStore());
        hbaseCollector = new HBaseMetricsCollectorService();
        pushedMetrics = new HashMap<>();
        collectEnabled = false;
    }

    @Override
    protected void serviceInit(Context context) throws Exception {
        super.serviceInit(context);
        hbaseCollector.init(context);
    }

    @Override
    protected void serviceStart() throws Exception {
        super.serviceStart();
        hbaseCollector.start();
    }

    @Override
    protected synchronized void serviceStop() throws Exception {
        super.serviceStop();
        hbaseCollector.stop();
        if (hadoopScheduler != null) {
            hadoopScheduler.shutdownNow();
        }
        if (hadoopCollector != null) {
            hadoopCollector.close();
        }
    }

    /**
     * Collection starts when the applications are ready; every other event is ignored.
     */
    public void handle(ApplicationsEvent event) {
        if (event.getType() == ApplicationsEventType.APPLICATIONS_READY) {
            log.info("Applications {} are ready, enabling metrics collection", event.getName());
            collectEnabled = true;
            hbaseCollector.enableCollect();
        }
    }

    /**
     * Starts the Hadoop collector once, as soon as collection is enabled and the applications
     * client knows a ResourceManager. Until then it only checks again next cycle.
     */
    @Override
    protected synchronized boolean serviceWork() {
        if (collectEnabled && hadoopCollector == null && isRunning()
                && applicationsClient.isResourceManagerEnabled()) {
            log.info("Starting Hadoop metrics collection");
            hadoopScheduler = DaemonThreadFactory.createDaemonpool("Hadoop2MetricsCollector", 1);
            hadoopCollector = new Hadoop2MetricsCollector(getContext(), hadoopScheduler,
                    applicationsClient.getRMWebServiceClient(),
                    applicationsClient.getHistoryServerWebServiceClient(),
                    applicationsClient.getApplicationMasterWebServiceClient());
            hadoopCollector.start();
        }
        return true;
    }

    @Override
    public synchronized void pushMetrics(Map<String, Number> metrics) {
        log.info("Received {} pushed metrics", metrics.size());
        pushedMetrics.putAll(metrics);
    }

    /**
     * Pushed values win over collector values of the same name, as they are the more recent.
     */
    @Override
    public synchronized MetricRecord getMetricRecord(long lastSuccessfulPut) {
        Map<String, Number> metrics = new HashMap<>();
        Map<String, Number> hbaseMetrics = hbaseCollector.getMetrics();
        if (hbaseMetrics != null && hbaseMetrics != lastHBaseMetrics) {
            metrics.putAll(hbaseMetrics);
            lastHBaseMetrics = hbaseMetrics;
        }
        if (hadoopCollector != null) {
            Map<String, Number> hadoopMetrics = hadoopCollector.takeMetrics();
            if (hadoopMetrics != null) {
                metrics.putAll(hadoopMetrics);
            }
        }
        metrics.putAll(pushedMetrics);
        pushedMetrics.clear();
        if (!metrics.isEmpty()) {
            metricList.push(new MetricRecord(System.currentTimeMillis(), metrics));
        }
        return metricList.getMetricRecords(lastSuccessfulPut);
    }
}
