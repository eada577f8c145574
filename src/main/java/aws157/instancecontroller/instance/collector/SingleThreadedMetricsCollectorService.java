/*
 * Base for periodic metric collectors run by SingleThreadedService at a fixed interval, with
 * subclasses supplying collector setup, teardown and fetching. Each serviceWork run does nothing
 * until enableCollect has been called; after that, a run replaces the published map with the
 * latest non-empty fetch result. Null or empty results and exceptions keep the previous map, and
 * getMetrics returns null until the first fetch that returns data. Both mutable fields are
 * volatile, so threads that read getMetrics see the latest map the service thread published.
 */
package aws157.instancecontroller.instance.collector;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.service.SingleThreadedService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WARNING: See serviceWork()'s doc
 *
 */
public abstract class SingleThreadedMetricsCollectorService extends SingleThreadedService {

  private static final Logger log = LoggerFactory.getLogger(SingleThreadedMetricsCollectorService.class);
  protected final String collectorName;
  /**
   * False at construction; only enableCollect sets it, and nothing shown turns it back off.
   */
  private volatile boolean collectEnabled;

  /**
   * Replaced as a whole and never changed in place here.
   */
  private volatile Map<String, Number> metrics;

  /**
   * WARNING: Make sure serviceWork() does not allow exceptions to be thrown.
   * 
   * @param collectorName
   * @param frequencyMs
   */
  protected SingleThreadedMetricsCollectorService(String collectorName, long frequencyMs) {
    super(collectorName, frequencyMs);
    this.collectorName = collectorName;
    this.collectEnabled = false;
  }

  @Override
  protected void serviceInit(Context context) throws Exception {
    super.serviceInit(context);
    // initCollector runs only after the superclass init returns; if that throws, the collector is
    // not set up.
    initCollector();
  }

  @Override
  protected void serviceStop() throws Exception {
    super.serviceStop();
    // Superclass stop runs first; if it throws, shutdownCollector is skipped.
    shutdownCollector();
  }

  public Map<String, Number> getMetrics() {
    return metrics;
  }

  public String getCollectorName() {
    return collectorName;
  }

  /**
   * WARNING: Must not leak Exception; failures are logged and the method always returns true.
   */
  @Override
  public boolean serviceWork() {
    if (!collectEnabled) {
      log.info("Skip FetchMetricsWork as applications not initialized");
    } else {
      long callStartTs = System.currentTimeMillis();
      try {
        Map<String, Number> fetchedMetrics = fetchMetrics();
        long callTimeTaken = System.currentTimeMillis() - callStartTs;
        // An empty or null result keeps the last published map instead of clearing it.
        if (fetchedMetrics != null && !fetchedMetrics.isEmpty()) {
          log.info("Fetched {} counters for type {} in {} milliseconds",
              new Object[] { fetchedMetrics.size(), collectorName, callTimeTaken });
          metrics = fetchedMetrics;
        } else {
          log.info("Fetched empty metrics for type {} in {} milliseconds", collectorName,
              callTimeTaken);
        }
      } catch (Exception e) {
        log.error("Metrics collection failed.", e);
      }
    }
    // True on every path: disabled, empty, successful or failed.
    return true;
  }

  public void enableCollect() {
    this.collectEnabled = true;
  }

  protected abstract void initCollector();

  protected abstract void shutdownCollector();

  protected abstract Map<String, Number> fetchMetrics();
}
