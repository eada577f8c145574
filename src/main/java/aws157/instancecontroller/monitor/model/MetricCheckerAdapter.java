/*
 * Lets Gson write and read MetricChecker subclasses by wrapping each one in an object that records
 * its concrete class name beside its fields, then rebuilding that class from the name when reading
 * back.
 */
package aws157.instancecontroller.monitor.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class MetricCheckerAdapter
implements JsonSerializer<MetricChecker>, JsonDeserializer<MetricChecker> {

    private static final String CONTENT = "content";
    private static final String INSTANCE_TYPE = "type";
    /**
     * A plain Gson without this adapter, so writing or reading the inner content does not loop
     * back into the wrapper format.
     */
    private final Gson gson = new GsonBuilder().create();

    @Override
    public MetricChecker deserialize(JsonElement json, Type typeOfT,
                                     JsonDeserializationContext context) throws JsonParseException {
        JsonObject container = (JsonObject) json;
        JsonPrimitive type = container.getAsJsonPrimitive(INSTANCE_TYPE);
        JsonObject content = container.getAsJsonObject(CONTENT);
        // Reading expects the shape serialize writes; a name that matches no loadable class
        // becomes a JsonParseException.
        Type instanceType = getInstanceType(type.getAsString());

        return gson.fromJson(content, instanceType);
    }

    private Type getInstanceType(String type) {
        try {
            return Class.forName(type);
        } catch (ClassNotFoundException e) {
            throw new JsonParseException(e);
        }
    }

    @Override
    public JsonElement serialize(MetricChecker src, Type typeOfSrc,
                                 JsonSerializationContext serContext) {
        JsonObject container = new JsonObject();
        String name = src.getClass().getName();
        container.addProperty(INSTANCE_TYPE, name);
        // toJsonTree uses the runtime class, so subclass fields land in content, e.g. {type: the
        // MinMaxMetricChecker class name, content: {min, max, metricName, durationSec}}.
        container.add(CONTENT, gson.toJsonTree(src));

        return container;
    }
}
