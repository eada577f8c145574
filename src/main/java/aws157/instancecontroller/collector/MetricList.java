package aws157.instancecontroller.collector;

import java.util.Vector;

/**
 * Records waiting to be published, oldest first.
 */
public interface MetricList {
  Vector<MetricRecord> getMetricVector();

  void push(MetricRecord metricRecord);

  /**
   * Drops the records at or before lastSuccessfulPut and returns the oldest remaining one, or null
   * if none remains.
   */
  MetricRecord getMetricRecords(long lastSuccessfulPut);
}
