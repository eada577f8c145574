// Stand-in for the metrics agent's MetricsServer (amazon.emr.metrics), which no registry serves.
// The instance controller only enables metrics through it: that writes the configuration record
// the metrics server process reads. There is no metrics server process here.
package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsServer {
    private static final Logger logger = LoggerFactory.getLogger(MetricsServer.class);

    /**
     * The file the callers read back after enabling metrics.
     */
    static final String CONFIG_FILE = "/mnt/var/em/emr-metrics-config.bin";

    /**
     * Writes a fresh record from the config. The record has no field for the engine cycle, so
     * the cycle is only logged.
     */
    public static void enableMetrics(MetricsConfig config) throws IOException {
        MetricProtos.EmrMetricsConfigRecord record = MetricProtos.EmrMetricsConfigRecord.newBuilder()
            .setDisableClusterEngine(config.disableClusterEngine)
            .setLastModified(System.currentTimeMillis())
            .setLastModifier("MetricsServer")
            .build();
        MetricsUtil.writeConfigToFile(record, CONFIG_FILE);
        logger.info("Enabled metrics, instance engine cycle {} s, cluster engine disabled {}",
            config.instanceEngineCycleSec, config.disableClusterEngine);
    }
}
