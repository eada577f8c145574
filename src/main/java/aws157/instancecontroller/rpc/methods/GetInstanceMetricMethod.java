/*
 * Serves /getInstanceMetrics by rendering the instance metric profile's current metrics with the
 * monitor tool's pretty Gson and returning that text in Response.data. The metrics are serialized
 * twice: first to a JSON string, and then that string is embedded as a field of the outer JSON.
 */
package aws157.instancecontroller.rpc.methods;

import aws157.instancecontroller.monitor.MetricsContext;
import aws157.instancecontroller.monitor.MonitorUtils;
import aws157.instancecontroller.rpc.RpcHelper;
import aws157.instancecontroller.rpc.RpcMethod;

import com.google.gson.Gson;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * get instance level metrics currently being reported
 */

public class GetInstanceMetricMethod implements RpcMethod {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationMethod.class);
    private static final Gson prettyGson = MonitorUtils.getPrettyGsonForDumpInstanceState();
    private MetricsContext metricsContext;

    public GetInstanceMetricMethod(MetricsContext metricsContext) {
        this.metricsContext = metricsContext;
    }

    public static class Response {
        public String data;
    }

    public static String getPath() {
        return "/getInstanceMetrics";
    }

    @Override
    public String handle(HttpServletRequest servletRequest,
                         HttpServletResponse servletResponse) {
        LOG.info("handle " + getPath());
        Response response = new Response();
        // If reading or converting the metrics throws, the error is logged and data stays null, so
        // the caller still receives a reply, just without metrics.
        try {
            response.data = prettyGson.toJson(metricsContext.getInstanceMetricProfile().getMetrics());
        }
        catch ( Exception e ) {
            LOG.error("Error while converting json metrics string", e);
        }
        return RpcHelper.toGson(response);
    }
}
