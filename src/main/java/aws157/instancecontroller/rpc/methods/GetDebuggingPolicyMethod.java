/*
 * Serves /getDebuggingPolicy. Inside a Hibernate transaction it looks up the APP_INFO debugging
 * signed policy and copies its bucket, key prefix, effective end instant and temporary credentials
 * into the reply. The Response is final so the anonymous WorkUnit can fill it, and it is
 * serialized only after performTransaction returns.
 */
package aws157.instancecontroller.rpc.methods;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.model.S3DebuggingPolicies;
import aws157.instancecontroller.rpc.RpcHelper;
import aws157.instancecontroller.rpc.RpcMethod;
import aws157.instancecontroller.util.HibernateConnector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the current debugging signed policy from the local state store.
 */
public class GetDebuggingPolicyMethod implements RpcMethod {

    private static Logger log = LoggerFactory.getLogger(GetDebuggingPolicyMethod.class);

    HibernateConnector hibernateConnector;

    public static class Response {
        public String bucket;
        public String keyPrefix;
        public long expirationTime;
        public String accessKeyId;
        public String secretAccessKey;
        public String sessionToken;
    }

    public GetDebuggingPolicyMethod(HibernateConnector hibernateConnector) {
        this.hibernateConnector = hibernateConnector;
    }

    public static String getPath() {
        return "/getDebuggingPolicy";
    }

    @Override
    public String handle(HttpServletRequest servletRequest,
                         HttpServletResponse servletResponse) {
        log.info("handle " + getPath());
        final Response response = new Response();

        hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
            @Override
            public void run(Session session) {
                // The lookup goes through S3DebuggingPolicies.get with the APP_INFO type rather
                // than through the session passed in; performTransaction supplies the transaction
                // around that call.
                InstanceControllerProtos.DebuggingSignedPolicy policy = S3DebuggingPolicies.get(
                        InstanceControllerProtos.DebuggingSignedPolicy.Type.APP_INFO);

                response.bucket = policy.getBucket();
                response.keyPrefix = policy.getKeyPrefix();
                // expirationTime carries the policy's effective end instant, not a duration; its
                // unit is whatever getEffectiveEndInstant returns.
                response.expirationTime = policy.getEffectiveEndInstant();
                response.accessKeyId = policy.getAccessKeyId();
                response.secretAccessKey =  policy.getSecretAccessKey();
                response.sessionToken = policy.getSessionToken();
            }
        });

        return RpcHelper.toGson(response);
    }
}
