/*
 * Describes one application component: its name, owning application, type, server or client role
 * and expected instance count. It also holds the components it is collocated with or depends on,
 * its component instances and the instance roles it may not run on. Both field-taking factories
 * end by calling build() after every setter. The two has* checks treat a null list the same as an
 * empty one.
 */
package aws157.instancecontroller.common.record;

import aws157.instancecontroller.util.RecordFactory;

import java.util.List;

public abstract class Component {
    /**
     * Delegates to the full factory with disallowedInstanceRoles set to null.
     */
    public static Component newInstance(String componentId,
                                        String appName,
                                        ComponentType type,
                                        ComponentRole role,
                                        int expectedNum,
                                        List<String> collocatedComponents,
                                        List<String> dependentComponents,
                                        List<ComponentInstance> componentInstances) {
        return newInstance(componentId, appName, type, role,
                expectedNum, collocatedComponents, dependentComponents,
                componentInstances, null);
    }

    /**
     * The componentId argument becomes the record's name; build() is called only after every
     * setter has run.
     */
    public static Component newInstance(String componentId,
                                        String appName,
                                        ComponentType type,
                                        ComponentRole role,
                                        int expectedNum,
                                        List<String> collocatedComponents,
                                        List<String> dependentComponents,
                                        List<ComponentInstance> componentInstances,
                                        List<String> disallowedInstanceRoles) {
        Component component = RecordFactory.newRecord(Component.class);
        component.setName(componentId);
        component.setAppName(appName);
        component.setType(type);
        component.setRole(role);
        component.setExpectedNum(expectedNum);
        component.setCollocatedComponents(collocatedComponents);
        component.setDependentComponents(dependentComponents);
        component.setComponentInstances(componentInstances);
        component.setDisallowedInstanceRoles(disallowedInstanceRoles);
        component.build();
        return component;
    }

    /**
     * Hands the bytes to RecordFactory without running any setter or build().
     */
    public static Component newInstance(byte[] bytes) {
        return RecordFactory.newRecord(Component.class, bytes);
    }

    public abstract String getName();

    public abstract void setName(String name);

    public abstract String getAppName();

    public abstract void setAppName(String appName);

    public abstract ComponentType getType();

    public abstract void setType(ComponentType type);

    public abstract ComponentRole getRole();

    public abstract void setRole(ComponentRole role);

    /**
     * expectedNum is stored as given; the factories do not check it for zero or negative values.
     */
    public abstract int getExpectedNum();

    public abstract void setExpectedNum(int expectedNum);

    public abstract List<String> getCollocatedComponents();

    public abstract void setCollocatedComponents(List<String> collocatedComponents);

    public abstract List<String> getDependentComponents();

    public abstract void setDependentComponents(List<String> dependentComponents);

    public abstract List<ComponentInstance> getComponentInstances();

    public abstract void setComponentInstances(List<ComponentInstance> componentInstances);

    public abstract List<String> getDisallowedInstanceRoles();

    public abstract void setDisallowedInstanceRoles(List<String> disallowedInstanceRoles);

    protected abstract void build();

    public abstract byte[] toBytes();

    /**
     * False for both a null and an empty list, so callers need no separate null check.
     */
    public boolean hasCollocatedComponents() {
        return getCollocatedComponents() != null && !getCollocatedComponents().isEmpty();
    }

    /**
     * Applies the same null-or-empty rule as hasCollocatedComponents, to the dependent list.
     */
    public boolean hasDependentComponents() {
        return getDependentComponents() != null && !getDependentComponents().isEmpty();
    }
}
