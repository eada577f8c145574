/*
 * Holds the log pusher's metrics: upload, failure and ignore counts and data size for the last
 * cycle, plus the totals, push duration and resend rate. getMetrics returns whichever of them have
 * been set. Each setter replaces the whole metric object, and InstanceMetricProfile merges this
 * map into the instance-wide one.
 */
package aws157.instancecontroller.monitor.model.profile;

import aws157.instancecontroller.InstanceControllerProtos;

import java.util.HashMap;
import java.util.Map;

public class LogPusherInfo extends ResourceInfo{
  /**
   * All eight fields start as null and stay out of getMetrics until their setter is called.
   */
  private InstanceControllerProtos.MonitorMetric lastCycleUploadedFiles;
  private InstanceControllerProtos.MonitorMetric lastCycleFailedFiles;
  private InstanceControllerProtos.MonitorMetric lastCycleIgnoredFiles;
  private InstanceControllerProtos.MonitorMetric lastCycleDataSize;
  private InstanceControllerProtos.MonitorMetric totalLogFile;
  private InstanceControllerProtos.MonitorMetric totalS3Policy;
  private InstanceControllerProtos.MonitorMetric lastCyclePushDuration;
  private InstanceControllerProtos.MonitorMetric totalResendRate;

  @Override
  public Map<String, InstanceControllerProtos.MonitorMetric> getMetrics() {
    // A new map is built on every call. Each of the eight fields is passed through addMetric,
    // which skips nulls and keys the rest by metric name, so between zero and eight entries come
    // back. If two fields share a metric name, the later call in this list wins.
    Map<String, InstanceControllerProtos.MonitorMetric> metrics = new HashMap<>();
    addMetric(metrics, lastCycleUploadedFiles);
    addMetric(metrics, lastCycleFailedFiles);
    addMetric(metrics, lastCycleIgnoredFiles);
    addMetric(metrics, lastCycleDataSize);
    addMetric(metrics, totalLogFile);
    addMetric(metrics, totalS3Policy);
    addMetric(metrics, lastCyclePushDuration);
    addMetric(metrics, totalResendRate);
    return metrics;
  }

  public InstanceControllerProtos.MonitorMetric getLastCycleUploadedFiles() {
    return lastCycleUploadedFiles;
  }

  public void setLastCycleUploadedFiles(
    InstanceControllerProtos.MonitorMetric lastCycleUploadedFiles) {
    this.lastCycleUploadedFiles = lastCycleUploadedFiles;
  }

  public InstanceControllerProtos.MonitorMetric getLastCycleFailedFiles() {
    return lastCycleFailedFiles;
  }

  public void setLastCycleFailedFiles(
    InstanceControllerProtos.MonitorMetric lastCycleFailedFiles) {
    this.lastCycleFailedFiles = lastCycleFailedFiles;
  }

  public InstanceControllerProtos.MonitorMetric getLastCycleIgnoredFiles() {
    return lastCycleIgnoredFiles;
  }

  public void setLastCycleIgnoredFiles(
    InstanceControllerProtos.MonitorMetric lastCycleIgnoredFiles) {
    this.lastCycleIgnoredFiles = lastCycleIgnoredFiles;
  }

  public InstanceControllerProtos.MonitorMetric getLastCycleDataSize() {
    return lastCycleDataSize;
  }

  public void setLastCycleDataSize(InstanceControllerProtos.MonitorMetric lastCycleDataSize) {
    this.lastCycleDataSize = lastCycleDataSize;
  }

  public InstanceControllerProtos.MonitorMetric getTotalLogFile() {
    return totalLogFile;
  }

  public void setTotalLogFile(InstanceControllerProtos.MonitorMetric totalLogFile) {
    this.totalLogFile = totalLogFile;
  }

  public InstanceControllerProtos.MonitorMetric getTotalS3Policy() {
    return totalS3Policy;
  }

  public void setTotalS3Policy(InstanceControllerProtos.MonitorMetric totalS3Policy) {
    this.totalS3Policy = totalS3Policy;
  }


  public InstanceControllerProtos.MonitorMetric getLastCyclePushDuration() {
    return lastCyclePushDuration;
  }

  public void setLastCyclePushDuration(
    InstanceControllerProtos.MonitorMetric lastCyclePushDuration) {
    this.lastCyclePushDuration = lastCyclePushDuration;
  }

  public InstanceControllerProtos.MonitorMetric getTotalResendRate() {
    return totalResendRate;
  }

  public void setTotalResendRate(
    InstanceControllerProtos.MonitorMetric totalResendRate) {
    this.totalResendRate = totalResendRate;
  }
}
