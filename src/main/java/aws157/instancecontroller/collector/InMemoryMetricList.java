/*
 * Bounded in-memory queue of metric records: a push beyond fifteen drops the oldest, and reads
 * discard records already sent.
 */
package aws157.instancecontroller.collector;

import java.util.Vector;

public class InMemoryMetricList implements MetricList {
  private static int UPPER_LIMIT = 15;
  private Vector<MetricRecord> metricVector = new Vector<MetricRecord>();

  InMemoryMetricList() {
  }

  @Override
  public Vector<MetricRecord> getMetricVector() {
    return metricVector;
  }

  @Override
  public void push(MetricRecord metricRecord) {
    if (metricVector.size() >= UPPER_LIMIT)
      metricVector.remove(0);

    metricVector.add(metricRecord);
  }

  /**
   * Removes from the head until a record is newer than lastSuccessfulPut, relying on records
   * arriving in timestamp order.
   */
  private void removeSuccesfullyPushedRecords(long lastSuccessfulPut) {
    while (metricVector.size() > 0 && metricVector.get(0).getTimeStamp() <= lastSuccessfulPut) {
      metricVector.remove(0);
    }
  }

  /**
   * Returns the oldest unsent record, or null when none remain.
   */
  @Override
  public MetricRecord getMetricRecords(long lastSuccessfulPut) {
    removeSuccesfullyPushedRecords(lastSuccessfulPut);
    if (!metricVector.isEmpty())
      return metricVector.get(0);
    return null;
  }
}
