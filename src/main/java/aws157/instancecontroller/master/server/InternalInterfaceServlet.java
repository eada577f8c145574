/*
 * Registers the internal service on the RPC servlet when Jetty initializes it, after the base
 * servlet setup done by super.init.
 */
package aws157.instancecontroller.master.server;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class InternalInterfaceServlet extends MutualRpcServlet {

	private static final long serialVersionUID = 1862284052483977379L;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		addService(new InstanceControllerInternalServiceImpl());
	}
}
