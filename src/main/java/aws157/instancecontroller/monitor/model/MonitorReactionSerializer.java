/*
 * Writes a MonitorReaction protobuf as JSON with the instance id, reaction type, policy name, its
 * metrics and an info string.
 */
package aws157.instancecontroller.monitor.model;

import aws157.instancecontroller.InstanceControllerProtos;

import com.google.common.reflect.TypeToken;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

public class MonitorReactionSerializer implements JsonSerializer<InstanceControllerProtos.MonitorReaction> {

    public static final Type LIST_OF_METRICS = new TypeToken<List<InstanceControllerProtos.MonitorMetric>>() {
    }.getType();



    @Override
    public JsonElement serialize(InstanceControllerProtos.MonitorReaction src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.addProperty("instanceId", src.getInstanceId());
        // The reaction type is written as its enum constant name.
        object.addProperty("reactionType", src.getReactionType().name());
        object.addProperty("policyName", src.getPolicyName());
        // Unlike the optional fields in MetricSerializer, metrics are always written, as an empty
        // array when there are none, and each element goes through the calling Gson's handling of
        // MonitorMetric.
        object.add("metrics",context.serialize(src.getMetricsList(), LIST_OF_METRICS));
        object.addProperty("info", src.getInfo());
        return object;
    }
}
