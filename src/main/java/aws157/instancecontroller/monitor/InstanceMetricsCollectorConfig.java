/*
 * Holds the metric collector settings that Gson parses from JSON: a thread count, a script path
 * string and a list of script entries, each with a fetcher name, file name, parameter string and
 * interval. loadDefault reads the file under /emr/instance-controller/lib when it exists and
 * otherwise falls back to the classpath resource /monitor/instance-metrics.conf. loadFromString
 * parses a string the caller supplies. Gson fills the public fields directly, starting from the
 * defaults set by the no-arg constructor.
 */
package aws157.instancecontroller.monitor;

import aws157.instancecontroller.util.FileUtils;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the json config schema
 */
public class InstanceMetricsCollectorConfig {

    private static final Logger logger = LoggerFactory.getLogger(InstanceMetricsCollectorConfig.class);
    private static final String CONFIG_FILE_NAME = "instance-metrics.conf";
    private static final File DEFAULT_CONF_FILE_PATH =
        new File("/emr/instance-controller/lib", CONFIG_FILE_NAME);

    /**
     * Used by the no-arg constructor, so parsed JSON without a "threads" key keeps 4 rather than
     * 0.
     */
    public static final int DEFAULT_THREAD_NUM = 4;

    private static final Gson gson = new Gson();

    public int threads;
    public String scriptPath;
    public List<MetricScriptConfigItem> scripts;

    public static class MetricScriptConfigItem {
        public String fetcherName;
        public String fileName;
        public String parameters;
        public int interval;

        /**
         * With no no-arg constructor here, Gson builds parsed items without running this, so keys
         * missing from the JSON give null or 0.
         */
        public MetricScriptConfigItem(String fetcherName, String fileName,
                                      String parameters, int interval) {
            this.fetcherName = fetcherName;
            this.fileName = fileName;
            this.parameters = parameters;
            this.interval = interval;
        }
    }

    /**
     * Gson runs this before filling fields, so absent keys leave an empty list, 4 threads and an
     * empty path instead of null or 0.
     */
    public InstanceMetricsCollectorConfig() {
        scripts = new ArrayList<>();
        threads = DEFAULT_THREAD_NUM;
        scriptPath = "";
    }

    public static InstanceMetricsCollectorConfig loadDefault() throws IOException {
        InstanceMetricsCollectorConfig ret;
        if (DEFAULT_CONF_FILE_PATH.exists()) {
            // Failures on this branch reach the caller without being logged; an empty file makes
            // Gson return null, which is returned as is.
            ret = gson.fromJson(FileUtils.readFile(DEFAULT_CONF_FILE_PATH),
                    InstanceMetricsCollectorConfig.class);
        } else {
            // If the resource is missing, getResourceAsStream returns null and the reader
            // constructor throws, which the catch logs and rethrows.
            try (InputStreamReader reader = new InputStreamReader(
                    InstanceMetricsCollectorConfig.class.getResourceAsStream(
                            "/monitor/instance-metrics.conf"))) {
                ret = gson.fromJson(reader, InstanceMetricsCollectorConfig.class);
            } catch (Exception e) {
                logger.error("Failed to read InstanceMetricsCollectorConfig default from resource.", e);
                throw e;
            }
        }
        return ret;
    }

    /**
     * Gson returns null for a null or empty string, so callers get no default-filled object in
     * that case.
     */
    public static InstanceMetricsCollectorConfig loadFromString(String jsonString) {
        return gson.fromJson(jsonString, InstanceMetricsCollectorConfig.class);
    }

}
