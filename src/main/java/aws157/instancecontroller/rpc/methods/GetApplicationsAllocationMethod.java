/*
 * Serves /getApplicationsAllocation by reading the applications configuration from the state store
 * DAO. It returns, for each component name, the private DNS names of the instances that host it,
 * along with the allocation version. The type parameter selects client allocations, server
 * allocations or both: handle turns it into two flags, and convertToResponseAllocationMap uses
 * them to pick which lists to merge. Errors, whether a bad type or a DAO failure, come back in
 * errorReason rather than as an exception.
 */
package aws157.instancecontroller.rpc.methods;

import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.ComponentInstance;
import aws157.instancecontroller.common.record.InstanceAllocation;
import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.rpc.RpcMethod;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the current applications allocation from the state store.
 */

public class GetApplicationsAllocationMethod implements RpcMethod {
	private static final Logger logger = LoggerFactory.getLogger(GetApplicationsAllocationMethod.class);

	private InstanceControllerDAO dao;

	private Gson gson;

	public GetApplicationsAllocationMethod(Gson gson, InstanceControllerDAO dao) {
		this.dao = dao;
		this.gson = gson;
	}

	public static class Response {
		public long version = -1;	// version of the application allocation. -1 implies no allocation in the state store
		public Map<String, List<String>> allocations; // component name -> list of instance private DNS names
		public String errorReason;	// error reason, in case of failure
	}

	public static String getPath() {
		return "/getApplicationsAllocation";
	}

	@Override
	public String handle(HttpServletRequest servletRequest,
			HttpServletResponse servletResponse) {
		logger.info("handle " + getPath());
		Response response = new Response();
		String type = servletRequest.getParameter("type");
		boolean client = false;
		boolean server = true;
		// A missing or empty type means all. Any value other than all, client or server sets both
		// flags false and yields only an errorReason, with version -1 and no allocations.
		if (StringUtils.isEmpty(type))
			type = "all";
		if ("all".equals(type)) {
			server = true;
			client = true;
		} else {
			client = "client".equals(type);
			server = "server".equals(type);
		}
		if (!client && !server)
			response.errorReason = "Invalid type (" + type + ") provided";
		else
			try {
				ApplicationsConfiguration applicationsConfiguration = dao.getApplicationsConfiguration();
				// With no configuration stored, the reply keeps version -1 and null allocations
				// and has no errorReason.
				if (applicationsConfiguration != null) {
					response.allocations = convertToResponseAllocationMap(applicationsConfiguration.getApplicationsAllocation(), client, server);
					// version is set only after the map is built, so a failure during conversion
					// leaves it at -1.
					response.version = applicationsConfiguration.getVersion();
				}
			} catch (Exception e) {
				logger.info("Failed to get application allocation from statestore", e);
				response.errorReason = e.getMessage();
			}
			
		return gson.toJson(response);
	}
	
	Map<String, List<String>> convertToResponseAllocationMap(ApplicationsAllocation applicationsAllocation, boolean clientAllocations, boolean serverAllocations) {
		// TreeMap keeps component names sorted in the JSON. Example with both flags: a client
		// instance ip-a hosting HDFS and YARN plus a server instance ip-b hosting HDFS give
		// {HDFS:[ip-a, ip-b], YARN:[ip-a]}, with clients listed before servers.
		Map<String, List<String>> response = new TreeMap<String, List<String>>();
		List<InstanceAllocation> instanceAllocations = new ArrayList<InstanceAllocation>();
		// Either list is null when the allocation has none of that side.
		if (clientAllocations && applicationsAllocation.getClientAllocations() != null)
			instanceAllocations.addAll(applicationsAllocation.getClientAllocations());
		if (serverAllocations && applicationsAllocation.getServerAllocations() != null)
			instanceAllocations.addAll(applicationsAllocation.getServerAllocations());
		
		for (InstanceAllocation i: instanceAllocations)
			for (ComponentInstance ci: i.getComponentInstances()) {
				List<String> list = response.get(ci.getComponentName());
				if (list == null) {
					list = new ArrayList<String>();
					response.put(ci.getComponentName(), list);
				}
				list.add(i.getInstance().getPrivateDnsName());
			}
		
		return response;
	}
}
