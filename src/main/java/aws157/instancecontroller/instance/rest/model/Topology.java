/*
 * Mutable bean pairing the instance list with the component allocations; setters keep the given
 * collections and getters return those same objects, so both stay null until set.
 */
package aws157.instancecontroller.instance.rest.model;

import java.util.Collection;
import java.util.List;

/**
 * Instances of the cluster and, per component, the instances it is allocated to.
 */
public class Topology {
    private List<Instance> instances;
    /**
     * Typed as Collection, so readers get no promised order or index access.
     */
    private Collection<ComponentAllocation> componentAllocations;

    public List<Instance> getInstances() {
        return instances;
    }

    public void setInstances(List<Instance> instances) {
        this.instances = instances;
    }

    public Collection<ComponentAllocation> getComponentAllocations() {
        return componentAllocations;
    }

    public void setComponentAllocations(Collection<ComponentAllocation> componentAllocations) {
        this.componentAllocations = componentAllocations;
    }
}
