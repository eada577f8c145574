/*
 * Answers the /ping RPC with the id and startup state of the local instance, read in one Hibernate
 * transaction from the stored LocalInstanceState and returned as JSON. The handler fills a
 * Response inside the transaction callback, maps the proto enum to a lowercase word, then
 * serializes the Response.
 */
package aws157.instancecontroller.rpc.methods;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.rpc.RpcHelper;
import aws157.instancecontroller.rpc.RpcMethod;
import aws157.instancecontroller.util.HibernateConnector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingMethod implements RpcMethod {
    private static Logger log = LoggerFactory.getLogger(PingMethod.class);

    public static class Response {
        public int id = 0;
        public String localStartupState;
    }

    HibernateConnector hibernateConnector;
    public PingMethod(HibernateConnector hibernateConnector) {
        this.hibernateConnector = hibernateConnector;
    }

    public static String getPath() {
        return "/ping";
    }

    @Override
    public String handle(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        log.info("handle " + getPath());
        // Declared final so the anonymous WorkUnit can write into it; its fields are set inside
        // the transaction and read after performTransaction returns.
        final Response r = new Response();
        hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
            @Override
            public void run(Session session) {
                // The criteria has no filter, so uniqueResult expects the table to hold at most
                // one LocalInstanceState row.
                LocalInstanceState s =
                        (LocalInstanceState) session.createCriteria(LocalInstanceState.class).uniqueResult();
                r.id = s.getId();
                r.localStartupState = PingMethod.this.getValueStr(s.getCir().getLocalStartupState());
            }
        });
        return RpcHelper.toGson(r);
    }

    /**
     * Maps STARTING, COMPLETED and FAILED to their lowercase names; any other enum value becomes
     * "unknown".
     */
    String getValueStr(InstanceControllerProtos.LocalStartupState s) {
        switch (s) {
            case STARTING:
                return "starting";
            case COMPLETED:
                return "completed";
            case FAILED:
                return "failed";
            default:
                return "unknown";
        }
    }
}
