/*
 * Dispatches protobuf RPC calls carried over HTTP PUT. The "service" and "method" headers hold
 * full descriptor names, which are looked up in maps that addService fills. The request body is
 * parsed with the method's request prototype and passed to the service, and the message the
 * service hands to the RpcResult callback is written back as raw bytes. handleException turns an
 * exception into a logged stack-trace string that the service handlers use as an error reason.
 */
package aws157.instancecontroller.master.server;

import aws157.protocolbuffersclient.HttpRpcController;
import aws157.protocolbuffersclient.RpcResult;

import com.google.common.collect.Maps;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MutualRpcServlet extends HttpServlet {
    private static Logger log = LoggerFactory.getLogger(MutualRpcServlet.class);


    private static final long serialVersionUID = -116611362175550201L;

	/**
	 * Keyed by full descriptor names. Registering a service with the same full name again replaces
	 * the earlier entry.
	 */
	private final Map<String, Service> services = Maps.newHashMap();
	private final Map<String, Descriptors.MethodDescriptor> methods = Maps.newHashMap();

	protected void addService(Service service) {
		services.put(service.getDescriptorForType().getFullName(), service);
		for (Descriptors.MethodDescriptor m : service.getDescriptorForType().getMethods()) {
			methods.put(m.getFullName(), m);
		}
	}

	/**
	 * Returns the full stack trace as text, including causes, so the RPC caller receives it in the
	 * response's error reason.
	 */
	public static String handleException(Exception e) {
        log.error("Exception calling method", e);
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
	
	@SuppressWarnings("unchecked")
    @Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException,
	        IOException {
		String serviceFullName = request.getHeader("service");
		String methodFullName = request.getHeader("method");
		// For "pkg.Svc.ping" the last dot gives the short name "ping". With no dot (-1) or a dot
		// at index 0, the full name is used as is.
		int dot = methodFullName.lastIndexOf(".");
		String methodShortName = dot > 0 ? methodFullName.substring(dot + 1) : methodFullName;
		Descriptors.MethodDescriptor methodDesc = methods.get(methodFullName);
		Service service = services.get(serviceFullName);
		RpcController controller = new HttpRpcController();
		@SuppressWarnings("rawtypes")
		RpcResult<Message> result = new RpcResult();
        // The body is read to the end of the input stream and merged into a fresh builder of the
        // method's request type.
        Message inputMessage = service.getRequestPrototype(methodDesc).newBuilderForType().mergeFrom(request.getInputStream())
                .build();
        // The response is taken from result right after callMethod returns, so the called method
        // must invoke its callback before returning.
        service.callMethod(methodDesc, controller, inputMessage, result);
        // Every method except updateRemoteInstanceState is logged at info level with the caller's
        // host.
        if( !methodShortName.equals("updateRemoteInstanceState") )
        	log.info("Received {} from {}", methodShortName, request.getRemoteHost() );
		// The content length is set from the serialized size before the bytes are written, so it
		// matches the body exactly.
		response.setContentLength(result.getMessage().getSerializedSize());
		response.setContentType("application/octet-stream");
		result.getMessage().writeTo(response.getOutputStream());
	}

}
