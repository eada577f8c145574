/*
 * Serves /getStatus, reporting the local controller's state. In one transaction it reads the id,
 * startup state and shutdown flag from the single LocalInstanceState row, and it adds the string
 * forms of all stored signed and debugging policies. When the request sets logpusherDone to true,
 * it then records in local state that the logpusher has shut down and runs the callback given to
 * the constructor. The reads happen before that update, so the reported state fields show the
 * record as it was before the logpusher flag changed.
 */
package aws157.instancecontroller.rpc.methods;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.common.model.S3DebuggingPolicies;
import aws157.instancecontroller.common.model.S3Policies;
import aws157.instancecontroller.rpc.RpcHelper;
import aws157.instancecontroller.rpc.RpcMethod;
import aws157.instancecontroller.util.HibernateConnector;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State of the local controller
 */

public class GetStatusMethod implements RpcMethod {
    public static final String PARAM_LOGPUSHER_DONE = "logpusherDone";

    private static Logger log = LoggerFactory.getLogger(GetStatusMethod.class);
    private HibernateConnector hibernateConnector;
    /**
     * Runs once per request that reports logpusherDone=true; it may be null, in which case nothing
     * is notified.
     */
    private Runnable onLogpusherDoneCallback;

    public static class Response {
        public int id = 0;
        public String localStartupState;
        public boolean shutdownStarted;
        public boolean logpusherDone; // whether the logpusher was recorded as shut down
        public List<String> activePolicies;
        public List<String> activeDebuggingPolicies;
    }

    public GetStatusMethod(HibernateConnector hibernateConnector, Runnable onLogpusherDoneCallback) {
        this.hibernateConnector = hibernateConnector;
        this.onLogpusherDoneCallback = onLogpusherDoneCallback;
    }

    public static String getPath() {
        return "/getStatus";
    }

    @Override
    public String handle(HttpServletRequest servletRequest,
                         HttpServletResponse servletResponse) {
        log.debug("handle {}", getPath());
        final String logPusherDone = servletRequest.getParameter(PARAM_LOGPUSHER_DONE);

        final Response r = new Response();
        hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
            @Override
            public void run(Session session) {
                // uniqueResult returns the one LocalInstanceState row, or null if there is none,
                // and throws if Hibernate finds more than one; the code expects exactly one.
                LocalInstanceState s = (LocalInstanceState) session.createCriteria(LocalInstanceState.class).uniqueResult();
                    r.id = s.getId();
                    r.localStartupState = s.getCir().getLocalStartupState().toString();
                    r.shutdownStarted = s.getDoShutDown();
                }
        });

        List<InstanceControllerProtos.SignedPolicy> fetchedPolicies = S3Policies.fetchAll(hibernateConnector);
        // Lists.transform returns a lazy view, so toString runs on each policy when the list is
        // read during serialization, not here.
        r.activePolicies = Lists.transform(
                fetchedPolicies,
                new Function<InstanceControllerProtos.SignedPolicy, String>() {
                    @Override
                    public String apply(InstanceControllerProtos.SignedPolicy input) {
                        return input.toString();
                    }
                });

        List<InstanceControllerProtos.DebuggingSignedPolicy> fetchedDebuggingPolicies = S3DebuggingPolicies.fetchAll(hibernateConnector);
        r.activeDebuggingPolicies = Lists.transform(
                fetchedDebuggingPolicies,
                new Function<InstanceControllerProtos.DebuggingSignedPolicy, String>() {
                    @Override
                    public String apply(InstanceControllerProtos.DebuggingSignedPolicy input) {
                        return input.toString();
                    }
                });

        // Finally, handle the special case where the client has notified us that logpusher is done.
        if (Boolean.valueOf(logPusherDone)) {
            LocalInstanceState.Updater updater = new LocalInstanceState.Updater(
                    hibernateConnector,
                    new LocalInstanceState.Callback() {
                        @Override
                        public void onUpdate(final InstanceControllerProtos.CommonInstanceRecord before,
                                             final InstanceControllerProtos.CommonInstanceRecord after) {
                            log.info("Updating local logpusher state as a result of {} rpc call before: {}, after: {}",
                                    getPath(),
                                    before.getLogPusherHasShutDown(),
                                    after.getLogPusherHasShutDown());
                            // This value reaches the reply only if the updater invokes this
                            // callback before handle serializes r at the end.
                            r.logpusherDone = after.getLogPusherHasShutDown();
                        }
                    });
            updater.setLogPusherHasShutDown();

            // Notify the registered callback that logpusher is done.
            if (onLogpusherDoneCallback != null) {
                // This runs after setLogPusherHasShutDown has returned. Every request with
                // logpusherDone=true triggers it again, even if the flag was already set.
                onLogpusherDoneCallback.run();
            }
        }

        return RpcHelper.toGson(r);
    }
}
