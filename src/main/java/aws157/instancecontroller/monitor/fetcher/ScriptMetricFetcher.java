/*
 * Runs a configured shell script and hands its text output to a parser that each subclass
 * supplies. postMetrics drives this: getOutputFromScript builds a command line from scriptPath and
 * the config item's file name and parameters, and parseMetrics turns the output into metrics. The
 * profile taken from the metrics context at construction stays on the instance, so subclasses can
 * keep state in it between calls.
 */
package aws157.instancecontroller.monitor.fetcher;

import aws157.instancecontroller.InstanceControllerProtos.MonitorMetric;
import aws157.instancecontroller.monitor.InstanceMetricsCollectorConfig.MetricScriptConfigItem;
import aws157.instancecontroller.monitor.MetricsContext;
import aws157.instancecontroller.monitor.model.profile.InstanceMetricProfile;
import aws157.instancecontroller.util.ProcessRunner;

import com.google.gson.Gson;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ScriptMetricFetcher retrieves specific metrics through script.
 * <p/>
 * Note: ScriptMetricFetcher runs script to retrieve metrics.
 */
public abstract class ScriptMetricFetcher extends MetricReporter {
    private static final Logger logger = LoggerFactory.getLogger(ScriptMetricFetcher.class);

    protected static final Gson gson = new Gson();

    protected MetricScriptConfigItem metricScriptConfigItem;

    protected String scriptPath;

    protected InstanceMetricProfile instanceMetricProfile;

    public ScriptMetricFetcher(String scriptPath, MetricScriptConfigItem metricScriptConfigItem,
            MetricsContext metricsContext) {
        super(metricsContext);
        this.scriptPath = scriptPath;
        this.metricScriptConfigItem = metricScriptConfigItem;
        instanceMetricProfile = metricsContext.getInstanceMetricProfile();
    }

    /**
     * Post metrics and return the metrics.
     */
    @Override
    public List<MonitorMetric> postMetrics() {
        // The script runs again on every call, and parsing runs even when the script failed,
        // receiving null.
        return parseMetrics(getOutputFromScript(metricScriptConfigItem));
    }

    protected String getOutputFromScript(MetricScriptConfigItem metricScriptConfigItem) {
        String output;
        try {
            // The command is a single string "sh <scriptPath>/<fileName> <parameters>" joined with
            // single spaces, so the parameters field is appended as given.
            output =
                    ProcessRunner.execSimpleCmd("sh " + scriptPath + "/" + metricScriptConfigItem.fileName + " "
                            + metricScriptConfigItem.parameters);
        } catch (Exception e) {
            logger.error("Failed to execute script: {} {}", metricScriptConfigItem.fileName,
                    metricScriptConfigItem.parameters, e);
            // Any exception from running the script is logged with the file name and parameters,
            // and the failure is reported to the parser as null output instead of being rethrown.
            output = null;
        }
        return output;
    }

    /**
     * Parse metrics. Different script can be parsed by customized implementation.
     * 
     * @param scriptOutput output of the script, or null if it failed
     * @return List<MonitorMetric>
     */
    protected abstract List<MonitorMetric> parseMetrics(String scriptOutput);
}
