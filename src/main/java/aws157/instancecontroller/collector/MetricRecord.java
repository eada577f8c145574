package aws157.instancecontroller.collector;

import aws157.instancecontroller.InstanceControllerProtos.ClusterMetricsRecord;
import aws157.instancecontroller.InstanceControllerProtos.KeyValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Metrics taken at one moment. The timestamp is what the publisher reports back as its last
 * successful put.
 */
public class MetricRecord {
  private final long timeStamp;
  private final Map<String, Number> metricMap;

  public MetricRecord(long timeStamp, Map<String, Number> metricMap) {
    this.timeStamp = timeStamp;
    this.metricMap = metricMap;
  }

  public long getTimeStamp() {
    return timeStamp;
  }

  public Map<String, Number> getMetricMap() {
    return metricMap;
  }

  /**
   * Values are written in their string form, so 3 gives "3" and 2.5 gives "2.5".
   */
  public ClusterMetricsRecord toProto() {
    ClusterMetricsRecord.Builder builder = ClusterMetricsRecord.newBuilder().setTimestamp(timeStamp);
    for (Map.Entry<String, Number> e : metricMap.entrySet()) {
      builder.addMetric(KeyValue.newBuilder().setKey(e.getKey()).setValue(e.getValue().toString()));
    }
    return builder.build();
  }

  /**
   * Reverse of toProto: a value without a fraction or exponent becomes a Long, any other one a
   * Double ("NaN" included). A value that is not a number throws NumberFormatException.
   */
  public static MetricRecord fromProto(ClusterMetricsRecord record) {
    Map<String, Number> metricMap = new HashMap<String, Number>();
    for (KeyValue keyValue : record.getMetricList()) {
      metricMap.put(keyValue.getKey(), parseNumber(keyValue.getValue()));
    }
    return new MetricRecord(record.getTimestamp(), metricMap);
  }

  private static Number parseNumber(String value) {
    try {
      return Long.valueOf(value);
    } catch (NumberFormatException e) {
      return Double.valueOf(value);
    }
  }
}
