/*
 * One RPC endpoint: handles a request and returns the body text to send.
 */
package aws157.instancecontroller.rpc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RpcMethod {
	public String handle(HttpServletRequest request,
			HttpServletResponse servletResponse);
}
