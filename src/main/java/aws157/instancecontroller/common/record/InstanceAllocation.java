/*
 * Pairs one Instance with the component instances placed on it, as a record built through
 * RecordFactory.
 */
package aws157.instancecontroller.common.record;

import aws157.instancecontroller.util.RecordFactory;

import java.util.List;

public abstract class InstanceAllocation {
    /**
     * Stores the Instance and the list as given, then calls build(); a null for either is not
     * rejected here.
     */
    public static InstanceAllocation newInstance(Instance instance, List<ComponentInstance> componentInstances) {
        InstanceAllocation instanceAllocation = RecordFactory.newRecord(InstanceAllocation.class);
        instanceAllocation.setInstance(instance);
        instanceAllocation.setComponentInstances(componentInstances);
        instanceAllocation.build();
        return instanceAllocation;
    }

    /**
     * Passes the bytes to RecordFactory without setters or build().
     */
    public static InstanceAllocation newInstance(byte[] bytes) {
        return RecordFactory.newRecord(InstanceAllocation.class, bytes);
    }

    public abstract Instance getInstance();

    public abstract void setInstance(Instance instance);

    public abstract List<ComponentInstance> getComponentInstances();

    public abstract void setComponentInstances(List<ComponentInstance> componentInstances);

    protected abstract void build();

    public abstract byte[] toBytes();
}
