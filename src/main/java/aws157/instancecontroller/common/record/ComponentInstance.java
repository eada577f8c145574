/*
 * Names one instance of a component within an application by component name, application name and
 * an optional id, and derives a display name from them.
 */
package aws157.instancecontroller.common.record;

import aws157.instancecontroller.util.RecordFactory;

public abstract class ComponentInstance {
    /**
     * Runs the three setters and then build().
     */
    public static ComponentInstance newInstance(String componentName, String appName, String id) {
        ComponentInstance componentInstance = RecordFactory.newRecord(ComponentInstance.class);
        componentInstance.setComponentName(componentName);
        componentInstance.setAppName(appName);
        componentInstance.setId(id);
        componentInstance.build();
        return componentInstance;
    }

    public static ComponentInstance newInstance(byte[] bytes) {
        return RecordFactory.newRecord(ComponentInstance.class, bytes);
    }

    public abstract void setComponentName(String componentName);

    public abstract String getComponentName();

    public abstract void setAppName(String appName);

    public abstract String getAppName();

    public abstract void setId(String id);

    public abstract String getId();

    /**
     * For example, component broker with id 2 gives broker(2). A null or empty id leaves just
     * broker, and a null component name prints as the text null.
     */
    public String getName() {
        // component name, followed by the id in parentheses when one is set
        String name = getComponentName();
        String id = getId();
        if (id != null && !id.isEmpty()) {
            name = name + "(" + id + ")";
        }
        return name;
    }

    public abstract byte[] toBytes();

    protected abstract void build();
}
