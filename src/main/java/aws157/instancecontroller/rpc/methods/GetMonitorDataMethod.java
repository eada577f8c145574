/*
 * Serves /getMonitorData, returning one health monitor table from the shared Context as pretty
 * JSON text in Response.data. The type parameter, itself JSON-encoded, picks the instance policy
 * record map, the instance metric map, the reaction map or the reaction policies. The optional
 * instanceIds parameter, a JSON array, narrows the first three through filterInstances. A missing
 * type, an unknown type or a parse error produces a reply whose data is null instead of an HTTP
 * error.
 */
package aws157.instancecontroller.rpc.methods;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.monitor.HealthMonitor;
import aws157.instancecontroller.monitor.MonitorUtils;
import aws157.instancecontroller.rpc.RpcHelper;
import aws157.instancecontroller.rpc.RpcMethod;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns health monitor data of the requested type, optionally filtered by instance ids
 */

public class GetMonitorDataMethod implements RpcMethod {
    private static final Logger LOG = LoggerFactory.getLogger(GetMonitorDataMethod.class);

    /**
     * Gson needs this TypeToken to parse the instanceIds JSON array into List<String>, because the
     * generic type is erased at runtime.
     */
    private static Type listType = new TypeToken<List<String>>(){}.getType();
    public static final String PARAM_TYPE_NAME = "type";
    public static final String PARAM_INSTANCEIDS_NAME = "instanceIds";
    public static final String INSTANCE_POLICYRECORD_MAP_NAME = "instancePolicyRecordMap";
    public static final String INSTANCE_METRIC_MAP_NAME = "instanceMetricMap";
    public static final String REACTION_MAP_NAME = "reactionMap";
    public static final String REACTIONPOLICY_MAP_NAME = "reactionPolicies";

    private final Context context;
    private static Gson gson = new Gson();
    private static final Gson prettyGson = MonitorUtils.getPrettyGsonForDumpInstanceState();

    public GetMonitorDataMethod(Context context) {
        this.context = context;
    }

    public static class Response {
        public String data;
    }

    public static String getPath() {
        return "/getMonitorData";
    }

    @Override
    public String handle(HttpServletRequest servletRequest,
                         HttpServletResponse servletResponse) {
        LOG.info("handle " + getPath());
        HealthMonitor healthMonitor = context.getMetricsContext().getHealthMonitor();
        new HashMap<String, Object>();
        Response response = new Response();
        try {
            // Extract out the parameters
            String typeJsonString = servletRequest.getParameter(PARAM_TYPE_NAME);
            // The parameter is JSON, so a type is sent as a quoted string such as "reactionMap";
            // empty text or {} is treated as absent.
            if ( StringUtils.isEmpty(typeJsonString) || typeJsonString.equals("{}")) {
                LOG.error("Received request with no type from monitor tool");
            }
            else {
                String type = gson.fromJson(typeJsonString, String.class);
                String idJsonString = servletRequest.getParameter(PARAM_INSTANCEIDS_NAME);
                List<String> instanceIds;
                // No ids, empty text or {} mean no filter: an empty list reaches filterInstances,
                // which then returns the full map.
                if ( StringUtils.isEmpty(idJsonString) || idJsonString.equals("{}") ) {
                    instanceIds = new ArrayList<String>();
                } else {
                    instanceIds = gson.fromJson(idJsonString, listType);
                }

                // A type that matches none of the four names falls through every branch and leaves
                // data null.
                if ( type.equals(INSTANCE_POLICYRECORD_MAP_NAME) ) {
                    response.data = prettyGson.toJson(filterInstances(healthMonitor.getInstancePolicyRecordMap(), new HashSet<String>(instanceIds)));
                }
                else if ( type.equals(INSTANCE_METRIC_MAP_NAME ) ) {
                    response.data = prettyGson.toJson(filterInstances(healthMonitor.getInstanceMetricMap(), new HashSet<String>(instanceIds)));
                }
                else if ( type.equals(REACTION_MAP_NAME) ) {
                    response.data = prettyGson.toJson(filterInstances(healthMonitor.getReactionMap(), new HashSet<String>(instanceIds)));
                }
                else if ( type.equals(REACTIONPOLICY_MAP_NAME)) {
                    // Reaction policies are not keyed by instance, so instanceIds is ignored for
                    // this type.
                    response.data = prettyGson.toJson(healthMonitor.getReactionPolicies());
                }
            }
        }
        catch ( Exception e ) {
            LOG.error("Error while converting json metrics string", e);
        }
        return RpcHelper.toGson(response);
    }

    /**
     * Filters the provided map with the given keys and returns the subset of the map.
     * If instanceIds is empty then returns the whole map.
     */
    private <T> Map<String, T> filterInstances(Map<String, T> completeMap, Set<String> instanceIds) {
        if ( instanceIds.isEmpty() ) {
            // The map received is returned as is, not copied.
            return completeMap;
        }
        Map<String, T> outMap = new HashMap<String, T>();
        for ( String key : completeMap.keySet() ) {
            // Only exact key matches are kept; requested ids that are absent from the map are
            // skipped.
            if ( instanceIds.contains(key) ) {
                outMap.put(key, completeMap.get(key));
            }
        }
        // HACK: special-case the "master" id as a shortcut for this instance
        if (instanceIds.contains("master")) {
            // The alias master adds this instance's own entry. Example: ids {master, i-1} and map
            // {i-1: a, i-9: b} on instance i-9 give {i-1: a, i-9: b}. If this instance has no
            // entry, the key is still added with a null value.
            String key = context.getEc2Metadata().getInstanceId();
            outMap.put(key, completeMap.get(key));
        }
        return outMap;
    }
}
