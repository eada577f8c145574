/*
 * Chooses the allocator implementation from the configured allocator type string.
 */
package aws157.instancecontroller.app.allocator;

import aws157.instancecontroller.common.Context;

public class ApplicationsAllocatorFactory {
	public static ApplicationsAllocator createApplicationsAllocator(Context context){
		String type = context.getApplicationProperties().getICAppsAllocatorType();
		// The comparison ignores case, so "simple" also matches; any other value, null included,
		// falls through to the default allocator.
		if("SIMPLE".equalsIgnoreCase(type)){
			return new SimpleApplicationsAllocator();
		}
		else{
			return new DefaultApplicationsAllocator();
		}
	}
}
