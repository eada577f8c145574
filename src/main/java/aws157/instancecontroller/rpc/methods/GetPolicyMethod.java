/*
 * Serves /getPolicy. Inside a Hibernate transaction it reads the SYSTEM_LOG signed policy through
 * S3Policies and returns its bucket, key prefix, effective end instant and temporary credentials.
 * It mirrors GetDebuggingPolicyMethod but uses the SignedPolicy type and the S3Policies store.
 */
package aws157.instancecontroller.rpc.methods;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.model.S3Policies;
import aws157.instancecontroller.rpc.RpcHelper;
import aws157.instancecontroller.rpc.RpcMethod;
import aws157.instancecontroller.util.HibernateConnector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the current signed policy from the state store.
 */

public class GetPolicyMethod implements RpcMethod {

    private static Logger log = LoggerFactory.getLogger(GetPolicyMethod.class);

    HibernateConnector hibernateConnector;

    public static class Response {
        public String bucket;
        public String keyPrefix;
		public long expirationTime;
        public String accessKeyId;
        public String secretAccessKey;
        public String sessionToken;
    }

    public GetPolicyMethod(HibernateConnector hibernateConnector) {
        this.hibernateConnector = hibernateConnector;
    }

    public static String getPath() {
        return "/getPolicy";
    }

    @Override
    public String handle(HttpServletRequest servletRequest,
                         HttpServletResponse servletResponse) {
        log.info("handle " + getPath());
        // Declared final so the anonymous WorkUnit can write into it; handle serializes it only
        // after performTransaction has returned.
        final Response response = new Response();

        hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
            @Override
            public void run(Session session) {
                // Only the SYSTEM_LOG type is read, and no request parameters are consulted.
                InstanceControllerProtos.SignedPolicy policy = S3Policies.get(
                        InstanceControllerProtos.SignedPolicy.Type.SYSTEM_LOG);

                response.bucket = policy.getBucket();
                response.keyPrefix = policy.getKeyPrefix();
                // expirationTime is the policy's effective end instant exactly as
                // getEffectiveEndInstant returns it.
                response.expirationTime = policy.getEffectiveEndInstant();
                response.accessKeyId = policy.getAccessKeyId();
                response.secretAccessKey =  policy.getSecretAccessKey();
                response.sessionToken = policy.getSessionToken();
            }
        });

        return RpcHelper.toGson(response);
    }
}
