/*
 * Runs each configured metric script on its own fixed-rate schedule through the daemon scheduler.
 * Each script's MetricReporter class is named in its config entry and built by reflection with the
 * script path, that entry and the shared MetricsContext; each run then calls postMetrics.
 */
package aws157.instancecontroller.monitor;

import aws157.instancecontroller.daemons.ApplicationDaemon;
import aws157.instancecontroller.monitor.InstanceMetricsCollectorConfig.MetricScriptConfigItem;
import aws157.instancecontroller.monitor.fetcher.MetricReporter;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceMetricsCollector extends ApplicationDaemon {
  private static final Logger logger = LoggerFactory.getLogger(InstanceMetricsCollector.class);

  private InstanceMetricsCollectorConfig config;
  private MetricsContext metricsContext;

  public InstanceMetricsCollector(InstanceMetricsCollectorConfig conf, MetricsContext metricsContext) {
    super("instance-metrics-collector", conf.threads);
    config = conf;
    this.metricsContext = metricsContext;
  }

  public MetricReporter getScriptMetricFetcherFromName(String scriptPath, MetricScriptConfigItem metricScriptConfigItem) {
    try {
      // The named class must have a public constructor taking (String, MetricScriptConfigItem,
      // MetricsContext) and must implement MetricReporter; otherwise the exception is logged and
      // rethrown as a RuntimeException with only its message.
      Class<?> fetcherClass = Class.forName(metricScriptConfigItem.fetcherName);
      return (MetricReporter) fetcherClass.getConstructor(String.class, MetricScriptConfigItem.class, MetricsContext.class)
              .newInstance(scriptPath, metricScriptConfigItem, metricsContext);
    } catch (Exception e) {
      logger.error("Can not find fetcher class for name {}", metricScriptConfigItem.fetcherName);
      throw new RuntimeException(e.getMessage());
    }
  }

  @Override
  public void start() throws RuntimeException {
    // Scripts are scheduled in list order; if one fetcher fails to build, the exception stops the
    // loop and only the earlier scripts stay scheduled.
    for (int i = 0; i < config.scripts.size(); i++) {
      MetricScriptConfigItem metricScriptConfigItem = config.scripts.get(i);
      MetricReporter scriptMetricFetcher = getScriptMetricFetcherFromName(config.scriptPath, metricScriptConfigItem);
      // The start delay is i * 2 seconds, so script 0 starts at once and script 2 after 4 seconds;
      // each then repeats every interval seconds.
      scheduler.scheduleAtFixedRate(new Runnable() {
                                      @Override
                                      public void run() {
                                        scriptMetricFetcher.postMetrics();
                                      }
                                    }, i * 2, metricScriptConfigItem.interval,
              TimeUnit.SECONDS);
    }
  }
}
