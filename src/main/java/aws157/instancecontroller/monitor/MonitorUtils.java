/*
 * Builds Gson instances that serialize MonitorMetric and MonitorReaction with their own
 * serializers, and any MetricChecker type with MetricCheckerAdapter. One variant pretty-prints for
 * state dumps; the other writes compact output that fits on one log line. Each call creates a new
 * Gson instance.
 */
package aws157.instancecontroller.monitor;

import aws157.instancecontroller.InstanceControllerProtos.MonitorMetric;
import aws157.instancecontroller.InstanceControllerProtos.MonitorReaction;
import aws157.instancecontroller.monitor.model.MetricChecker;
import aws157.instancecontroller.monitor.model.MetricCheckerAdapter;
import aws157.instancecontroller.monitor.model.MetricSerializer;
import aws157.instancecontroller.monitor.model.MonitorReactionSerializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class MonitorUtils {

    /**
     * The registered adapters match those in getMonitorGsonForLog; only pretty printing differs.
     */
    public static Gson getPrettyGsonForDumpInstanceState() {
        return new GsonBuilder()
                .registerTypeAdapter(MonitorMetric.class, new MetricSerializer())
                .registerTypeAdapter(MonitorReaction.class, new MonitorReactionSerializer())
                .registerTypeHierarchyAdapter(MetricChecker.class, new MetricCheckerAdapter())
                .setPrettyPrinting()
                .create();
    }

    public static Gson getMonitorGsonForLog() {
        return new GsonBuilder()
                .registerTypeAdapter(MonitorMetric.class, new MetricSerializer())
                .registerTypeAdapter(MonitorReaction.class, new MonitorReactionSerializer())
                .registerTypeHierarchyAdapter(MetricChecker.class, new MetricCheckerAdapter())
                .create();
    }

}
