/*
 * Builds the RPC server by registering each endpoint object under the path its class reports. Each
 * endpoint receives the collaborators it needs: the shared Context or its metrics context, the
 * Hibernate and metric connectors, or the shutdown and log-pusher callbacks. All registration
 * happens in the constructor, so the full method table is in place before the caller invokes
 * start().
 */
package aws157.instancecontroller.rpc;

import aws157.instancecontroller.collector.MetricConnector;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.rpc.methods.ConfigurationMethod;
import aws157.instancecontroller.rpc.methods.DiskSpaceCleanupMethod;
import aws157.instancecontroller.rpc.methods.GetApplicationsAllocationMethod;
import aws157.instancecontroller.rpc.methods.GetInstanceMetricMethod;
import aws157.instancecontroller.rpc.methods.GetMonitorDataMethod;
import aws157.instancecontroller.rpc.methods.GetPolicyMethod;
import aws157.instancecontroller.rpc.methods.GetStatusMethod;
import aws157.instancecontroller.rpc.methods.NodeProvisionCheckinMethod;
import aws157.instancecontroller.rpc.methods.PingMethod;
import aws157.instancecontroller.rpc.methods.ShutdownMethod;
import aws157.instancecontroller.rpc.methods.SupportedProductsMethod;
import aws157.instancecontroller.rpc.methods.TransferLogPusherMetricsMethod;
import aws157.instancecontroller.rpc.methods.TransferMetricsMethod;
import aws157.instancecontroller.rpc.methods.UpdateSNSTopicArnsMethod;
import aws157.instancecontroller.util.HibernateConnector;

import com.google.gson.Gson;

public class ConcreteRpcServer extends AbstractJsonRpcServer {

	public ConcreteRpcServer(Context context,
			Configuration configuration, Runnable onShutdownCallback,
			Runnable onLogpusherDoneCallback,
			MetricConnector metricConnector,
			HibernateConnector hibernateConnector) {
		super(configuration);

		// Registration order does not matter for lookup. Two classes reporting the same path would
		// leave only the later one registered.
		addMethod(PingMethod.getPath(), new PingMethod(hibernateConnector));
		addMethod(ShutdownMethod.getPath(), new ShutdownMethod(
				onShutdownCallback));
		addMethod(TransferMetricsMethod.getPath(),
				new TransferMetricsMethod(metricConnector));
		addMethod(GetPolicyMethod.getPath(),
				new GetPolicyMethod(hibernateConnector));
		addMethod(GetStatusMethod.getPath(), new GetStatusMethod(
				hibernateConnector, onLogpusherDoneCallback));
		addMethod(SupportedProductsMethod.getPath(),
				new SupportedProductsMethod());
		addMethod(ConfigurationMethod.getPath(),
				new ConfigurationMethod(context));
		addMethod(NodeProvisionCheckinMethod.getPath(),
				new NodeProvisionCheckinMethod(hibernateConnector));
		addMethod(UpdateSNSTopicArnsMethod.getPath(),
				new UpdateSNSTopicArnsMethod(context));
		addMethod(TransferLogPusherMetricsMethod.getPath(),
				new TransferLogPusherMetricsMethod(context
						.getMetricsContext()));
		addMethod(GetMonitorDataMethod.getPath(),
				new GetMonitorDataMethod(context));
		addMethod(GetInstanceMetricMethod.getPath(),
				new GetInstanceMetricMethod(context.getMetricsContext()));
		// Without a DAO the applications-allocation path is never registered, and RpcHandler
		// answers requests to it with a 400 unknown-method error.
		if (context.getInstanceControllerDAO() != null) {
			addMethod(GetApplicationsAllocationMethod.getPath(),
					new GetApplicationsAllocationMethod(new Gson(), context.getInstanceControllerDAO()));
		}
		addMethod(DiskSpaceCleanupMethod.getPath(),
				new DiskSpaceCleanupMethod(context));

	}
}
