/*
 * Answers a remote instance's request for its configuration. It first records the instance's id,
 * private DNS name and IP with a STARTING startup state. It then builds the reply from three
 * sources: every instance group configuration stored in the database, an optional config file read
 * from a fixed local path, and every S3 policy. Each database read runs through the Hibernate
 * connector's transaction helper. A runtime failure at any step leaves the parts already added in
 * the response, sets the error reason, and still sends the reply.
 */
package aws157.instancecontroller.master.server;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.model.InstanceGroupConfigurationEntity;
import aws157.instancecontroller.common.model.S3Policies;
import aws157.instancecontroller.master.model.RemoteInstanceState;
import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.HibernateConnector;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;

import java.util.List;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This rpc service creates an instance id record for this ip/pip, so we can use this information
 * to track state of remote instances
 */
public class GetRemoteInstanceConfigurationActivity {
    private static Logger log = LoggerFactory.getLogger(GetRemoteInstanceConfigurationActivity.class);
    /** Instance Controller Hibernate connection helper */
    final HibernateConnector hibernateConnector;

    public GetRemoteInstanceConfigurationActivity(HibernateConnector hibernateConnector) {
        this.hibernateConnector = hibernateConnector;
    }

    public void getRemoteInstanceConfiguration(
            RpcController controller, final InstanceControllerProtos.GetRemoteInstanceConfigurationRequest request,
            RpcCallback<InstanceControllerProtos.GetRemoteInstanceConfigurationResponse> done) {
        final InstanceControllerProtos.GetRemoteInstanceConfigurationResponse.Builder response =
                InstanceControllerProtos.GetRemoteInstanceConfigurationResponse.newBuilder();
        try {
            // The state record is created before any configuration is gathered, so it exists even
            // if a later step fails and the reply carries only an error reason.
            RemoteInstanceState.createFor(
                    hibernateConnector, request.getInstanceId(), request.getPrivateDnsName(),
                    request.getPrivateIp(), InstanceControllerProtos.LocalStartupState.STARTING);
            response.setClusterConfig(fetchClusterConfiguration());
            // The helper returns null when the file record cannot be produced, and the response
            // then simply has no config files.
            InstanceControllerProtos.ConfigFileRecord cfr = FileUtils.getConfigFileRecordOrNull(
                    "/mnt/var/em/emr-metrics-config.bin");
            if (cfr != null) {
                response.addConfigFiles(cfr);
            }
            // The policy lookup runs inside a transaction, so it has an open Hibernate session,
            // even though the session argument itself is not used.
            hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
                @Override
                public void run(Session session) {
                    response.addAllPolicy(S3Policies.getAll());
                }
            });
        } catch (RuntimeException e) {
            log.info("getRemoteInstanceConfiguration {} {} {} Exception: ",
                    request.getInstanceId(), request.getPrivateDnsName(), request.getPrivateIp(), e);
            response.setErrorReason(MutualRpcServlet.handleException(e));
        } finally {
            done.run(response.build());
        }
    }

    /**
     * Fetches instance group configurations from IC DB
     * @return ClusterConfiguration
     */
    public InstanceControllerProtos.ClusterConfiguration fetchClusterConfiguration() {
        // The builder is final because the anonymous work unit below adds to it, and it is built
        // only after the transaction call returns.
        final InstanceControllerProtos.ClusterConfiguration.Builder clusterConfigBuilder =
                InstanceControllerProtos.ClusterConfiguration.newBuilder();
        hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
            @Override
            public void run(Session session) {
                // The criteria query has no restriction, so it loads every stored group
                // configuration; an empty table gives a ClusterConfiguration with no groups.
                List<InstanceGroupConfigurationEntity> configList =
                        (List<InstanceGroupConfigurationEntity>) session.createCriteria(InstanceGroupConfigurationEntity.class).list();
                for (InstanceGroupConfigurationEntity config : configList) {
                    clusterConfigBuilder.addInstanceGroupConfig(config.getInstanceGroupConfiguration());
                }
            }
        });
        return clusterConfigBuilder.build();
    }
}
