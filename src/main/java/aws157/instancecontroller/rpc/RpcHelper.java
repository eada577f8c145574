/*
 * Shared JSON and response utilities. They cover Gson conversion in both directions, writing a
 * status and body to a servlet response, and converting between host-to-timeout maps and
 * ExcludeHostEntry protocol messages.
 */
package aws157.instancecontroller.rpc;

import aws157.instancecontroller.InstanceControllerProtos;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RpcHelper {

	private static Log log = LogFactory.getLog(RpcHelper.class);

	public static GsonBuilder createDefaultGsonBuilder() {
		// HTML escaping is off, so characters such as < and = stay literal instead of becoming
		// Unicode escapes in the JSON text.
		return new GsonBuilder().disableHtmlEscaping();
	}
	
	public static Gson createJsonBuilder() {
		return createDefaultGsonBuilder().create();
	}
	
	public static String toGson(Object o)
	{
		return createJsonBuilder().toJson(o);
	}
	
	public static void sendResponse(HttpServletRequest servletRequest,
			HttpServletResponse servletResponse, int statusCode, String response) {
		
		servletResponse.setStatus(statusCode);
		try {
			// println appends a line separator after the body. A write failure is logged, not
			// thrown, so the caller cannot tell the status was sent without a body.
			servletResponse.getWriter().println(response);
		} catch (IOException e) {
			log.error("Error sending response", e);
		}
	}
	
	public static <T> T fromGson(String value, Class<T> type) {
		return createJsonBuilder().fromJson(value, type);
	}

	public static <T> T fromStream(InputStream gsonStream, Class<T> type) throws IOException {
		// Closing the reader also closes the stream. Bytes are decoded with the platform default
		// charset.
		try (Reader reader = new InputStreamReader(gsonStream)) {
			return createJsonBuilder().fromJson(reader, type);
		}
	}
	
	public static Collection<InstanceControllerProtos.ExcludeHostEntry> convertToMapFieldEntries(Map<String, Integer> hashMap) {
		if (hashMap.isEmpty())
			return Collections.emptyList();
		List<InstanceControllerProtos.ExcludeHostEntry> result = new ArrayList<>();
		for (Map.Entry<String, Integer> entry : hashMap.entrySet()) {
			InstanceControllerProtos.ExcludeHostEntry.Builder m = InstanceControllerProtos.ExcludeHostEntry.newBuilder();
			m.setHost(entry.getKey());
			// A null timeout leaves the field unset, and convertToMap turns that back into null,
			// so {h1=30, h2=null} survives a round trip.
			if (entry.getValue() != null)
				m.setTimeout(entry.getValue());
			result.add(m.build());
		}
		return result;
	}
	public static Map<String, Integer> convertToMap(Collection<InstanceControllerProtos.ExcludeHostEntry> mapEntries) {
		if (mapEntries.isEmpty())
			return Collections.emptyMap();
		Map<String, Integer> result = new HashMap<>();
		for (InstanceControllerProtos.ExcludeHostEntry entry : mapEntries) {
			// If a host appears more than once, the last entry's timeout wins.
			result.put(entry.getHost(), entry.hasTimeout() ? entry.getTimeout() : null);
		}
		return result;
	}
}
