/*
 * Handles a slave's state report on the master. It first records the slave's health metrics. Then,
 * under InstanceController.dbUpdateLock and inside one Hibernate work unit, it merges the reported
 * CommonInstanceRecord with the stored one in the slave's RemoteInstanceState row, recreating the
 * row if it is missing, and passes both records to the BootstrapActionLog. The same work unit
 * fills the reply with the master's shutdown flag, the S3 policies, any termination time, a config
 * file record and every instance group configuration. Outcomes feed a class-wide DbErrorTracker,
 * and the reply is sent from a finally block, so the slave gets whatever was gathered plus an
 * error reason on failure.
 */
package aws157.instancecontroller.master.server;

import aws157.instancecontroller.InstanceController;
import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.model.InstanceGroupConfigurationEntity;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.common.model.S3Policies;
import aws157.instancecontroller.master.model.RemoteInstanceState;
import aws157.instancecontroller.master.steprunner.BootstrapActionLog;
import aws157.instancecontroller.monitor.HealthMonitor;
import aws157.instancecontroller.monitor.MetricsContext;
import aws157.instancecontroller.monitor.fetcher.DbErrorTracker;
import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.HibernateConnector;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.TextFormat;

import java.util.Collection;
import java.util.List;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Convert UpdateRemoteInstanceStateRequest into 
 * database writes/commands of RemoteInstanceState, 
 * and database reads/response of LocalInstanceState and S3Policies.
 */
public class UpdateRemoteInstanceStateActivity {
    private static Logger log = LoggerFactory
            .getLogger(UpdateRemoteInstanceStateActivity.class);
    
    final HibernateConnector hibernateConnector;
    final BootstrapActionLog bootstrapActionLog;

    /**
     * Static and shared by all instances, and each constructor call replaces its metrics context.
     */
    static final DbErrorTracker dbErrorTracker = new DbErrorTracker(
            "UpdateRemoteInstanceStateActivity");
    private HealthMonitor healthMonitor;

    public UpdateRemoteInstanceStateActivity(MetricsContext metricsContext,
            final HibernateConnector hibernateConnector, final BootstrapActionLog bootstrapActionLog) {
        this.hibernateConnector = hibernateConnector;
        this.bootstrapActionLog = bootstrapActionLog;
        
        dbErrorTracker.setMetricsContext(metricsContext);
        healthMonitor = metricsContext.getHealthMonitor();
    }

    public void updateRemoteInstanceState(RpcController controller,
            final InstanceControllerProtos.UpdateRemoteInstanceStateRequest request,
            RpcCallback<aws157.instancecontroller.InstanceControllerProtos.UpdateRemoteInstanceStateResponse> done) {
        // Declared final so the anonymous WorkUnit below can fill it, and fields set before a
        // failure stay in the reply.
        final InstanceControllerProtos.UpdateRemoteInstanceStateResponse.Builder response = InstanceControllerProtos.UpdateRemoteInstanceStateResponse.newBuilder();

        // Health metrics are updated outside of the database transaction.
        healthMonitor.updateMetric(request.getInstanceId(),
                request.getMonitorMetricsList(), false);
        // The reaction map is read under its read lock. The lock is released in finally even if
        // the lookup or cast throws, so writers waiting on the write lock are not blocked
        // afterwards.
        healthMonitor.getReactionMapLock().readLock().lock();
        try{
            
            if(healthMonitor.getReactionMap().containsKey(request.getInstanceId())){
                // The map's values are cast through a raw Collection to get typed MonitorReaction
                // elements for this instance id.
                for(InstanceControllerProtos.MonitorReaction reaction: (Collection<InstanceControllerProtos.MonitorReaction>) (Collection) healthMonitor.getReactionMap().get(request.getInstanceId())){
                    if(reaction.getReactionType().equals(InstanceControllerProtos.MonitorReaction.ReactionType.KILL)){
                        
                    }else if(reaction.getReactionType().equals(InstanceControllerProtos.MonitorReaction.ReactionType.CLEAR)){
                        
                    }
                }
            }
            
        }finally{
            healthMonitor.getReactionMapLock().readLock().unlock();
        }
        
        // Built outside the transaction and attached in finally, so if a failure comes midway
        // through the config loop, the configs added so far are still sent; a rollback does not
        // clear them.
        final InstanceControllerProtos.ClusterConfiguration.Builder clusterConfigBuilder = InstanceControllerProtos.ClusterConfiguration.newBuilder();

        try {
            // Serializes this update with any other code that synchronizes on the same lock; the
            // signed-policy write does not take it.
            synchronized (InstanceController.dbUpdateLock) {
                hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run(Session session) {
                        // Loads this slave's row by instance id, and null means none exists.
                        RemoteInstanceState ris = RemoteInstanceState
                                .fetchForUpdate(session,
                                        request.getInstanceId());

                        /*
                         * No record for this slave; recreate it from the
                         * request and fetch it again.
                         */
                        if (ris == null) {
                            log.info("Recreate missing RemoteInstanceState record for {}",request.getInstanceId());
                      
                            
                            // The recreated row takes its DNS name, IP and startup state from the
                            // request. It is then fetched again through this session so the merge
                            // below has a record to work on.
                            RemoteInstanceState.createFor(hibernateConnector,
                                    request.getInstanceId(), request.getPrivateDnsName(),
                                    request.getPrivateIp(),
                                    request.getCir().getLocalStartupState());
                            log.info("Created RemoteInstanceState record for {}",request.getInstanceId());
                            
                            
                            ris = RemoteInstanceState
                            .fetchForUpdate(session,
                                    request.getInstanceId());
                        }


                        // Previous state of the instance record
                        final InstanceControllerProtos.CommonInstanceRecord old = ris.getCir();
                        
                        // New state of the instance record
                        final InstanceControllerProtos.CommonInstanceRecord cirnew = RemoteInstanceState
                                .mergeSlaveCirUpdate(old, request.getCir());

                        // Spot termination times are compared by value, and a difference between
                        // the stored and merged record is logged with the slave's DNS name.
                        if (cirnew.getSpotTerminationTime() != old
                                .getSpotTerminationTime()) {
                            log.info("Received {} SpotTerminationTime {} (was {})", 
                                    request.getPrivateDnsName(),
                                    cirnew.getSpotTerminationTime(), 
                                    old.getSpotTerminationTime());
                        }

                        // Update the model with the received status.
                        ris.reportRemoteInstanceStatus(cirnew);

                        // check old and new CIR for BootstrapAction progress
                        // notifications
                        bootstrapActionLog.onInstanceRecordUpdated(request.getInstanceId(), old,
                                request.getCir());

                        // Set the response from the auxiliary states, i.e.
                        // local instance state of the master and the s3 policy. 
                        response.setDoShutDown(LocalInstanceState
                                .fetch(hibernateConnector)
                                .getDoShutDown());
                        // Append s3 policy configured in the master node instance controller to the response
                        response.addAllPolicy(S3Policies.getAll());
                        
                        // Termination time is copied only when the merged record carries one, and
                        // the reply field stays unset otherwise.
                        if(cirnew.hasTerminationTime()){
                            response.setTerminationTime(cirnew.getTerminationTime());
                        }
                        
                        // A fixed path is read on every report; a null result means no record, and
                        // no config file is attached.
                        InstanceControllerProtos.ConfigFileRecord cfr = FileUtils.getConfigFileRecordOrNull("/mnt/var/em/emr-metrics-config.bin");
                        if(cfr!=null){
                            response.addConfigFiles(cfr);
                        }
                        
                        //we need to send back cluster config as well.
                        final List<InstanceGroupConfigurationEntity> configList = session
                                .createCriteria(InstanceGroupConfigurationEntity.class)
                                .list();
                        // Every stored instance group configuration is copied into the cluster
                        // config, which the finally block attaches to the reply.
                        for (InstanceGroupConfigurationEntity config : configList) {
                            clusterConfigBuilder.addInstanceGroupConfig(config
                                    .getInstanceGroupConfiguration());
                        }
                    }
                });
                
            }
            // Reached only when the transaction completed without throwing.
            dbErrorTracker.reportSuccess();
        } catch (RuntimeException e) {     
            // The whole request is logged in protobuf text form along with the exception, and then
            // the exception becomes the reply's error reason.
            log.info("updateRemoteInstanceState exception {} : ", TextFormat.printToString(request), e);
            response.setErrorReason(MutualRpcServlet.handleException(e));
            dbErrorTracker.reportError(e);
        } finally {
            // Order matters here: the cluster config must be attached before build, and the
            // callback runs before evaluateShutdown, so the slave gets its reply on both the
            // success and error paths.
            response.setClusterConfig(clusterConfigBuilder);
            done.run(response.build());
            dbErrorTracker.evaluateShutdown();
        }
    }

}
