/*
 * Servlet that runs the base MutualRpcServlet initialization and then registers an
 * InstanceControllerExternalServiceImpl as its RPC service.
 */
package aws157.instancecontroller.master.server;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * ExternalInterfaceServlet serves the external instance controller service.
 */
public class ExternalInterfaceServlet extends MutualRpcServlet {
    private static final long serialVersionUID = -88239333903501471L;
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        addService(new InstanceControllerExternalServiceImpl());
    }
}
