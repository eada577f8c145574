/*
 * Routes each Jetty request to the RpcMethod registered under the exact target path and writes its
 * string result with status 200. An unknown path, or an exception from the method, becomes a 400
 * reply whose JSON body holds a reason field.
 */
package aws157.instancecontroller.rpc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcHandler extends AbstractHandler {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractHandler.class);

	class ErrorResponse {
		public String reason;

		public ErrorResponse(String reason) {
			this.reason = reason;
		}
	}

	/**
	 * Filled through addMethod before the server starts. A repeated path replaces the earlier
	 * method.
	 */
	HashMap<String, RpcMethod> methodMap = new HashMap<>();

	@Override
	public void handle(String target, HttpServletRequest request,
			HttpServletResponse response, int dispatch) throws IOException,
			ServletException {

		RpcMethod method = methodMap.get(target);
		if (method == null) {
			sendErrorResponse(request, response, "Unknown method: " + target);
		} else {
			try {
				String gson = method.handle(request, response);
				RpcHelper.sendResponse(request, response, HttpServletResponse.SC_OK, gson);
			} catch (Exception e) {
                LOG.error("Exception raised while executing method", e);
				// The client sees only the exception message; the stack trace goes to the log.
				sendErrorResponse(request, response, "Exception raised while executing method: " + e.getMessage());
			}
		}

		// Marking the request handled in every branch stops Jetty from passing it to any later
		// handler.
		HttpConnection.getCurrentConnection().getRequest().setHandled(true);
	}

	public void addMethod(String path, RpcMethod method) {
		methodMap.put(path, method);
	}

	public void sendErrorResponse(HttpServletRequest request,
			HttpServletResponse response, String reason) {
		sendResponse(request, response, new ErrorResponse(reason),
				HttpServletResponse.SC_BAD_REQUEST);
	}

	public void sendResponse(HttpServletRequest servletRequest,
			HttpServletResponse servletResponse, ErrorResponse responseMessage,
			int statusCode) {
		RpcHelper.sendResponse(servletRequest, servletResponse, statusCode,
				RpcHelper.createJsonBuilder().toJson(responseMessage));
	}

	static Gson createJsonBuilder() {
		return new GsonBuilder().disableHtmlEscaping().create();
	}

}
