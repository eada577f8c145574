/*
 * Groups config updates under one id, holding at most one ConfigUpdate per classifier. A later add
 * for the same classifier replaces the earlier one.
 */
package aws157.instancecontroller.app;

import com.google.common.collect.Maps;

import java.util.Map;

public class ApplicationsConfigUpdate {

    private final String id;

    // keyed on classifier
    private final Map<String, ConfigUpdate> configUpdateMap;

    public ApplicationsConfigUpdate(
            String id) {
        this.id = id;
        // A concurrent map lets updates be added while other threads read. getAllConfigUpdates
        // returns this live map, not a copy.
        this.configUpdateMap = Maps.newConcurrentMap();
    }

    public String getId() {
        return id;
    }

    public void addConfigUpdate(String classifier, ConfigUpdate configUpdate) {
        this.configUpdateMap.put(classifier, configUpdate);
    }

    public Map<String, ConfigUpdate> getAllConfigUpdates() {
        return configUpdateMap;
    }

}
