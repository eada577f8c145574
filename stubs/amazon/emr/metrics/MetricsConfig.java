// Stand-in for the metrics agent library's MetricsConfig (amazon.emr.metrics), which no registry
// serves: the settings the instance controller hands to MetricsServer.enableMetrics.
package amazon.emr.metrics;

public class MetricsConfig {
    /**
     * Seconds between two runs of the per-instance metrics engine.
     */
    public int instanceEngineCycleSec;

    /**
     * Turns the cluster-wide metrics engine off.
     */
    public boolean disableClusterEngine;
}
