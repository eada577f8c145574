/*
 * Receives log pusher statistics as request parameters on /transferLPMetrics and stores them in
 * the LogPusherInfo of the metrics profile. Each of eight known parameters becomes a MonitorMetric
 * with a fixed unit and the current time. Only after all eight are built are they written to
 * LogPusherInfo, so a bad parameter leaves the stored values unchanged. The JSON reply says
 * whether the transfer succeeded.
 */
package aws157.instancecontroller.rpc.methods;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.monitor.MetricsContext;
import aws157.instancecontroller.monitor.model.profile.LogPusherInfo;
import aws157.instancecontroller.rpc.RpcHelper;
import aws157.instancecontroller.rpc.RpcMethod;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferLogPusherMetricsMethod implements RpcMethod {

    private static final Logger log = LoggerFactory.getLogger(TransferLogPusherMetricsMethod.class);
    /**
     * Provides the instance metric profile whose LogPusherInfo each successful request overwrites.
     */
    private MetricsContext metricsContext;

    public static class Response {
        boolean transferredMetrics;

        public void setTransferredMetrics(boolean transferredMetrics) {
            this.transferredMetrics = transferredMetrics;
        }

        public boolean getTransferredMetrics() {
            return transferredMetrics;
        }
    }

    public TransferLogPusherMetricsMethod(MetricsContext metricsContext) {
        this.metricsContext = metricsContext;
    }

    public static String getPath() {
        return "/transferLPMetrics";
    }

    /**
     * Builds one metric whose name is the parameter name and whose value is that parameter parsed
     * as a double. For example, paramName "LogPusher-Total-Logfile" with value "12" gives unit
     * "Count" and value 12.0. A missing parameter makes Double.valueOf throw a
     * NullPointerException and a non-numeric one throws a NumberFormatException; both propagate to
     * handle.
     */
    private InstanceControllerProtos.MonitorMetric createMetricFromParams(final HttpServletRequest httpServletRequest, final String paramName, final String unit) {
        return InstanceControllerProtos.MonitorMetric.newBuilder().setName(paramName)
                .setUnit(unit)
                .setTime(System.currentTimeMillis())
                .setValue(Double.valueOf(httpServletRequest.getParameter(paramName))).build();
    }

    /**
     * Map keys are the request parameter names themselves, and handle looks each one up by the
     * same string, so a key changed here must be changed there too. Each metric gets its own
     * timestamp, taken when it is built.
     */
    private Map<String, InstanceControllerProtos.MonitorMetric> createAndFillMetricMap(final HttpServletRequest httpServletRequest) {
        final Map<String, InstanceControllerProtos.MonitorMetric> metricMap = new HashMap<>();

        metricMap.put("LogPusher-LastCycle-UploadedFiles", createMetricFromParams(httpServletRequest, "LogPusher-LastCycle-UploadedFiles", "Count"));
        metricMap.put("LogPusher-LastCycle-FailedFiles", createMetricFromParams(httpServletRequest, "LogPusher-LastCycle-FailedFiles", "Count"));
        metricMap.put("LogPusher-LastCycle-IgnoredFiles", createMetricFromParams(httpServletRequest, "LogPusher-LastCycle-IgnoredFiles", "Count"));
        metricMap.put("LogPusher-LastCycle-DataSize", createMetricFromParams(httpServletRequest, "LogPusher-LastCycle-DataSize", "Bytes"));

        metricMap.put("LogPusher-Total-Logfile", createMetricFromParams(httpServletRequest, "LogPusher-Total-Logfile", "Count"));
        metricMap.put("LogPusher-Total-S3Policy", createMetricFromParams(httpServletRequest, "LogPusher-Total-S3Policy", "Count"));

        metricMap.put("LogPusher-LastCycle-PushDuration", createMetricFromParams(httpServletRequest, "LogPusher-LastCycle-PushDuration", "Milliseconds"));
        metricMap.put("LogPusher-Total_ResendRate", createMetricFromParams(httpServletRequest, "LogPusher-Total_ResendRate", "Count"));

        return metricMap;
    }

    @Override
    public String handle(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse) {
        log.debug("handle: {}", getPath());
        final Response response = new Response();

        // Any exception, whether from a missing or malformed parameter or from reading the
        // profile, is logged and answered with transferredMetrics false.
        try {
            final Map<String, InstanceControllerProtos.MonitorMetric> metricMap = createAndFillMetricMap(httpServletRequest);
            log.debug("Received metrics from LP: {}", metricMap.toString());
            final LogPusherInfo logPusherInfo = metricsContext.getInstanceMetricProfile().getLogPusherInfo();

            // Reached only when all eight metrics parsed, so the setters below are applied
            // together and none of the map lookups returns null.
            logPusherInfo.setLastCycleUploadedFiles(metricMap.get("LogPusher-LastCycle-UploadedFiles"));
            logPusherInfo.setLastCycleFailedFiles(metricMap.get("LogPusher-LastCycle-FailedFiles"));
            logPusherInfo.setLastCycleIgnoredFiles(metricMap.get("LogPusher-LastCycle-IgnoredFiles"));
            logPusherInfo.setLastCycleDataSize(metricMap.get("LogPusher-LastCycle-DataSize"));

            logPusherInfo.setTotalLogFile(metricMap.get("LogPusher-Total-Logfile"));
            logPusherInfo.setTotalS3Policy(metricMap.get("LogPusher-Total-S3Policy"));

            logPusherInfo.setLastCyclePushDuration(metricMap.get("LogPusher-LastCycle-PushDuration"));
            logPusherInfo.setTotalResendRate(metricMap.get("LogPusher-Total_ResendRate"));

            response.setTransferredMetrics(true);

        } catch (Exception e) {
            log.error("Error while handling logpusher metrics ", e);
            response.setTransferredMetrics(false);
        }

        return RpcHelper.toGson(response);
    }
}
