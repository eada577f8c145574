package aws157.instancecontroller.instance.rest.model;

import java.util.List;

/**
 * A component and the ids of the instances it is allocated to. The list is stored by reference,
 * so RestHelper adds to it through getInstanceIds.
 */
public class ComponentAllocation {
    private String componentName;
    private List<String> instanceIds;

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public List<String> getInstanceIds() {
        return instanceIds;
    }

    public void setInstanceIds(List<String> instanceIds) {
        this.instanceIds = instanceIds;
    }
}
