/*
 * Handles the configure-master RPC. It picks this node's instance group configuration out of the
 * request's cluster configuration and hands the whole cluster configuration to
 * ClusterConfigurationUpdateHandler. It then runs the instance configurator with that group
 * configuration and the request's policies. Any RuntimeException becomes the response's error
 * reason, and the callback is invoked in either case.
 */
package aws157.instancecontroller.master.server;

import aws157.instancecontroller.InstanceControllerProtos.ConfigureMasterRequest;
import aws157.instancecontroller.InstanceControllerProtos.ConfigureMasterResponse;
import aws157.instancecontroller.InstanceControllerProtos.InstanceGroupConfiguration;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.HadoopConfigurator;
import aws157.instancecontroller.common.InstanceConfigurator;
import aws157.instancecontroller.config.ClusterConfigurationUpdateHandler;
import aws157.instancecontroller.util.HibernateConnector;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;

/**
 * The responsibility of the ConfigureMasterActivity class is
 * to configure the master node with the cluster configuration
 * passed in the request.
 */
public class ConfigureMasterActivity  {

    final InstanceConfigurator callback;
    final HibernateConnector hibernateConnector;
    final String instanceGroupId;
    private final ClusterConfigurationUpdateHandler clusterConfigurationUpdateHandler;


    public ConfigureMasterActivity(Context context,
                                   InstanceConfigurator callback,
                                   HibernateConnector hibernateConnector,
                                   ExtraInstanceData eid) {
        this.callback = callback;
        this.hibernateConnector = hibernateConnector;
        // The group id is fixed at construction from the instance data and selects this node's
        // group on every request.
        instanceGroupId = eid.instanceGroupId;
        clusterConfigurationUpdateHandler = new ClusterConfigurationUpdateHandler(context, hibernateConnector);
    }

    public void configureMaster(final RpcController controller,
                                ConfigureMasterRequest request,
                                final RpcCallback<ConfigureMasterResponse> done) {
        final ConfigureMasterResponse.Builder response = ConfigureMasterResponse.newBuilder();
        try {
            // The group lookup runs first, so if it throws, neither the update handler nor the
            // configurator is called.
            InstanceGroupConfiguration instanceGroupConfiguration = HadoopConfigurator.getInstanceGroupConfig(request.getClusterConfig().getInstanceGroupConfigList(), instanceGroupId);
            clusterConfigurationUpdateHandler.handle(request.getClusterConfig());
            // The third argument is passed as null.
            callback.doConfigure(instanceGroupConfiguration, request.getPolicyList(), null);
        } catch (RuntimeException e) {
            response.setErrorReason(MutualRpcServlet.handleException(e));
            // The finally block still runs after this return, so done always receives the
            // response.
            return;
        } finally {
            done.run(response.build());
        }
    }
}
