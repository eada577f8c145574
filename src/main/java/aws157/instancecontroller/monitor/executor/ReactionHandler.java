/*
 * Base type for reaction handlers: each subclass receives the shared metrics context through the
 * constructor and implements handle, returning whether the reaction's work succeeded.
 */
package aws157.instancecontroller.monitor.executor;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.monitor.MetricsContext;
import aws157.instancecontroller.monitor.MonitorUtils;

import com.google.gson.Gson;

public abstract class ReactionHandler {

    protected MetricsContext metricsContext;

    protected static final Gson gson = MonitorUtils.getMonitorGsonForLog();

    public ReactionHandler(MetricsContext metricsContext){
        this.metricsContext = metricsContext;
    }

    public abstract boolean handle(InstanceControllerProtos.MonitorReaction reaction);
}
