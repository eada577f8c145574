/*
 * Abstract record of a named, identified group of components split into server and client lists.
 * Concrete instances come from RecordFactory, either built from fields or decoded from bytes.
 * getComponents joins both lists, and getComponentRole lazily indexes that joined list by
 * component name to answer role lookups.
 */
package aws157.instancecontroller.common.record;

import aws157.instancecontroller.util.RecordFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Applications {
	
	/**
	 * Built once, on the first getComponentRole call, and never rebuilt, so components set
	 * afterwards are not seen by lookups.
	 */
	private Map<String, ComponentRole> componentNameToRole = null;
	
	/**
	 * Creates a new Applications record with the given server and client components.
	 */
	public static Applications newInstance(String name, String id, List<Component> serverComponents, List<Component> clientComponents) {
		Applications mutiApplication = RecordFactory.newRecord(Applications.class);
		mutiApplication.setName(name);
		mutiApplication.setId(id);
		mutiApplication.setServerComponents(serverComponents);
		mutiApplication.setClientComponents(clientComponents);
		mutiApplication.build();
		return mutiApplication;
	}
	
	public static Applications newInstance(byte[] bytes) {
		return RecordFactory.newRecord(Applications.class, bytes);
	}
	
	public abstract String getName();
	public abstract void setName(String name);
	
	public abstract String getId();
	public abstract void setId(String id);
	
	/**
	 * Component instances that are part of this Application and have a ComponentRole of Server/Both.
	 */
	public abstract List<Component> getServerComponents();
	public abstract void setServerComponents(List<Component> components);
	
	/**
	 * Component instances that are part of this Application and have a ComponentRole of Client.
	 */
	public abstract List<Component> getClientComponents();
	public abstract void setClientComponents(List<Component> components);
	
	/**
	 * Returns a new list with server components before client ones; a null list is skipped, so two
	 * null lists give an empty result.
	 */
	public List<Component> getComponents() {
		List<Component> allComponents = new ArrayList<Component>();
		List<Component> serverComponents = getServerComponents();
		if (serverComponents != null) {
			allComponents.addAll(serverComponents);
		}
		List<Component> clientComponents = getClientComponents();
		if (clientComponents != null) {
			allComponents.addAll(clientComponents);
		}
		return allComponents;
	}
	
	// Ensure setName(), setServerComponents() and setClientComponents() have been called
	protected abstract void build();
	
	public abstract byte[] toBytes();
	
	/**
	 * Synchronized so that only one thread builds the lazy map. When two components share a name,
	 * the later one in getComponents order wins, so a client's role overrides a server's. An
	 * unknown name throws instead of returning null.
	 */
	public synchronized ComponentRole getComponentRole(String componentName) {
		if (componentNameToRole == null) {
			componentNameToRole = new HashMap<String, ComponentRole>();
			for (Component c : getComponents()) {
				componentNameToRole.put(c.getName(), c.getRole());
			}
		}
		
		ComponentRole role = componentNameToRole.get(componentName);
		if (role != null) {
			return role;
		} else {
			throw new RuntimeException("Unable to determine role for component: " + componentName);
		}
	}
}
