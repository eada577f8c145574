/*
 * Converts JSON that wraps its counters in a GetCounters object into a JhsCounters holding a flat
 * list of name/value Counter objects.
 */
package aws157.instancecontroller.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Custom deserializer for JhsCounters getting around wrapping JSON and unwrapping JSON arrays
 *
 * Example JSON
 * <pre>
 *     {
 *      "GetCounters": {
 *        "counters": [
 *          {"name": "AWS157_REQUEST", "value": 1},
 *          {"name": "AWS157_REJECT_OUT_OF_ORDER", "value": 0},
 *          {"name": "AWS157_ACCEPT_REQUEST", "value": 1},
 *          {"name": "AWS157_RECEIVE", "value": 1}
 *        ]
 *      }
 *    }
 * </pre>
 */
public class JhsCountersDeserializer implements JsonDeserializer<JhsCounters> {
    @Override
    public JhsCounters deserialize(JsonElement json, Type typeOfT,
                                   JsonDeserializationContext context) throws JsonParseException {
        JhsCounters counters = new JhsCounters();

        // If GetCounters or its counters field is absent, the result is a JhsCounters whose
        // counters were never set. The root itself must be a JSON object, or getAsJsonObject
        // throws.
        JsonElement child = json.getAsJsonObject().get("GetCounters");

        if (child != null) {
            child = child.getAsJsonObject().get("counters");

            if (child != null) {
                List<Counter> list = new ArrayList<>();

                JsonArray array = child.getAsJsonArray();
                for (JsonElement element : array) {
                    Counter counter = new Counter();
                    JsonObject obj = element.getAsJsonObject();
                    // Each array element must be an object with both name and value; a missing key
                    // makes get return null and fails the whole parse. Value is read as a long, so
                    // 1 becomes 1L.
                    counter.setName(obj.get("name").getAsString());
                    counter.setValue(obj.get("value").getAsLong());
                    list.add(counter);
                }

                counters.setCounters(list);
            }
        }

        return counters;
    }
}
