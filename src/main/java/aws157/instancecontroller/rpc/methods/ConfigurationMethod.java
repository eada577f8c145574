/*
 * Answers the /configuration RPC with a pretty-printed JSON snapshot of this instance: its
 * configuration groups, component names, cluster and instance identifiers, instance type, role,
 * release label and usable mount directories. handle builds the Response through buildResponse,
 * which reads every value from the shared Context, and then serializes it. Nothing is cached, so
 * each call reflects the Context as it stands at that moment.
 */
package aws157.instancecontroller.rpc.methods;

import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.HadoopConfigurator;
import aws157.instancecontroller.config.ConfigGroup;
import aws157.instancecontroller.rpc.RpcHelper;
import aws157.instancecontroller.rpc.RpcMethod;

import com.google.common.collect.ImmutableSet;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Information about the configurations for current instance
 */

public class ConfigurationMethod implements RpcMethod {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationMethod.class);
    private final Context context;

    public ConfigurationMethod(Context context) {
        this.context = context;
    }

    public static class Response {
		public Set<ConfigGroup> configurations;
        public List<String> componentNames;
		public String clusterId;
		public String instanceId;
		public String instanceType;
		public String nodeType;
		public String releaseLabel;
        public List<String> mountedDirs;
	}

    public static String getPath() {
        return "/configuration";
    }

    @Override
    public String handle(HttpServletRequest servletRequest,
    					 HttpServletResponse servletResponse) {
        // TODO: catch exception
        Response response = buildResponse();
        // Pretty printing changes only the layout of the output; field naming and value handling
        // come from the shared default builder in RpcHelper.
        Gson gson = RpcHelper.createDefaultGsonBuilder().setPrettyPrinting().create();
        String json = gson.toJson(response);
        return json;
    }

    private Response buildResponse() {
        ExtraInstanceData extraInstanceData = context.getExtraInstanceData();
        
        Response response = new Response();
        response.configurations = buildConfigs();
        response.nodeType = extraInstanceData.instanceRole;
        response.releaseLabel = extraInstanceData.releaseLabel;
        response.instanceType = extraInstanceData.instanceGroupInstanceType;
        response.clusterId = extraInstanceData.jobFlowId;
        response.instanceId = context.getEc2Metadata().getInstanceId();
        response.componentNames = context.getComponentNames();
        // Mounted dirs come from filtering the fixed MOUNT_DIRS list, which is the same source
        // DiskSpaceCleanupMethod checks a requested mount against.
        response.mountedDirs = HadoopConfigurator.getValidMountDirs(HadoopConfigurator.MOUNT_DIRS);
        return response;
    }
    
    private Set<ConfigGroup> buildConfigs() {
        List<ConfigGroup> allConfigs = new ArrayList<ConfigGroup>();
        allConfigs.addAll(context.getConfigSet().getGroups());
        // Copying into an ImmutableSet drops any group equal to an earlier one and keeps
        // first-seen order, so callers get a read-only set.
        return ImmutableSet.copyOf(allConfigs);
    }
	
}
