/*
 * Keeps a bounded list of metric records in a state store, serialized as one ClusterMetrics
 * protobuf under a single key. No copy is cached in the object, so each operation reads the whole
 * list, changes it in memory and writes all of it back. push appends a record and trims the oldest
 * ones until both a record count and a byte size fit. getMetricRecords drops the leading records
 * at or before a timestamp, saves what remains and returns the oldest survivor. Store read and
 * write failures are logged, not thrown: a failed read acts as an empty list and a failed write is
 * skipped.
 */
package aws157.instancecontroller.instance.collector;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.collector.MetricList;
import aws157.instancecontroller.collector.MetricRecord;
import aws157.instancecontroller.statestore.StateStore;

import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * The metrics vector is persisted as a whole entity under a single key instead of storing each
 * record separately.
 */
public class PersistentMetricList implements MetricList {
  
  private static final Logger log = LoggerFactory.getLogger(PersistentMetricList.class);  
  /**
   * Record count cap: when push has 51 records after appending, index 0 is removed once, leaving
   * 50.
   */
  final static int UPPER_LIMIT = 50;
  /**
   * Byte cap on the serialized list, checked only once the count cap is met.
   */
  private final static int UPPER__SIZE_LIMIT = 0x00E6666;
  static final String METRIC_LIST_KEY = "MetricList";
  private final StateStore stateStore;
  
  public PersistentMetricList (StateStore stateStore) {
    this.stateStore = stateStore;
  }

  /**
   * Returns a new vector in stored order, which is oldest first because push appends at the end;
   * missing or zero-length data, a parse failure or any other exception all give an empty vector,
   * so callers cannot tell a read error from no data.
   */
  public Vector<MetricRecord> getMetricVector () {
    try {
      byte[] metricList = stateStore.getBytes(METRIC_LIST_KEY);
      if (ArrayUtils.isNotEmpty(metricList)) {
        InstanceControllerProtos.ClusterMetrics clusterMetrics =
            InstanceControllerProtos.ClusterMetrics.parseFrom(metricList);
        Vector<MetricRecord> metricRecords = new Vector<MetricRecord>();
         for(InstanceControllerProtos.ClusterMetricsRecord record : clusterMetrics.getRecordsList()) {
           MetricRecord metricRecord = MetricRecord.fromProto(record);
           metricRecords.add(metricRecord);
         }
        log.info("Fetched {} metric records from state store", metricRecords.size());
        return metricRecords;
      }
      return new Vector<MetricRecord>();
    } catch (Exception e) {
      log.error("Cannot fetch metric list from state store due to exception: {}", e.getMessage());
      return new Vector<MetricRecord>();
    }
  }

  public void push(MetricRecord metricRecord) {
    Vector<MetricRecord> metricVector = getMetricVector();
    metricVector.add(metricRecord);
    byte[] data;
    // drop the oldest records until both the count and the serialized size fit
    while(true){
      // Count is checked before serializing, so serialization only runs once the count fits; each
      // byte-size overrun removes one more oldest record and serializes again.
      if(metricVector.size()>UPPER_LIMIT){
        metricVector.remove(0);
        continue;
      }
      data = toByteArray(metricVector);
      if(data.length>UPPER__SIZE_LIMIT){
        metricVector.remove(0);
        continue;
      }
      break;
    }
    // A failed save is only logged, so the caller is not told that the new record was not
    // persisted.
    saveMetricVector(data);
   
  }

  /**
   * Returns one record, the oldest one newer than lastSuccessfulPut, or null; e.g. timestamps 100,
   * 200, 300 with lastSuccessfulPut 200 remove 100 and 200, save [300] and return 300.
   */
  public MetricRecord getMetricRecords(long lastSuccessfulPut) {
    Vector<MetricRecord> metricVector = getMetricVector(); 
    removeSuccessfullyPushedRecords(metricVector, lastSuccessfulPut);
    if (!metricVector.isEmpty()) {
     return metricVector.get(0);
    }
    return null;
  }
 
  private byte[] toByteArray(Vector<MetricRecord> metricVector) {
    InstanceControllerProtos.ClusterMetrics.Builder builder =
        InstanceControllerProtos.ClusterMetrics.newBuilder().setPendingQueueSize(0L);
    for(MetricRecord record : metricVector) 
      builder.addRecords(record.toProto());
    return builder.build().toByteArray();
  }
  
  private void saveMetricVector (byte [] data) {
    try {      
      stateStore.saveBytes(METRIC_LIST_KEY,data);
    } catch (Exception e) {
      log.error("Cannot persist metric list due to exception: {}", e.getMessage());
    }
  }
  
  /**
   * Removal stops at the first record newer than the bound, so only a leading run of old records
   * is dropped; older records that sit behind a newer one stay.
   */
  private void removeSuccessfullyPushedRecords(Vector<MetricRecord> metricVector, long lastSuccessfulPut) {
    while(metricVector.size()>0 && metricVector.get(0).getTimeStamp()<=lastSuccessfulPut) {
      metricVector.remove(0);
    }  
    // Saves even when nothing was removed.
    saveMetricVector(toByteArray(metricVector));   
  }
 
  
}
