package aws157.instancecontroller.rpc.methods;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.rpc.RpcHelper;
import aws157.instancecontroller.rpc.RpcMethod;
import aws157.instancecontroller.util.HibernateConnector;

import com.google.common.base.Strings;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RPC method for node provision code to call to checkin with message.
 * Parameters:
 * status:  Must be a string describing the provision status, a NodeProvisionCheckinRecord.Status value.
 * message: Free-form check-in message.
 * failureReason: Optional string describing the failure reason, a NodeProvisionCheckinRecord.FailureReason value.
 */
public class NodeProvisionCheckinMethod implements RpcMethod {
    private static final Logger LOG = LoggerFactory.getLogger(NodeProvisionCheckinMethod.class);

    public static final String PARAM_PROVISION_CHECKIN_STATUS = "status";
    public static final String PARAM_PROVISION_CHECKIN_MESSAGE = "message";
    public static final String PARAM_PROVISION_CHECKIN_FAILURE_REASON = "failureReason";
    private HibernateConnector hibernateConnector;

    public static class Response {}

    public static String getPath() {
        return "/provisionCheckin";
    }

    public NodeProvisionCheckinMethod(HibernateConnector hibernateConnector) {
        this.hibernateConnector = hibernateConnector;
    }

    @Override
    public String handle(HttpServletRequest servletRequest,
                         HttpServletResponse servletResponse) {
        // "status" is required and must exactly match a Status constant name. Enum.valueOf throws
        // on a null or unknown name before anything is recorded.
        LOG.debug("handle: {}", getPath());

        // Check status parameter:
        final InstanceControllerProtos.NodeProvisionCheckinRecord.Status status =
                InstanceControllerProtos.NodeProvisionCheckinRecord.Status.valueOf(
                        servletRequest.getParameter(PARAM_PROVISION_CHECKIN_STATUS));

        // Check message parameter:
        final String message = servletRequest.getParameter(PARAM_PROVISION_CHECKIN_MESSAGE);

        // Check failureReason parameter:
        InstanceControllerProtos.NodeProvisionCheckinRecord.FailureReason failureReason = null;
        // An empty failureReason is treated as absent and passed on as null. A non-empty value
        // must exactly match a FailureReason constant name.
        String reason = servletRequest.getParameter(PARAM_PROVISION_CHECKIN_FAILURE_REASON);
        if (!Strings.isNullOrEmpty(reason)) {
            failureReason = InstanceControllerProtos.NodeProvisionCheckinRecord.FailureReason.valueOf(reason);
        }

        // Record the node provisioning check-in; the update callback does nothing.
        new LocalInstanceState.Updater(hibernateConnector, new LocalInstanceState.Callback() {
            // No-op callback, since the reply carries nothing from the update.
            @Override
            public  void onUpdate(InstanceControllerProtos.CommonInstanceRecord before,
                                  InstanceControllerProtos.CommonInstanceRecord after) {
            }
        }).setNodeProvisionCheckinRecord(status, message, failureReason);

        // The reply body is always an empty Response. Failures surface as exceptions, never as
        // fields.
        return RpcHelper.toGson(new Response());
    }
}
