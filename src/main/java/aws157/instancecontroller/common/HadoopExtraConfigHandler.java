/*
 * Lets a handler decide from extra instance data whether to run, then edit the shared Hadoop
 * config map.
 */
package aws157.instancecontroller.common;

import aws157.instancecontroller.client.ExtraInstanceData;

import java.util.Map;

public interface HadoopExtraConfigHandler {

    boolean shouldHandle(ExtraInstanceData extraInstanceData);
    void handle(ExtraInstanceData extraInstanceData, Map<String, HadoopConfigurator.ConfigEntry> config);

}
