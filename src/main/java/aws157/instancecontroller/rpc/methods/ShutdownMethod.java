/*
 * Handles the /shutdown RPC by running the shutdown callback supplied at construction, then
 * answering with a JSON Response that holds a readyToShutdown flag.
 */
package aws157.instancecontroller.rpc.methods;

import aws157.instancecontroller.rpc.RpcHelper;
import aws157.instancecontroller.rpc.RpcMethod;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownMethod implements RpcMethod {
    private static Logger log = LoggerFactory.getLogger(ShutdownMethod.class);

    public static class Response {
        boolean readyToShutdown;

        public void setReadyToShutdown(boolean readyToShutdown) {
            this.readyToShutdown = readyToShutdown;
        }
        public boolean getReadyToShutdown() {
            return readyToShutdown;
        }
    }

    /**
     * Supplied by whoever builds this method; handle runs it synchronously, so the response is
     * only written after the callback returns.
     */
    Runnable onShutdownCallback;
    public ShutdownMethod(Runnable onShutdownCallback) {
        this.onShutdownCallback = onShutdownCallback;
    }

    public static String getPath() {
        return "/shutdown";
    }

    @Override
    public String handle(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        log.info("handle " + getPath());

        // Runs before the response is built, so if the callback throws, this method produces no
        // response body.
        onShutdownCallback.run();

        Response response = new Response();
        // TODO: come up with logic for this
        response.setReadyToShutdown(false);
        return RpcHelper.toGson(response);
    }
}
