/*
 * Carries the per-component instance attempts for one set of applications as an ApplicationsEvent
 * of type SYNC_STATE, split into server and client lists. The lists are stored as given and handed
 * back unchanged by the getters.
 */
package aws157.instancecontroller.app;

import aws157.instancecontroller.common.record.ApplicationsEventType;
import aws157.instancecontroller.common.record.ComponentInstanceAttempt;

import com.google.common.base.Joiner;

import java.util.List;

public class ApplicationsSyncStateEvent extends ApplicationsEvent {
    private final List<ComponentInstanceAttempt> serverComponentAttempts;
    private final List<ComponentInstanceAttempt> clientComponentAttempts;

    public ApplicationsSyncStateEvent(String applicationName, List<ComponentInstanceAttempt> serverComponentAttempts,
                                      List<ComponentInstanceAttempt> clientComponentAttempts) {
        super(applicationName, ApplicationsEventType.SYNC_STATE);
        this.serverComponentAttempts = serverComponentAttempts;
        this.clientComponentAttempts = clientComponentAttempts;
    }

    public List<ComponentInstanceAttempt> getServerComponentAttempts() {
        return serverComponentAttempts;
    }

    public List<ComponentInstanceAttempt> getClientComponentAttempts() {
        return clientComponentAttempts;
    }

    @Override
    public String toString() {
        // Only the server attempts appear in the text, joined with commas through each attempt's
        // own toString. A null or empty list prints as an empty string, and the client attempts
        // are left out entirely.
        return String.format(
            "ApplicationsEvent: { type: %s, name: %s, ServerComponentAttempts: %s, timestamp: %d }",
            getType(),
            getName(),
            serverComponentAttempts != null && !serverComponentAttempts.isEmpty()
                    ? Joiner.on(",").join(serverComponentAttempts)
                    : "",
            getTimestamp());
    }
}
