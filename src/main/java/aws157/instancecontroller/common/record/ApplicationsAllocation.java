/*
 * Abstract record holding instance allocations split into server and client lists, created through
 * RecordFactory either from fields or from serialized bytes. The field-based factory sets both
 * lists and then calls build, and getAllocations merges the two lists for callers that need every
 * allocation.
 */
package aws157.instancecontroller.common.record;

import aws157.instancecontroller.util.RecordFactory;

import java.util.ArrayList;
import java.util.List;

public abstract class ApplicationsAllocation {
	
	/**
	 * Creates a new ApplicationsAllocation record with the given server and client allocations.
	 */
	public static ApplicationsAllocation newInstance(List<InstanceAllocation> serverAllocations, List<InstanceAllocation> clientAllocations) {
		ApplicationsAllocation allocations = RecordFactory.newRecord(ApplicationsAllocation.class);
		allocations.setServerAllocations(serverAllocations);
		allocations.setClientAllocations(clientAllocations);
		// build runs after both setters, as its contract requires.
		allocations.build();
		return allocations;
	}
	
	public static ApplicationsAllocation newInstance(byte[] bytes) {
		return RecordFactory.newRecord(ApplicationsAllocation.class, bytes);
	}
	
	public abstract List<InstanceAllocation> getServerAllocations();
	public abstract void setServerAllocations(List<InstanceAllocation> allocations);
	
	public abstract List<InstanceAllocation> getClientAllocations();
	public abstract void setClientAllocations(List<InstanceAllocation> allocations);
	
	/**
	 * Builds a fresh list with server allocations before client ones; a null list adds nothing, so
	 * the result is never null.
	 */
	public List<InstanceAllocation> getAllocations() {
		List<InstanceAllocation> allInstanceAllocations = new ArrayList<InstanceAllocation>();
		List<InstanceAllocation> serverAllocations = getServerAllocations();
		if (serverAllocations != null) {
			allInstanceAllocations.addAll(serverAllocations);
		}
		List<InstanceAllocation> clientAllocations = getClientAllocations();
		if (clientAllocations != null) {
			allInstanceAllocations.addAll(clientAllocations);
		}
		return allInstanceAllocations;
	}
	
	// Ensure setServerAllocations() and setClientAllocations() have been called
	protected abstract void build();
	
	public abstract byte[] toBytes();
}
