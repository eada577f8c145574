/*
 * Switches the StatePusher process on or off in response to step executor events, by editing its
 * entry in the service nanny control file at the path from ApplicationProperties. A STARTED event
 * enables it only when the state store reports debugging enabled. A STOPPED event disables it
 * without that check, and other event types are ignored.
 */
package aws157.instancecontroller.statepusher;

import aws157.instancecontroller.ApplicationProperties;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.event.EventHandler;
import aws157.instancecontroller.statestore.StateStore;
import aws157.instancecontroller.stepsv2.StepExecutorEvent;
import aws157.instancecontroller.stepsv2.StepExecutorEventType;
import aws157.instancecontroller.util.ServiceNannyController;

import java.io.IOException;

import org.mortbay.log.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatePusherManager implements EventHandler<StepExecutorEvent> {

    private static Logger LOGGER = LoggerFactory.getLogger(StatePusherManager.class);

    private final ApplicationProperties applicationProperties;
    private final StateStore stateStore;

    public StatePusherManager(final Context context) {
        this.applicationProperties = context.getApplicationProperties();
        this.stateStore = context.getStateStore();
    }

    @Override
    public void handle(final StepExecutorEvent event) {
        Log.info("Handling the StepExecutorEvent");
        final StepExecutorEventType type = event.getType();
        // Any type other than STARTED or STOPPED falls through to the default branch and does
        // nothing.
        switch (type) {
            case STARTED:
                startStatePusher();
                break;
            case STOPPED:
                stopStatePusher();
                break;
            default:
                break;
        }
    }

    public void startStatePusher() {
        LOGGER.info("Trying to start the StatePusher...");
        // Catches any Exception, including one from isDebuggingEnabled, and logs it as a warning
        // instead of propagating it.
        try {
            final boolean isDebuggingEnabled = stateStore.isDebuggingEnabled();

            // With debugging disabled, nothing is changed and no further message is logged.
            if (isDebuggingEnabled) {
                ServiceNannyController.enableProcessInControlFile(applicationProperties.getRunStatePusherFilePath());
                LOGGER.info("Started the StatePusher...");
            }
        } catch (Exception e) {
            LOGGER.warn("Unable to start the StatePusher: " + e.getMessage());
        }
    }

    public void stopStatePusher() {
        LOGGER.info("Trying to stop the StatePusher...");
        // Only IOException is caught here; any other exception propagates to the caller of handle.
        try {
            ServiceNannyController.disableProcessInControlFile(applicationProperties.getRunStatePusherFilePath());
            LOGGER.info("Stopped the StatePusher...");
        } catch (IOException e) {
            LOGGER.warn("Unable to stop the StatePusher: " + e.getMessage());
        }
    }
}
