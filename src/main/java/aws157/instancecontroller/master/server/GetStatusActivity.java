/*
 * Serves the periodic status poll that workers send to the master. Each call does several things
 * in a fixed order: it acknowledges the last executed monitor reaction, applies the reported
 * cluster configuration, and builds the step queue after the caller's marker step. It then lets
 * the poller add its status, attaches fresh cluster metrics, touches the monitor reaction map and
 * moves the heartbeat. Database errors are counted in a tracker shared by every instance of the
 * class, and after replying the tracker decides whether a shutdown is due. The step queue query
 * can also tell the step garbage collector which step the worker has already seen.
 */
package aws157.instancecontroller.master.server;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.InstanceControllerProtos.ClusterMetrics;
import aws157.instancecontroller.InstanceControllerProtos.ClusterMetricsRecord;
import aws157.instancecontroller.InstanceControllerProtos.GetStatusRequest;
import aws157.instancecontroller.InstanceControllerProtos.GetStatusResponse;
import aws157.instancecontroller.InstanceControllerProtos.KeyValue;
import aws157.instancecontroller.InstanceControllerProtos.QueueRecord;
import aws157.instancecontroller.InstanceControllerProtos.QueueRecord.QueueState;
import aws157.instancecontroller.InstanceControllerProtos.Step;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord.StepState;
import aws157.instancecontroller.collector.MetricConnector;
import aws157.instancecontroller.collector.MetricRecord;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.HadoopConnector;
import aws157.instancecontroller.common.HeartbeatWatcher;
import aws157.instancecontroller.common.Poller;
import aws157.instancecontroller.config.ClusterConfigurationUpdateHandler;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.master.steprunner.StepGarbageCollector;
import aws157.instancecontroller.monitor.HealthMonitor;
import aws157.instancecontroller.monitor.MetricsContext;
import aws157.instancecontroller.monitor.MonitorUtils;
import aws157.instancecontroller.monitor.fetcher.DbErrorTracker;
import aws157.instancecontroller.util.Ec2Metadata;
import aws157.instancecontroller.util.HibernateConnector;

import com.google.gson.Gson;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;

import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is Master's main interface to worker group. Workers use this RPC service
 * to give back their health status and also poll for command.
 */
public class GetStatusActivity {
    private static Logger log = LoggerFactory.getLogger(GetStatusActivity.class);
    /**
     * Static, so every instance reports into one tracker; the constructor points it at that
     * instance's metrics context, and the last instance constructed wins.
     */
    private static final DbErrorTracker dbErrorTracker = new DbErrorTracker("GetStatusActivity");

    /** Instance Controller Hibernate connection helper */
    final HibernateConnector hibernateConnector;
    /** Connection to Hadoop */
    final HadoopConnector connector;
    /** Heart beat watch dog peer session */
    final HeartbeatWatcher watcher;
    /** Source of the cloud watch metric records */
    final MetricConnector metricConnector;
    /** Entity used to request metadata from EC2 */
    final Ec2Metadata ec2Metadata;
    /** Poller that adds its status to the response */
    final Poller poller;
    /** Checks if there are stale steps on the DB to delete */
    final StepGarbageCollector stepGarbageCollector;
    /** Handles cluster wide configuration updates */
    private final ClusterConfigurationUpdateHandler clusterConfigurationUpdateHandler;
    /** Used to report metrics */
    private MetricsContext metricsContext;
    /** Gson object for logging */
    private static final Gson gson = MonitorUtils.getMonitorGsonForLog();

    public GetStatusActivity(Context context,
                             HibernateConnector hibernateConnector, HadoopConnector connector,
                             HeartbeatWatcher watcher, MetricConnector metricConnector,
                             Poller poller, StepGarbageCollector stepGarbageCollector) {
        this.hibernateConnector = hibernateConnector;
        this.connector = connector;
        this.watcher = watcher;
        this.ec2Metadata = context.getEc2Metadata();
        this.metricConnector = metricConnector;
        this.poller = poller;
        this.stepGarbageCollector = stepGarbageCollector;
        // The update handler is built here from the context and connector rather than injected, so
        // each activity owns its own handler.
        this.clusterConfigurationUpdateHandler = new ClusterConfigurationUpdateHandler(context, hibernateConnector);
        this.metricsContext = context.getMetricsContext();
        dbErrorTracker.setMetricsContext(this.metricsContext);
    }

    /**
     * @param rpcController unused RPC control object
     * @param request getStatus request parameters
     * @param done callback
     */
    public void getStatus(RpcController rpcController,
                          GetStatusRequest request,
                          RpcCallback<GetStatusResponse> done) {
        GetStatusResponse.Builder response = GetStatusResponse.newBuilder();
        try {
            // Passing the worker's last reaction execute time tells the health monitor which
            // reaction the worker has already executed.
            metricsContext.getHealthMonitor().setReactionAck(request.getLastMonitorReactionExecuteTime());
            clusterConfigurationUpdateHandler.handle(request.getClusterConfig());
            QueueRecord.Builder queueRecord = QueueRecord.newBuilder();
            log.info("GetStatus: Got request with StepMarkerId: {}", request.getStepMarkerId());
            // An empty marker means the worker has seen no steps yet and gets the whole queue,
            // while a known marker limits the reply to newer steps.
            getQueueStatus(queueRecord, request.getStepMarkerId());
            response.setStepQueue(queueRecord.build());
            // The poller writes its own fields straight into the shared response builder, after
            // the step queue has been set.
            poller.getStatus(request, response);
            getMetrics(request.getLastCloudWatchPutTime(), response);
            getMonitorReaction(response);
            // Move the heart beat watch dog
            watcher.heartbeat();
            dbErrorTracker.reportSuccess();
        } catch (Exception e) { // Auto fill the exception before we pass to the client
            dbErrorTracker.reportError(e);
            response.setErrorReason(MutualRpcServlet.handleException(e));
        } finally {
            // The reply is sent before the shutdown check, so the worker receives this response
            // even if the error policy then decides to stop.
            done.run(response.build());
            // Evaluate shutdown if db error policy is on
            dbErrorTracker.evaluateShutdown();
        }
    }

    public void getMonitorReaction(GetStatusResponse.Builder response) {
        HealthMonitor healthMonitor = metricsContext.getHealthMonitor();
        // The map is read under the read lock and the lock is released in finally, so a throwing
        // getter cannot leave the lock held.
        healthMonitor.getReactionMapLock().readLock().lock();
        try {
            healthMonitor.getReactionMap();
        } finally {
            healthMonitor.getReactionMapLock().readLock().unlock();
        }
    }

    public void getMetrics(long lastSuccessfulPut,
                           GetStatusResponse.Builder response) {
        // The metric connector is given the worker's last successful put time; a null record adds
        // no metrics field to the response.
        MetricRecord metricRecord = metricConnector.getMetricRecord(lastSuccessfulPut);
        if (metricRecord != null) {
            ClusterMetrics.Builder clusterMetrics = ClusterMetrics.newBuilder();
            ClusterMetricsRecord.Builder clusterMetricsRecord = ClusterMetricsRecord.newBuilder();
            Map<String, Number> metricMap = metricRecord.getMetricMap();
            for (String key : metricMap.keySet()) {
                KeyValue.Builder keyValue = KeyValue.newBuilder();
                // Don't add a bad record to this dynamic record. This will fail GetStatusRequest quality tag.
                if (!metricMap.get(key).toString().equals("NaN")) {
                    keyValue.setKey(key);
                    keyValue.setValue(metricMap.get(key).toString());
                    clusterMetricsRecord.addMetric(keyValue);
                } else {
                    log.warn("Found a bad record {}",metricMap.get(key));
                }
            }
            // Every metric kept from one record shares that record's timestamp inside a single
            // ClusterMetricsRecord.
            clusterMetricsRecord.setTimestamp(metricRecord.getTimeStamp());
            clusterMetrics.addRecords(clusterMetricsRecord);
            // The pending queue size is always set to the constant 1, whatever the number of
            // metrics added.
            clusterMetrics.setPendingQueueSize(1);
            response.setMetrics(clusterMetrics);
            log.info("Added {} cw metrics with timestamp {} to GetStatusResponse. "
                     + "The timestamp for last successful cw metrics in the GetStatus request is {}",
                             clusterMetricsRecord.getMetricCount(), clusterMetricsRecord.getTimestamp(), lastSuccessfulPut);
        }
    }

    /** Fills the queue record with the steps after the marker step and sets the queue state */
    private void getQueueStatus(final QueueRecord.Builder queueRecord,
                                final String stepMarkerId) {
        hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
            @Override
            public void run(Session session) {
                List<StepEntity> stepEntityList;
                // Null and empty markers are treated the same, and both return every step in
                // ascending stepId order.
                if (stepMarkerId == null || stepMarkerId.isEmpty()) {
                    stepEntityList = session.createCriteria(StepEntity.class)
                            .addOrder(Order.asc("stepId")).list();
                } else {
                    List<StepEntity> markerEntityList =
                            session.createCriteria(StepEntity.class)
                                    .add(Restrictions.eq("encodedStepId", stepMarkerId))
                                    .list();
                    // An unknown marker falls back to the full list, so a worker whose marker the
                    // master no longer holds gets the entire queue instead of an error.
                    if (markerEntityList.size() == 0) {
                        // The marker step is unknown to the master, so assume a clean restart
                        // and return all steps instead of failing.
                        log.info("Tolerate step not found assuming clean-restart");
                        stepEntityList =
                                session.createCriteria(StepEntity.class)
                                        .addOrder(Order.asc("stepId")).list();
                    } else {
                        // More than one step matching the encoded id throws, and getStatus catches
                        // it and counts it as a database error, so the poll fails.
                        if (markerEntityList.size() != 1) {
                            throw new DbErrorTracker.DbErrorException("Unable to retrieve stepId from database");
                        }
                        Long markerStepId = markerEntityList.get(0).getStepId();
                        // The restriction is strictly greater than, so the marker step itself is
                        // excluded; for example a marker with stepId 5 and stored ids 3 to 8
                        // returns 6, 7 and 8.
                        stepEntityList =
                                session.createCriteria(StepEntity.class)
                                        .add(Restrictions.gt("stepId", markerStepId))
                                        .addOrder(Order.asc("stepId")).list();
                        // We have the step id
                        if (stepGarbageCollector != null) {
                            // Only a marker found exactly once is passed on, which gives the
                            // collector the highest step id this worker has already received.
                            stepGarbageCollector.setDeleteStepMarkerId(markerStepId);
                        }
                    }
                }
                // The queue is RUNNING if any returned step is RUNNING, and WAITING otherwise,
                // including when the list is empty.
                boolean running = false;
                logSteps(stepEntityList);
                for(StepEntity e : stepEntityList) {
                    if (e.getStepRecord().getState() == StepState.RUNNING) {
                        running = true;
                    }
                    // Each stored record is copied into a new StepRecord through its builder
                    // before being added to the queue.
                    queueRecord.addStep(StepRecord.newBuilder(e.getStepRecord()).build());
                }
                queueRecord.setState(running ? QueueState.RUNNING : QueueState.WAITING);
            }
        });
    }

    /** Incremental step logging during polling */
    public static void logSteps(List<StepEntity> stepEntityList) {
        // Any exception while formatting is caught and logged, so step logging never fails the
        // status poll it is called from.
        try {
            if (stepEntityList.isEmpty()) {
                return;
            }
            // A single step is logged on one line, while several are logged as a count followed by
            // one step per line.
            if (stepEntityList.size() == 1) {
                log.info(getStepTraceStr(stepEntityList.get(0)));
            } else {
                StringBuilder sb = new StringBuilder();
                for (StepEntity e : stepEntityList) {
                    sb.append("\n ");
                    sb.append(getStepTraceStr(e));
                }
                log.info("{} Steps: {}", stepEntityList.size(), sb.toString());
            }
        } catch (Exception e) {
            log.info("logSteps ", e.getMessage());
        }
    }

    public static String getStepTraceStr(StepEntity e) {
        StepRecord r = e.getStepRecord();
        Step s = e.getStep();
        // A step with no end instant is timed up to now, so a running step shows its time so far.
        long endTime = r.hasEndInstant() ? r.getEndInstant() : System.currentTimeMillis();
        // With no start instant the duration is 0; for example start 1000 ms and end 66000 ms give
        // 65000 ms, printed as 65 sec in a six-wide field.
        long duration = r.hasStartInstant() ? endTime - r.getStartInstant() : 0;
        return String.format("Step %d %s %6d sec %s",
                e.getStepId(), r.getState().toString(), duration / 1000, s.getJar());
    }
}
