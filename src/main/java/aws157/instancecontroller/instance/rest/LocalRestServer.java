package aws157.instancecontroller.instance.rest;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.master.EmbeddedJettyServer;

/**
 * A simple embedded Jetty running on the configured local REST port for the local metric transfer.
 *
 */
public class LocalRestServer extends EmbeddedJettyServer {
    public LocalRestServer() {
        super("local-rest-server");
    }

    @Override
    public void serviceInit(Context context) {
        super.serviceInit(context);
        addHttpEndpoint(context.getApplicationProperties().getLocalRestPort());
        addRestContext("/v1/*",
                LocalRestServer.class.getPackage().getName() + ".v1");
        addRestContext("/*",
                LocalRestServer.class.getPackage().getName() + ".legacy");
    }
}
