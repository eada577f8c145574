package aws157.instancecontroller.collector;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.DaemonThreadFactory;
import aws157.instancecontroller.hadoop.mapred.applicationmaster.MapReduceApplicationMasterWebService;
import aws157.instancecontroller.hadoop.mapred.historyserver.HistoryServerWebService;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.ResourceManagerWebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Master side connector. Once started it runs the Hadoop and HBase collectors on its own
 * scheduler. Metrics pushed to /transferMetrics are kept until the next getMetricRecord call,
 * which cuts one record from them and from the collector results not published yet. Records wait
 * in memory until the caller reports a put at or after their timestamp.
 */
public class MetricConnectorImpl implements MetricConnector {
  private static final Logger log = LoggerFactory.getLogger(MetricConnectorImpl.class);

  private static final int COLLECTOR_THREADS = 2;  // one per collector, so a slow fetch delays no other

  private final Context context;
  private final ResourceManagerWebService resourceManagerWebService;
  private final HistoryServerWebService historyServerWebService;
  private final MapReduceApplicationMasterWebService mapReduceApplicationMasterWebService;

  private final MetricList metricList = new InMemoryMetricList();
  /**
   * Pushed values not in a record yet. A later push of the same name replaces the earlier value.
   */
  private final Map<String, Number> pushedMetrics = new HashMap<String, Number>();
  private final List<MetricsCollector> collectors = new ArrayList<MetricsCollector>();
  private ScheduledExecutorService scheduler;

  public MetricConnectorImpl(Context context, ResourceManagerWebService resourceManagerWebService,
      HistoryServerWebService historyServerWebService,
      MapReduceApplicationMasterWebService mapReduceApplicationMasterWebService) {
    this.context = context;
    this.resourceManagerWebService = resourceManagerWebService;
    this.historyServerWebService = historyServerWebService;
    this.mapReduceApplicationMasterWebService = mapReduceApplicationMasterWebService;
  }

  /**
   * The collectors are built here, not in the constructor, because only a master starts the
   * connector and the Hadoop collector keeps a checkpoint file.
   */
  @Override
  public synchronized void start() {
    scheduler = DaemonThreadFactory.createDaemonpool("MetricsCollector", COLLECTOR_THREADS);
    collectors.add(new Hadoop2MetricsCollector(context, scheduler, resourceManagerWebService,
        historyServerWebService, mapReduceApplicationMasterWebService));
    collectors.add(new HBaseMetricsCollector(scheduler));
    for (MetricsCollector collector : collectors) {
      collector.start();
    }
  }

  /**
   * Also called on instances that never started the connector, which have nothing to stop.
   */
  @Override
  public synchronized void stop() {
    if (scheduler != null) {
      scheduler.shutdownNow();
    }
    for (MetricsCollector collector : collectors) {
      collector.close();
    }
    collectors.clear();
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
    Map<String, Number> metrics = new HashMap<String, Number>();
    for (MetricsCollector collector : collectors) {
      Map<String, Number> collected = collector.takeMetrics();
      if (collected != null) {
        metrics.putAll(collected);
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
