/*
 * Applies each registered extra-config handler, in list order, to one config map when that handler
 * accepts the instance data; the no-argument constructor registers a single
 * HadoopTwoExtraConfigHandler.
 */
package aws157.instancecontroller.common;

import aws157.instancecontroller.client.ExtraInstanceData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HadoopExtraConfigurator {

    private final List<HadoopExtraConfigHandler> handles;

    public HadoopExtraConfigurator() {
        this.handles = new ArrayList<>();
        this.handles.add(new HadoopTwoExtraConfigHandler());
    }

    public HadoopExtraConfigurator(List<HadoopExtraConfigHandler> handles) {
        this.handles = handles;
    }

    public void configure(ExtraInstanceData extraInstanceData, Map<String, HadoopConfigurator.ConfigEntry> config) {
        // A null or empty handler list leaves the config unchanged; every handler receives the
        // same map, so later handlers see what earlier ones wrote.
        if (handles == null || handles.isEmpty())
            return;
        for (HadoopExtraConfigHandler handler : handles) {
            if (handler.shouldHandle(extraInstanceData)) {
                handler.handle(extraInstanceData, config);
            }
        }
    }

}
