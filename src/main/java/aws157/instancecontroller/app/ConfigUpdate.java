package aws157.instancecontroller.app;

import aws157.instancecontroller.config.OverwritableProperty;

import java.util.List;

/**
 * ConfigUpdate definition
 */
public class ConfigUpdate {

    /**
     * The classifier target of the update to configuration
     */
    private final String classifier;

    /**
     * Keys to be removed from the configuration
     */
    private final List<String> toBeRemoved;

    /**
     * Key-value set of properties to be added to a configuration file
     */
    private final List<OverwritableProperty> toBeAdded;

    /**
     * Holds the lists as given, without copying or null checks, so later changes by the caller
     * show through the getters.
     */
    public ConfigUpdate(String classifier, List<String> toBeRemoved, List<OverwritableProperty> toBeAdded) {
        this.classifier = classifier;
        this.toBeRemoved = toBeRemoved;
        this.toBeAdded = toBeAdded;
    }

    public String getClassifier() {
        return classifier;
    }

    public List<String> getToBeRemoved() {
        return toBeRemoved;
    }

    public List<OverwritableProperty> getToBeAdded() {
        return toBeAdded;
    }
}
