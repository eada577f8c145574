package aws157.instancecontroller.common.record;

import java.util.List;

/**
 * The instances that one component is allocated to. The list is kept, not copied, so callers can
 * add instances to it.
 */
public class ComponentAllocation {
    private final String componentName;
    private final List<Instance> instances;

    public ComponentAllocation(String componentName, List<Instance> instances) {
        this.componentName = componentName;
        this.instances = instances;
    }

    public String getComponentName() {
        return componentName;
    }

    public List<Instance> getInstances() {
        return instances;
    }
}
