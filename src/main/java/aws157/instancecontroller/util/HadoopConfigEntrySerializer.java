/*
 * A Gson serializer that writes a Hadoop config entry protobuf as a JSON object holding only its
 * key and value.
 */
package aws157.instancecontroller.util;

import aws157.instancecontroller.InstanceControllerProtos;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class HadoopConfigEntrySerializer implements
		JsonSerializer<InstanceControllerProtos.HadoopConfigEntry> {
	@Override
	public JsonElement serialize(InstanceControllerProtos.HadoopConfigEntry entry, Type typeOfSrc,
			JsonSerializationContext context) {
		JsonObject jsonObject = new JsonObject();
		// The context lets Gson encode the strings, e.g. key "a" and value "b" become
		// {"key":"a","value":"b"}, and other protobuf fields are left out.
		jsonObject.add("key", context.serialize(entry.getKey()));
		jsonObject.add("value", context.serialize(entry.getValue()));
		return jsonObject;
	}
}
