/*
 * Accepts two shapes of user log configuration JSON. An object with a "logFileTypes" array is
 * passed to ConfigDeserializer.deserializeOldLogConfigsJson, and any other object is parsed by
 * deserializeLogConfigs.
 */
package aws157.logpusher;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;

public class UserLogConfigDeserializer implements JsonDeserializer<List<LogConfig>> {

	@Override
	public List<LogConfig> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		JsonObject jsonObj = json.getAsJsonObject();
		JsonArray configArray = jsonObj.getAsJsonArray("logFileTypes");
		if (configArray == null) {
			return ConfigDeserializer.deserializeLogConfigs(jsonObj);
		}

		return ConfigDeserializer.deserializeOldLogConfigsJson(jsonObj);
	}
}
