package aws157.instancecontroller.collector;

import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches one kind of metrics on the shared scheduler, every fetchIntervalSec seconds once
 * started, and keeps the last non-empty result until the connector takes it. Each result is taken
 * at most once, so the same snapshot is never published twice.
 */
public abstract class MetricsCollector {
  private static final Logger log = LoggerFactory.getLogger(MetricsCollector.class);

  protected final Gson gson = new Gson();
  protected final String type;
  private final ScheduledExecutorService scheduler;
  private final int fetchIntervalSec;
  private final AtomicReference<Map<String, Number>> metrics = new AtomicReference<Map<String, Number>>();

  protected MetricsCollector(String type, ScheduledExecutorService scheduler, int fetchIntervalSec) {
    this.type = type;
    this.scheduler = scheduler;
    this.fetchIntervalSec = fetchIntervalSec;
  }

  /**
   * The first fetch runs at once. Fetches never overlap, since the next one is scheduled
   * fetchIntervalSec after the previous one ended.
   */
  public void start() {
    log.info("Scheduling {} metrics collection every {} seconds", type, fetchIntervalSec);
    scheduler.scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        fetch();
      }
    }, 0, fetchIntervalSec, TimeUnit.SECONDS);
  }

  /**
   * Must not throw: an exception escaping a scheduled task would cancel every later fetch. An
   * empty or null result keeps the previous snapshot.
   */
  private void fetch() {
    long callStartTs = System.currentTimeMillis();
    try {
      Map<String, Number> fetchedMetrics = fetchMetrics();
      long callTimeTaken = System.currentTimeMillis() - callStartTs;
      if (fetchedMetrics != null && !fetchedMetrics.isEmpty()) {
        log.info("Fetched {} counters for type {} in {} milliseconds", fetchedMetrics.size(), type, callTimeTaken);
        metrics.set(fetchedMetrics);
      } else {
        log.info("Fetched empty metrics for type {} in {} milliseconds", type, callTimeTaken);
      }
    } catch (Exception e) {
      log.error("Metrics collection failed for type {}", type, e);
    }
  }

  /**
   * Returns the last non-empty snapshot not taken yet, or null, and clears it.
   */
  public Map<String, Number> takeMetrics() {
    return metrics.getAndSet(null);
  }

  abstract Map<String, Number> fetchMetrics();

  /**
   * Releases what the collector holds. The base class holds nothing, and the scheduler belongs to
   * the caller.
   */
  public void close() {
  }
}
