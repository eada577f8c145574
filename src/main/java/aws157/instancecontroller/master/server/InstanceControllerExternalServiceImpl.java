/*
 * Serves the master's external protobuf RPC methods by building a short-lived activity object per
 * call from dependencies held in static fields. Startup fills those fields in three steps:
 * initialize, then completeInitialization, which sets isFullyInitialized, and configure, which
 * sets configured. getStatus, configureMaster and cancelSteps answer with an error reason until
 * isFullyInitialized is true, while shutdown only logs when configured is false. The policy and
 * shutdown handlers turn a RuntimeException into an error reason on the response, and most other
 * handlers log the exception and rethrow it to the servlet.
 */
package aws157.instancecontroller.master.server;

import aws157.instancecontroller.InstanceController;
import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.collector.MetricConnector;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.HadoopConnector;
import aws157.instancecontroller.common.HeartbeatWatcher;
import aws157.instancecontroller.common.InstanceConfigurator;
import aws157.instancecontroller.common.Poller;
import aws157.instancecontroller.common.model.S3DebuggingPolicies;
import aws157.instancecontroller.common.model.S3Policies;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.master.steprunner.StepExecutionManager;
import aws157.instancecontroller.master.steprunner.StepGarbageCollector;
import aws157.instancecontroller.util.DataTransferStatusHelper;
import aws157.instancecontroller.util.Ec2Metadata;
import aws157.instancecontroller.util.HibernateConnector;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;

import java.io.File;
import java.util.List;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceControllerExternalServiceImpl extends
	InstanceControllerProtos.InstanceControllerExternalService
{
    private static Logger log = LoggerFactory.getLogger(InstanceControllerExternalServiceImpl.class);
	
	/**
	 * The fields are static and volatile because the static setters run on a startup thread while
	 * Jetty request threads read them through freshly created service instances. Until the
	 * matching setter runs, a field stays null.
	 */
	static volatile StepExecutionManager stepExecutorManager;
	static volatile HadoopConnector connector;
	static volatile HeartbeatWatcher getStatusWatcher;
	static volatile Ec2Metadata ec2MetaData;
	static volatile MetricConnector metricConnector;
	static volatile HibernateConnector hibernateConnector;
	static volatile InstanceConfigurator initMasterCallback;
	static volatile Poller poller;
	static volatile StepGarbageCollector stepGarbageCollector;
	static volatile InstanceController instanceController;
	static volatile Context context;
	/**
	 * Set by configure; shutdown only reads it to decide whether to log a warning.
	 */
	static volatile boolean configured = false;
	/**
	 * Set by completeInitialization; it gates getStatus, configureMaster and cancelSteps.
	 */
	static volatile boolean isFullyInitialized = false;
	
	public static void initialize(InstanceController instanceController,
	    HibernateConnector hibernateConnector,
	    HeartbeatWatcher getStatusWatcher, Context context,
	    StepGarbageCollector stepGarbageCollector) {
		InstanceControllerExternalServiceImpl.instanceController = instanceController;
		InstanceControllerExternalServiceImpl.hibernateConnector = hibernateConnector;
		InstanceControllerExternalServiceImpl.getStatusWatcher = getStatusWatcher;
		InstanceControllerExternalServiceImpl.context = context;
		// The metadata is taken from the context once here and later handed to
		// SetAdditionalConfigActivity by setAdditionalConfig.
		ec2MetaData = context.getEc2Metadata();
		InstanceControllerExternalServiceImpl.stepGarbageCollector = stepGarbageCollector;
	}

	public static void completeInitialization(InstanceConfigurator initMasterCallback,
	    MetricConnector metricConnector, Poller poller) {
		InstanceControllerExternalServiceImpl.initMasterCallback = initMasterCallback;
		InstanceControllerExternalServiceImpl.metricConnector = metricConnector;
		InstanceControllerExternalServiceImpl.poller = poller;
		// The flag is written after the three fields. Its volatile write therefore makes those
		// fields visible to any thread whose volatile read sees true.
		isFullyInitialized = true;
	}

	public static void configure(StepExecutionManager stepExecutorManager, HadoopConnector connectorConfig) {
		InstanceControllerExternalServiceImpl.stepExecutorManager = stepExecutorManager;
		InstanceControllerExternalServiceImpl.connector = connectorConfig;
		// The same ordering holds here: a thread that sees configured as true also sees both
		// fields written just above.
		configured = true;
	}

	@Override
	public void addSteps(RpcController controller, InstanceControllerProtos.AddStepsRequest request,
	    RpcCallback<InstanceControllerProtos.AddStepResponse> done)
	{
		try {
			// There is no initialization check here. The activity gets whatever configure stored,
			// which is null if configure has not run yet.
			AddStepsActivity addStepsActivity = new AddStepsActivity(
			    hibernateConnector, stepExecutorManager);
			addStepsActivity.addSteps(controller, request, done);
	    } catch (Exception e) {
		    log.warn("Encountered exception during external service call : ", e);
		    throw e;
	    }
	}

	/** Calling getStatus requires the master to be fully initialized */
	@Override
	public void getStatus(RpcController controller, InstanceControllerProtos.GetStatusRequest request,
	    RpcCallback<InstanceControllerProtos.GetStatusResponse> done)
	{
		// An early reply here keeps the activity from being built with a null metricConnector or
		// poller. The callback is still run exactly once.
		if( !isFullyInitialized ) {
			InstanceControllerProtos.GetStatusResponse.Builder response = InstanceControllerProtos.GetStatusResponse.newBuilder();
			response.setErrorReason("Not yet fully initialized due to lack of extra instance data. Cannot run getStatus.");
			done.run(response.build());
			return;
		}
		try {
			GetStatusActivity getStatusActivity = new GetStatusActivity(
				context, hibernateConnector, connector,
				getStatusWatcher, metricConnector, poller, stepGarbageCollector);
			getStatusActivity.getStatus(controller, request, done);
		} catch (Exception e) {
			log.warn("Encountered exception during external service call : ", e);
			throw e;
		}
    }

	@Override
	public void setSignedPolicy(RpcController controller,
	    InstanceControllerProtos.SetSignedPolicyRequest request,
	    RpcCallback<InstanceControllerProtos.SetSignedPolicyResponse> done)
	{
		final InstanceControllerProtos.SetSignedPolicyRequest finalRequest = request;
		InstanceControllerProtos.SetSignedPolicyResponse.Builder response = InstanceControllerProtos.SetSignedPolicyResponse
		    .newBuilder();
		try {
			// Puts the whole policy list from the request into the static S3Policies store.
			S3Policies.put(finalRequest.getPolicyList());
		} catch (RuntimeException e) {
			log.warn("Encountered exception during external service call : ", e);
			response.setErrorReason(MutualRpcServlet.handleException(e));
		} catch (Exception e) {
			log.warn("Encountered exception during external service call : ", e);
			throw e;
		} finally {
			// The finally block sends exactly one response on every path. When a checked exception
			// is rethrown, the empty response is sent first and the exception still propagates.
			done.run(response.build());
		}
	}

	@Override
	public void setDebuggingSignedPolicy(RpcController controller,
	    InstanceControllerProtos.SetDebuggingSignedPolicyRequest request,
	    RpcCallback<InstanceControllerProtos.SetDebuggingSignedPolicyResponse> done)
	{
		final InstanceControllerProtos.SetDebuggingSignedPolicyRequest finalRequest = request;
		InstanceControllerProtos.SetDebuggingSignedPolicyResponse.Builder response = InstanceControllerProtos.SetDebuggingSignedPolicyResponse
		    .newBuilder();
		try {
			S3DebuggingPolicies.put(finalRequest.getPolicyList());
		} catch (RuntimeException e) {
			log.warn("Encountered exception during external service call : ", e);
			response.setErrorReason(MutualRpcServlet.handleException(e));
		} catch (Exception e) {
			log.warn("Encountered exception during external service call : ", e);
			throw e;
		} finally {
			done.run(response.build());
		}
	}

	
	/** Calling configureMaster requires the master to be fully initialized */
	@Override
	public void configureMaster(RpcController controller,
	    InstanceControllerProtos.ConfigureMasterRequest request,
	    RpcCallback<InstanceControllerProtos.ConfigureMasterResponse> done)
	{
		if( !isFullyInitialized ) {
			InstanceControllerProtos.ConfigureMasterResponse.Builder response = InstanceControllerProtos.ConfigureMasterResponse.newBuilder();
			response.setErrorReason("Not yet fully initialized due to lack of extra instance data. Cannot run configureMaster.");
			done.run(response.build());
			return;
		}
		try {
	        ConfigureMasterActivity configureMasterActivity = new ConfigureMasterActivity(
	    		context, initMasterCallback, hibernateConnector, context.getExtraInstanceData());
	        configureMasterActivity.configureMaster(controller, request, done);
        } catch (Exception e) {
	        log.warn("Encountered exception during external service call : ", e);
	        throw e;
        }
	}

	@Override
	public void ping(RpcController controller, InstanceControllerProtos.PingRequest request,
	    RpcCallback<InstanceControllerProtos.PingResponse> done)
	{
		try {
			InstanceControllerProtos.PingResponse.Builder response = InstanceControllerProtos.PingResponse.newBuilder();
			done.run(response.build());
        } catch (Exception e) {
	        log.warn("Encountered exception during external service call : ", e);
	        throw e;
        }
	}

	/** Calling shutdown requires the master have been configured */
	@Override
	public void shutdown(RpcController controller, InstanceControllerProtos.ShutdownRequest request,
	    RpcCallback<InstanceControllerProtos.ShutdownResponse> done)
	{
		final InstanceControllerProtos.ShutdownResponse.Builder response = InstanceControllerProtos.ShutdownResponse.newBuilder();
		try {
			// A missing configure call does not stop the shutdown; it only produces a warning.
			if (!configured) {
				log.warn("Warning: shutdown called before master configured");
			}
			// The controller is told about the shutdown before the step data is read. If that call
			// throws a RuntimeException, no transfer status is gathered and the stack trace
			// becomes the error reason.
			instanceController.onShutdownReceived();
			// Loads every StepEntity row in one transaction and folds the non-null data transfer
			// statuses into one builder. For example, steps with statuses A, null and B produce a
			// status merged from A and then B. With no rows, the response carries the builder's
			// initial status.
			hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
				@Override
				public void run(Session session) {
					List<StepEntity> steps = session.createCriteria(StepEntity.class).list();
					InstanceControllerProtos.DataTransferStatus.Builder builder = DataTransferStatusHelper.newBuilder();
					for( StepEntity step : steps ) {
						if( step.getDataTransferStatus() != null ) {
							DataTransferStatusHelper.merge(builder, step.getDataTransferStatus());
						}
					}
					// The response builder is final so the anonymous work unit can capture it and
					// set the merged status on it.
					response.setDataTransferStatus( builder.build() );
				}});
		} catch (RuntimeException e) {
			log.warn("Encountered exception during external service call : ", e);
			response.setErrorReason(MutualRpcServlet.handleException(e));
		} catch (Exception e) {
			log.warn("Encountered exception during external service call : ", e);
			throw e;
		} finally {
			done.run(response.build());
		}
	}

	@Override
	public void cleanupSteps(RpcController controller,
	    InstanceControllerProtos.CleanupStepsRequest request, RpcCallback<InstanceControllerProtos.CleanupStepsResponse> done)
	{
		// This handler has no initialization check and no log-and-rethrow wrapper, so exceptions
		// from the activity reach the servlet unlogged here.
		GCStepsActivity gcStepsActivity = new GCStepsActivity( stepGarbageCollector );
		gcStepsActivity.cleanupSteps(controller, request, done);
	}

	@Override
	public void cancelSteps(RpcController controller,
	    InstanceControllerProtos.CancelStepsRequest request, RpcCallback<InstanceControllerProtos.CancelStepsResponse> done)
	{
		if( !isFullyInitialized ) {
			InstanceControllerProtos.CancelStepsResponse.Builder response = InstanceControllerProtos.CancelStepsResponse.newBuilder();
			response.setErrorReason("Not yet fully initialized due to lack of extra instance data. Cannot run cancel steps.");
			done.run(response.build());
			return;
		}
		try {
			CancelStepsActivity cancelStepsActivity = new CancelStepsActivity( context, hibernateConnector );
			cancelStepsActivity.cancelSteps(controller, request, done);
		} catch (Exception e) {
			log.warn("Encountered exception during external service call : ", e);
			throw e;
		}
	}

	@Override
	public void setAdditionalConfig(RpcController controller,
	    InstanceControllerProtos.SetAdditionalConfigRequest request,
	    RpcCallback<InstanceControllerProtos.SetAdditionalConfigResponse> done)
	{
		try {
			// The target file is extraInstanceData.json inside the configured extra-instance-data
			// directory. The activity writes it only if it does not exist yet.
			SetAdditionalConfigActivity setAdditionalConfigActivity =
					new SetAdditionalConfigActivity(
							ec2MetaData,
							new File(context.getApplicationProperties().getExtraInstanceDataPath(),
									"extraInstanceData.json"));
			setAdditionalConfigActivity.setAdditionalConfig(controller, request, done);
		} catch (Exception e) {
			log.warn("Encountered exception during setAdditionalConfig service call : " ,e);
			throw e;
		}
		
	}

	@Override
	public void getStepsStatus(RpcController controller,
	    InstanceControllerProtos.GetStepsStatusRequest request, RpcCallback<InstanceControllerProtos.GetStepsStatusResponse> done)
	{
		throw new UnsupportedOperationException();
	}
}
