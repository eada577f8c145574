/*
 * Serves the master's internal protobuf RPC methods. initialize stores the shared dependencies in
 * static fields, and each handler builds a fresh activity from them. toInstances and fromInstances
 * convert between protobuf Instance messages and the InstancePBImpl record wrapper.
 */
package aws157.instancecontroller.master.server;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.impl.pb.InstancePBImpl;
import aws157.instancecontroller.master.steprunner.BootstrapActionLog;
import aws157.instancecontroller.monitor.MetricsContext;
import aws157.instancecontroller.util.HibernateConnector;

import com.google.common.collect.Lists;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;

import java.util.List;

public class InstanceControllerInternalServiceImpl extends
    InstanceControllerProtos.InstanceControllerInternalService
{
	/**
	 * These static fields are written only by initialize, which has to run before any request
	 * reaches a handler that uses them.
	 */
	static HibernateConnector hibernateConnector;
	static BootstrapActionLog bootstrapActionLog;
	static MetricsContext metricsContext;

	public static void initialize(MetricsContext metricsContext, HibernateConnector hibernateConnector,
	    BootstrapActionLog bootstrapActionLog) {
		InstanceControllerInternalServiceImpl.hibernateConnector = hibernateConnector;
		InstanceControllerInternalServiceImpl.bootstrapActionLog = bootstrapActionLog;
		InstanceControllerInternalServiceImpl.metricsContext = metricsContext;
	}

	@Override
	public void updateRemoteInstanceState(RpcController controller,
	    InstanceControllerProtos.UpdateRemoteInstanceStateRequest request,
	    RpcCallback<InstanceControllerProtos.UpdateRemoteInstanceStateResponse> done)
	{
		// A new activity is built per call, so no per-request state is kept in the service between
		// calls.
		UpdateRemoteInstanceStateActivity getSharedStateActivity = new UpdateRemoteInstanceStateActivity(
			metricsContext, hibernateConnector, bootstrapActionLog);
		getSharedStateActivity.updateRemoteInstanceState(controller, request, done);
	}

	@Override
	public void updatePeerView(RpcController controller,
	    InstanceControllerProtos.UpdatePeerViewRequest request, RpcCallback<InstanceControllerProtos.UpdatePeerViewResponse> done)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Wraps each protobuf Instance in an InstancePBImpl, keeping the input order. An empty list
	 * gives an empty list.
	 */
	protected List<Instance> toInstances(List<aws157.instancecontroller.InstanceControllerProtos.Instance> list) {
		List<Instance> ret = Lists.newArrayList();
		for (aws157.instancecontroller.InstanceControllerProtos.Instance i : list) {
			ret.add(new InstancePBImpl(i));
		}
		return ret;
	}

	/**
	 * Unwraps each record back into its protobuf message. Every element has to be an
	 * InstancePBImpl, or the cast throws ClassCastException.
	 */
	protected List<aws157.instancecontroller.InstanceControllerProtos.Instance> fromInstances(
	    List<Instance> instances)
	{
		List<aws157.instancecontroller.InstanceControllerProtos.Instance> ret = Lists.newArrayList();
		for (Instance i : instances) {
			ret.add(((InstancePBImpl) i).getProto());
		}
		return ret;
	}

	@Override
	public void updateShrinkPlan(RpcController controller,
	    InstanceControllerProtos.ShrinkPlanRequest request, RpcCallback<InstanceControllerProtos.ShrinkPlanResponse> done)
	{
		throw new UnsupportedOperationException("Not supported in the old code flow");
	}

	@Override
	public void getRemoteInstanceConfiguration(RpcController controller,
	    InstanceControllerProtos.GetRemoteInstanceConfigurationRequest request,
	    RpcCallback<InstanceControllerProtos.GetRemoteInstanceConfigurationResponse> done)
	{
		GetRemoteInstanceConfigurationActivity getRemoteInstanceConfigurationActivity = new GetRemoteInstanceConfigurationActivity(
		    hibernateConnector);
		getRemoteInstanceConfigurationActivity.getRemoteInstanceConfiguration(controller, request, done);
    }
	
	@Override
	public void ping(RpcController controller, InstanceControllerProtos.PingRequest request,
			RpcCallback<InstanceControllerProtos.PingResponse> done) {
		// Answers with an empty PingResponse, so the caller only learns that the service is
		// reachable.
		InstanceControllerProtos.PingResponse.Builder response = InstanceControllerProtos.PingResponse.newBuilder();
		done.run(response.build());
	}
}
