package aws157.instancecontroller.service;

import aws157.instancecontroller.common.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A service made of child services: they are inited and started in the order added, and stopped
 * in the reverse order.
 */
public class CompositeService extends AbstractService {

	private final List<Service> services = new ArrayList<>();

	public CompositeService(String name) {
		super(name);
	}

	protected void addService(Service service) {
		synchronized (services) {
			services.add(service);
		}
	}

	private List<Service> getServices() {
		synchronized (services) {
			return new ArrayList<>(services);
		}
	}

	@Override
	protected void serviceInit(Context context) throws Exception {
		for (Service service : getServices()) {
			service.init(context);
		}
		super.serviceInit(context);
	}

	@Override
	protected void serviceStart() throws Exception {
		for (Service service : getServices()) {
			service.start();
		}
		super.serviceStart();
	}

	/**
	 * Every child is asked to stop even if an earlier one fails; the first failure is thrown
	 * afterwards.
	 */
	@Override
	protected void serviceStop() throws Exception {
		List<Service> children = getServices();
		Exception firstFailure = null;
		for (int i = children.size() - 1; i >= 0; i--) {
			Exception e = children.get(i).stopQuietly();
			if (firstFailure == null) {
				firstFailure = e;
			}
		}
		super.serviceStop();
		if (firstFailure != null) {
			throw firstFailure;
		}
	}
}
