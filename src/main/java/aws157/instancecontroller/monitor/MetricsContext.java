/*
 * Holds the monitor's shared components (health monitor, reaction executor, metric profile and
 * heartbeat watcher) and a map of EMR process configs keyed by process name. The constructor
 * builds the health monitor and the executor, passing itself to each, then loads procs.conf from
 * /emr/instance-controller/lib or else the classpath. It then registers the configured processes
 * as metric owners in the profile. The fields are volatile, so a replacement made by a setter is
 * visible to other threads.
 */
package aws157.instancecontroller.monitor;

import aws157.instancecontroller.common.HeartbeatWatcher;
import aws157.instancecontroller.monitor.executor.MonitorReactionExecutor;
import aws157.instancecontroller.monitor.fetcher.ProcessMetricFetcher;
import aws157.instancecontroller.monitor.model.profile.InstanceMetricProfile;
import aws157.instancecontroller.util.FileUtils;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsContext {
    private static final Logger logger = LoggerFactory.getLogger(MetricsContext.class);

    private static final String EMR_PROC_CONFIG_FILE_NAME = "procs.conf";
    private static final File DEFAULT_EMR_PROC_CONF_FILE_PATH =
            new File("/emr/instance-controller/lib", EMR_PROC_CONFIG_FILE_NAME);

    /**
     * The constructor never assigns this, so it stays null until setIcHeartbeatWatcher is called.
     */
    private volatile HeartbeatWatcher icHeartbeatWatcher;
    private volatile HealthMonitor healthMonitor;
    private volatile MonitorReactionExecutor monitorReactionExecutor;
    private volatile InstanceMetricProfile instanceMetricProfile;
    private volatile Map<String, ProcessMetricFetcher.EMRProcessConfigItem> emrProcConfigMap;

    private static final Gson gson = new Gson();

    public MetricsContext() {

        // These two receive this object before instanceMetricProfile and emrProcConfigMap are
        // assigned below.
        healthMonitor = new HealthMonitor(this);

        monitorReactionExecutor = new MonitorReactionExecutor(this);

        instanceMetricProfile = new InstanceMetricProfile();

        // add Proc metrics owner
        emrProcConfigMap = new HashMap<>();
        // Stays null after a read or parse failure, a missing resource or an empty file; the error
        // is logged and the map stays empty. Unlike InstanceMetricsCollectorConfig.loadDefault, no
        // failure is thrown, so construction always completes.
        ProcessMetricFetcher.EMRProcessesConfig emrProcConfig = null;
        if (DEFAULT_EMR_PROC_CONF_FILE_PATH.exists()) {
            try {
                emrProcConfig = gson.fromJson(FileUtils.readFile(DEFAULT_EMR_PROC_CONF_FILE_PATH),
                        ProcessMetricFetcher.EMRProcessesConfig.class);
            } catch (Exception e) {
                logger.error("Failed to read EMR process configure from {}.", DEFAULT_EMR_PROC_CONF_FILE_PATH, e);
            }
        } else {
            try (InputStreamReader reader = new InputStreamReader(ProcessMetricFetcher.EMRProcessesConfig.class
                    .getResourceAsStream("/monitor/procs.conf"))) {
                emrProcConfig = gson.fromJson(reader, ProcessMetricFetcher.EMRProcessesConfig.class);
            } catch (Exception e) {
                logger.error("Failed to read EMR process configure from resource.", e);
            }
        }
        if (emrProcConfig != null) {
            for (ProcessMetricFetcher.EMRProcessConfigItem emrProcessConfigItem : emrProcConfig.getConfigs()) {
                String emrProc = emrProcessConfigItem.getProcessName();
                // Entries that share a process name overwrite each other, so the last one in the
                // config wins.
                emrProcConfigMap.put(emrProc, emrProcessConfigItem);
            }

            // The map's values are passed, so at most one entry per process name reaches the
            // profile.
            instanceMetricProfile.updateEmrProcessMetricOwener(emrProcConfigMap.values());
        } else {
            logger.error("Failed to read EMR process configure.");
        }
    }

    public InstanceMetricProfile getInstanceMetricProfile() {
        return instanceMetricProfile;
    }

    /**
     * A profile set here is not given the EMR process owners, because only the constructor calls
     * updateEmrProcessMetricOwener.
     */
    public void setInstanceMetricProfile(InstanceMetricProfile instanceMetricProfile) {
        this.instanceMetricProfile = instanceMetricProfile;
    }

    public HeartbeatWatcher getIcHeartbeatWatcher() {
        return icHeartbeatWatcher;
    }

    public void setIcHeartbeatWatcher(HeartbeatWatcher icHeartbeatWatcher) {
        this.icHeartbeatWatcher = icHeartbeatWatcher;
    }

    public HealthMonitor getHealthMonitor() {
        return healthMonitor;
    }

    public void setHealthMonitor(HealthMonitor healthMonitor) {
        this.healthMonitor = healthMonitor;
    }

    public MonitorReactionExecutor getMonitorReactionExecutor() {
        return monitorReactionExecutor;
    }

    /**
     * Returns the live HashMap rather than a copy, so changes made by callers affect this context.
     */
    public Map<String, ProcessMetricFetcher.EMRProcessConfigItem> getEmrProcConfigMap() {
        return emrProcConfigMap;
    }
}
