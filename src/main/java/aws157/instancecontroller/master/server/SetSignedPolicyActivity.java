/*
 * Stores the policy list from a signed-policy RPC through S3Policies.put and replies through the
 * callback. The outcome of that write is reported to a DbErrorTracker shared by every instance of
 * the class. The reply is sent from a finally block before the tracker's evaluateShutdown is
 * consulted, and it carries an error reason when the write threw.
 */
package aws157.instancecontroller.master.server;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.model.S3Policies;
import aws157.instancecontroller.monitor.MetricsContext;
import aws157.instancecontroller.monitor.fetcher.DbErrorTracker;
import aws157.instancecontroller.util.HibernateConnector;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;

/*
 * Convert SetSignedPolicyRequest into database writes of S3Policies.
 */
public class SetSignedPolicyActivity {
    final HibernateConnector hibernateConnector;

    /**
     * Static, so one tracker counts outcomes for every instance, and each constructor call
     * replaces its metrics context.
     */
    static final DbErrorTracker dbErrorTracker = new DbErrorTracker(
            "SetSignedPolicyActivity");

    public SetSignedPolicyActivity(MetricsContext metricsContext,
            final HibernateConnector hibernateConnector) {
        this.hibernateConnector = hibernateConnector;
        dbErrorTracker.setMetricsContext(metricsContext);
    }

    public void setSignedPolicy(RpcController controller,
            InstanceControllerProtos.SetSignedPolicyRequest request,
            RpcCallback<aws157.instancecontroller.InstanceControllerProtos.SetSignedPolicyResponse> done) {
        final InstanceControllerProtos.SetSignedPolicyResponse.Builder response = InstanceControllerProtos.SetSignedPolicyResponse.newBuilder();

        final InstanceControllerProtos.SetSignedPolicyRequest finalRequest = request;

        try {
            /*
             * Note: this operation does not take
             * InstanceController.dbUpdateLock.
             */
            S3Policies.put(finalRequest.getPolicyList());
            dbErrorTracker.reportSuccess();
        } catch (Exception e) {
            dbErrorTracker.reportError(e);
            // The exception is turned into the response's error reason, so the caller gets a
            // normal reply rather than a thrown error.
            response.setErrorReason(MutualRpcServlet.handleException(e));
        } finally {
            done.run(response.build());
            dbErrorTracker.evaluateShutdown();
        }

    }

}
