package aws157.instancecontroller.distribution.traditional.common;

import aws157.instancecontroller.InstanceControllerProtos.HadoopConfigEntry.HadoopConfigName;

/**
 * Key-value pair to be set in the Hadoop config file named by its tag. The fields are public
 * because HadoopConfigurator, whose nested ConfigEntry extends this class, reads and writes them
 * directly.
 */
public class ConfigEntry {
    public String key;
    public String value;
    public HadoopConfigName tag;

    public ConfigEntry(String key, String value, HadoopConfigName tag) {
        this.key = key;
        this.value = value;
        this.tag = tag;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Used to replace a directory list with the directories that are valid on this instance.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public HadoopConfigName getTag() {
        return tag;
    }
}
