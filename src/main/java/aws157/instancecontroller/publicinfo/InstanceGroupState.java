/*
 * Public mutable data holder for one instance group's settings. Nested enums fix the allowed roles
 * and market types, and object fields stay null until set.
 */
package aws157.instancecontroller.publicinfo;

public class InstanceGroupState {

    @SuppressWarnings("unused")
    public enum InstanceRole {
        Master, Core, Task
    }

    @SuppressWarnings("unused")
    public enum MarketType {
        OnDemand, Spot
    }

    public String instanceGroupId;
    public String instanceGroupName;
    public InstanceRole instanceRole;
    public MarketType marketType;
    public String instanceType;
    public Long requestedInstanceCount;
    public String bidPrice;
}
