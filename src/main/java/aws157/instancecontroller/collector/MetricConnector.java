/*
 * Contract to start and stop a connector, push metric maps and read pending records.
 */
package aws157.instancecontroller.collector;

import java.util.Map;

public interface MetricConnector {
  void start();

  void stop();

  void pushMetrics(Map<String, Number> metrics);

  MetricRecord getMetricRecord(long lastSuccessfulPut);
}
