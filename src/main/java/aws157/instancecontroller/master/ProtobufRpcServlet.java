/*
 * Dispatches protobuf RPC calls that arrive as HTTP POST or PUT bodies to in-process protobuf
 * Service instances. init reads a comma-separated list of Service class names, creates each one
 * with its no-arg constructor, and indexes it by its descriptor's full name together with its
 * methods' full names. Each request names its target in the service and method headers. The body
 * is parsed as that method's request message, the service is called with an RpcResult as the
 * callback, and the result message is written back as raw bytes. Lookup failures become 400
 * responses and other failures become 500 responses, each with the stack trace as plain text.
 */
package aws157.instancecontroller.master;

import aws157.instancecontroller.util.ExceptionUtils;
import aws157.instancecontroller.util.StringUtils;
import aws157.protocolbuffersclient.RpcResult;

import com.google.common.base.Splitter;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtobufRpcServlet extends HttpServlet {
    private static final long serialVersionUID = -7083349551023134854L;
    /**
     * Width of the class-name column in init's failure report.
     */
    private static final int MAX_CLASS_NAME_LENGTH = 15;
    
    private static final Logger logger = LoggerFactory.getLogger(ProtobufRpcServlet.class);
    
    /**
     * This controller is passed to every call, so services must not use it: each of its methods
     * throws.
     */
    private static final UnImplementedRpcController UNSUPPORTED_RPC_CONTROLLER = new UnImplementedRpcController();
    public static final String CONFIG_RPC_SERVICES = "rpc.services";
    
    /**
     * Keyed by the service descriptor's full name; serviceMethods uses the same keys and maps each
     * one to its methods by method full name.
     */
    private Map<String, Service> services;
    private Map<String, Map<String, Descriptors.MethodDescriptor>> serviceMethods;
    
    
    public ProtobufRpcServlet() {
    	this.services = new HashMap<>();
    	this.serviceMethods = new HashMap<>();
    	
    }
    
    @Override
    public void init() throws ServletException {
    	String servicesList = getServletConfig().getInitParameter(CONFIG_RPC_SERVICES);
		if (StringUtils.isNullOrEmpty(servicesList)) {
			throw new IllegalArgumentException("Missing configuration for: " + CONFIG_RPC_SERVICES);
		}
    	
    	// Splitting keeps empty entries, so a trailing comma produces an empty class name, which
    	// fails in Class.forName and is reported like any other failure.
    	Iterable<String> services = Splitter.on(",")
    			.split(getServletConfig().getInitParameter(CONFIG_RPC_SERVICES));
    	
		Iterator<String> iterator = services.iterator();
		StringBuilder sb = new StringBuilder();
		while(iterator.hasNext()) {
			final String serviceClassName = iterator.next();
			// Failures are collected instead of thrown, so every bad class is logged and listed
			// before init fails once.
			try {
				addService((Service)Class.forName(serviceClassName).newInstance());
			} catch(Throwable t) {
				logger.error("Failed to initialize {}", serviceClassName, t);
				// Each failure adds one line: the class name after StringUtils.truncate,
				// left-justified in a 15-character field, then a tab, then a short message for the
				// error.
				sb.append(String.format("%-" + MAX_CLASS_NAME_LENGTH + "s" + "\t%s\n", 
						StringUtils.truncate(serviceClassName, MAX_CLASS_NAME_LENGTH),
						ExceptionUtils.extractMeaningfulMessage(t)));
			}
		}
		if(sb.length() > 0) {
			throw new ServletException("Following services failed to start: \n" + sb.toString());
		}
    }
    
    /**
     * Rejects a second service with the same descriptor full name instead of replacing the first
     * one. Method keys are protobuf full names such as pkg.Service.Method, and clients must send
     * exactly that form in the method header.
     */
    public void addService(Service service) {
    	Descriptors.ServiceDescriptor serviceDescriptor = service.getDescriptorForType();
    	if(services.containsKey(serviceDescriptor.getFullName())) {
    		throw new IllegalArgumentException("Service " + serviceDescriptor.getFullName() + " already configured");
    	}
    	Map<String, Descriptors.MethodDescriptor> methods = new HashMap<>();
    	for(Descriptors.MethodDescriptor m : serviceDescriptor.getMethods()) {
    		methods.put(m.getFullName(), m);
    	}
    	
    	services.put(serviceDescriptor.getFullName(), service);
    	serviceMethods.put(serviceDescriptor.getFullName(), methods);
    	logger.info("added service {} with {} methods", serviceDescriptor.getFullName(), methods.size());
    }
    
    
    protected RpcResult<Message> runRpcMethod(final String rpcService, final String rpcMethod,
    		InputStream requestStream) throws Throwable {
        final RpcResult<Message> result = new RpcResult<>();
        final Service service = services.get(rpcService);
        final Map<String, Descriptors.MethodDescriptor> methods = serviceMethods.get(rpcService);
        // A missing methods map means the service name is unknown; this check comes first so that
        // case gets its own message.
        if(methods == null) {
        	throw new IllegalArgumentException("Unknown service '" + rpcService + "'");  
        }
        final Descriptors.MethodDescriptor methodDesc = methods.get(rpcMethod);
        if(service == null || methodDesc == null) {
        	throw new IllegalArgumentException("Invalid service '" + rpcService + 
        			"' or invalid method '" + rpcMethod + "'");
        	
        }
        // Builds the request from the method's request prototype and reads the whole body as
        // binary protobuf. A parse error is not an IllegalArgumentException, so it produces a 500.
        final Message rpcMessage = service.getRequestPrototype(methodDesc).newBuilderForType()
                .mergeFrom(requestStream).build();
        // The RpcResult serves as the callback, and it is returned as soon as callMethod returns,
        // with no waiting for a later callback.
        service.callMethod(methodDesc, UNSUPPORTED_RPC_CONTROLLER, rpcMessage, result);
        return result;
    }
    
    protected void processRpcRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String serviceFullName = request.getHeader("service");
        String methodFullName = request.getHeader("method");
        // The short name is the text after the last dot and is used only for logging. For example,
        // a.B.Run logs Run, while a name with no dot, or whose only dot is at index 0, is logged
        // whole.
        int dot = methodFullName == null ? -1 : methodFullName.lastIndexOf(".");
        String methodShortName = dot > 0 ? methodFullName.substring(dot + 1) : methodFullName;
        logger.info("Received {} from {}", methodShortName, request.getRemoteHost());
        try {
        	RpcResult<Message> methodResult = runRpcMethod(serviceFullName, methodFullName, request.getInputStream());
            Message result = methodResult.getMessage();
            // A null result message leaves the response with no body and the default status.
            if (result != null) {
                response.setContentLength(result.getSerializedSize());
                response.setContentType("application/octet-stream");
                result.writeTo(response.getOutputStream());
            }
        } catch (IllegalArgumentException e) {
        	logger.warn("Invalid rpc request", e);
        	handleException(response, HttpServletResponse.SC_BAD_REQUEST, e);
        } catch (Throwable t) {
        	logger.error("Internal server error", t);
        	handleException(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t);
        }
    }
    
    /**
     * Writes the full stack trace as the UTF-8 plain-text body; a write failure is logged and
     * swallowed, so the status code already set still applies.
     */
    private void handleException(HttpServletResponse response, int code, Throwable t) {
    	response.setStatus(code);
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        try {
			response.getWriter().write(org.apache.commons.lang.exception.ExceptionUtils.getStackTrace(t));
		} catch (IOException e) {
			logger.warn("Failed to write response", e);
		}
    }
    
    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRpcRequest(request, response);
    }
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRpcRequest(request, response);
    }
    
    /**
     * A controller that fails fast: every method throws UnsupportedOperationException, so services
     * cannot use cancellation or failure reporting.
     */
    static private class UnImplementedRpcController implements RpcController {
        @Override
        public void reset() {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public boolean failed() {
            throw new UnsupportedOperationException(); 
        }

        @Override
        public String errorText() {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public void startCancel() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setFailed(String reason) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isCanceled() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void notifyOnCancel(RpcCallback<Object> callback) {
            throw new UnsupportedOperationException();
        }
    }
}
