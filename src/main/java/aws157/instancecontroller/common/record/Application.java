package aws157.instancecontroller.common.record;

import aws157.instancecontroller.util.RecordFactory;

import java.util.List;

/**
 * Record whose storage comes from RecordFactory; obtain instances only through newInstance, either
 * field by field or decoded from serialized bytes.
 */
public abstract class Application {
	
	/**
	 * Creates a new Application record with the given name and components.
	 */
	public static Application newInstance(
			String appName,
			List<Component> components) {
		Application application = RecordFactory.newRecord(Application.class);
		application.setAppName(appName);
		application.setComponents(components);
		return application;
	}
	
	public static Application newInstance(byte[] bytes) {
		return RecordFactory.newRecord(Application.class, bytes);
	}
	
	public abstract String getAppName();
	public abstract void setAppName(String appName);
	
	public abstract List<Component> getComponents();
	public abstract void setComponents(List<Component> components);
	
	// Ensure setAppName() and setComponents() have been called
	protected abstract void build();
	
	public abstract byte[] toBytes();
}
