/*
 * Accepts Hadoop metrics posted as a JSON object of name-to-number pairs on /transferMetrics and
 * forwards them to the MetricConnector. The handler reads the body, skips empty input, parses the
 * body with a shared Gson into a map and pushes that map. The JSON reply reports whether the push
 * happened.
 */
package aws157.instancecontroller.rpc.methods;

import aws157.instancecontroller.collector.MetricConnector;
import aws157.instancecontroller.rpc.RpcHelper;
import aws157.instancecontroller.rpc.RpcMethod;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferMetricsMethod implements RpcMethod {
    private static Logger log = LoggerFactory.getLogger(TransferMetricsMethod.class);

    private static Gson gson = new Gson();

    /**
     * Captures the generic Map<String, Number> type so Gson can build a typed map, which a plain
     * Map.class would not give.
     */
    private static Type mapType = new TypeToken<Map<String, Number>>() {}.getType();

    public static class Response {
        boolean transferredMetrics;

        public void setTransferredMetrics(boolean transferredMetrics) {
            this.transferredMetrics = transferredMetrics;
        }
        public boolean getTransferredMetrics() {
            return transferredMetrics;
        }
    }

    MetricConnector metricConnector;
    public TransferMetricsMethod(MetricConnector metricConnector) {
        this.metricConnector = metricConnector;
    }

    public static String getPath() {
        return "/transferMetrics";
    }

    @Override
    public String handle(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        log.info("handle " + getPath());

        Response response = new Response();

        try {

            BufferedReader inputString = servletRequest.getReader();

            Map<String,Number> filteredMetrics = new HashMap<>();

            // Only the first line of the body is read, so the whole JSON object must arrive on one
            // line. For example, a pretty-printed body yields just "{" and fails to parse.
            String metricsJsonString = inputString.readLine();

            // A null body at end of stream, an empty line or "{}" is not forwarded, so an empty
            // map never reaches pushMetrics.
            if (!StringUtils.isEmpty(metricsJsonString) && !metricsJsonString.equals("{}")) {

                filteredMetrics = gson.fromJson(metricsJsonString, mapType);

                log.info("Received metrics from Hadoop: " + metricsJsonString);
                // The flag is set after the push, so a push that throws answers false.
                metricConnector.pushMetrics(filteredMetrics);
                response.setTransferredMetrics(true);
            } else {
                response.setTransferredMetrics(false);
                log.error("Received empty metrics string from Hadoop");
            }

        } catch (Exception e) {
            // A malformed JSON line lands here before any push, and the reply keeps its default
            // false.
            log.error("Error while converting json metrics string", e);
        }

        return RpcHelper.toGson(response);
    }
}
