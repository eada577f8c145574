/*
 * Writes a MonitorMetric protobuf as a flat JSON object with name, value, unit and time, and adds
 * extraInfo and subMetrics only when they hold something.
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

public class MetricSerializer implements JsonSerializer<InstanceControllerProtos.MonitorMetric> {

    public static final Type LIST_OF_METRICS = new TypeToken<List<InstanceControllerProtos.MonitorMetric>>() {
    }.getType();



    @Override
    public JsonElement serialize(InstanceControllerProtos.MonitorMetric src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.addProperty("name", src.getName());
        object.addProperty("value", src.getValue());
        object.addProperty("unit", src.getUnit());
        object.addProperty("time", src.getTime());
        // An empty extraInfo is left out rather than written as an empty string.
        if (src.getExtraInfo()!=null&& !src.getExtraInfo().equals("")){
            object.addProperty("extraInfo",src.getExtraInfo());
        }
        if (src.getSubMetricsCount() !=0){
            // The list goes through the context with the list type, so each sub-metric is written
            // by the calling Gson and reaches this serializer again when that Gson registers it,
            // nesting to any depth.
            object.add("subMetrics",context.serialize(src.getSubMetricsList(), LIST_OF_METRICS));
        }
        return object;
    }
}
