/*
 * Runs a Hadoop component on server nodes and finds which instances in an applications allocation
 * host a given component. start and stop add nothing and pass straight to HadoopComponentExecutor.
 * getInstancesForComponentInAllocation walks the server allocations and asks
 * includeComponentInAllocation whether each one lists the component by name. Matching instances
 * are collected in allocation order.
 */
package aws157.instancecontroller.distribution.traditional.app.hadoop;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.ComponentInstance;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceAllocation;
import aws157.instancecontroller.distribution.api.CoordinationProtocol;

import com.google.common.collect.Lists;

import java.util.List;

public class HadoopServerComponentExecutor extends HadoopComponentExecutor{

    public HadoopServerComponentExecutor(String appName, String name, String alias, CoordinationProtocol coordinationProtocol) {
        super(appName, name, alias, coordinationProtocol);
    }

    @Override
    public void start(Context context) throws Exception {
        super.start(context);

    }

    @Override
    public void stop(Context context) throws Exception {
        super.stop(context);
    }

    /**
     * True if any component instance in this allocation has exactly this name. The scan stops at
     * the first match. A null or empty component list gives false. componentName must be non-null,
     * because equals is called on it.
     */
    protected boolean includeComponentInAllocation(String componentName, InstanceAllocation instanceAllocation) {
        if(instanceAllocation.getComponentInstances() != null && !instanceAllocation.getComponentInstances().isEmpty()) {
            for(ComponentInstance componentInstance : instanceAllocation.getComponentInstances()) {
                if (componentName.equals(componentInstance.getComponentName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Always returns a list, never null. It is empty when the allocation or its server list is
     * null, or when nothing matches. Each allocation adds its instance at most once. For example,
     * allocations A{namenode,datanode} and B{datanode} queried for "datanode" give [A's instance,
     * B's instance].
     */
    protected List<Instance> getInstancesForComponentInAllocation(String componentName,
                                                                  ApplicationsAllocation applicationsAllocation) {
        List<Instance> instances = Lists.newArrayList();
        if (applicationsAllocation != null && applicationsAllocation.getServerAllocations() != null) {
            for (InstanceAllocation instanceAllocation : applicationsAllocation.getServerAllocations()) {
                if (includeComponentInAllocation(componentName, instanceAllocation)) {
                    instances.add(instanceAllocation.getInstance());
                }
            }
        }
        return instances;
    }
}
