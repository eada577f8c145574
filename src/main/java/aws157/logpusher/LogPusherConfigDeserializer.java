/*
 * Builds a LogPusherConfig from a JSON object, reading each top-level setting through
 * ConfigDeserializer helpers and throwing JsonParseException as soon as a required value is
 * missing or invalid. Checks run in a fixed order, so the first bad field decides the error
 * message. The nested "configuration" object is passed to ConfigDeserializer.deserializeLogConfigs
 * to build the per-log entries.
 */
package aws157.logpusher;

import aws157.instancecontroller.util.StringUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class LogPusherConfigDeserializer implements JsonDeserializer<LogPusherConfig> {

    @Override
    public LogPusherConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Gson's getAsJsonObject throws if the root element is not a JSON object, so arrays or
        // primitives fail before any field check.
        JsonObject jsonObj = json.getAsJsonObject();
        LogPusherConfig logPusherConfig = new LogPusherConfig();
        logPusherConfig.tmpDir = ConfigDeserializer.extractString(jsonObj, "tmpDir", null);
        if (StringUtils.isNullOrEmpty(logPusherConfig.tmpDir)) {
            throw new JsonParseException("invalid directory specified as (tmpDir) temporary archive location");
        }

        logPusherConfig.configDir = ConfigDeserializer.extractString(jsonObj, "configDir", null);
        if (StringUtils.isNullOrEmpty(logPusherConfig.configDir)) {
            throw new JsonParseException("invalid directory specified as (configDir) configuration location");
        }

        logPusherConfig.logInactivityBeforePush = ConfigDeserializer.extractDuration(jsonObj, "logInactivityBeforePush", null);
        if (logPusherConfig.logInactivityBeforePush == null) {
            throw new JsonParseException("invalid logInactivityBeforePush configuration");
        }

        logPusherConfig.delayBetweenCycles = ConfigDeserializer.extractDuration(jsonObj, "delayBetweenCycles", null);
        if (logPusherConfig.delayBetweenCycles == null) {
            throw new JsonParseException("invalid delayBetweenCycles configuration");
        }

        // The default of 0 sends a missing threadpoolSize into the <= 0 check below, so it is
        // rejected just like a negative value.
        logPusherConfig.threadpoolSize = ConfigDeserializer.extractInt(jsonObj, "threadpoolSize", 0);
        if (logPusherConfig.threadpoolSize <= 0) {
            throw new JsonParseException("invalid threadpoolSize configuration");
        }

        // getAsJsonObject returns null when the member is absent, which is what the check below
        // catches.
        JsonObject configuration = jsonObj.getAsJsonObject("configuration");
        if (configuration == null) {
            throw new JsonParseException("invalid configuration for logs objects");
        }

        logPusherConfig.logConfigs = ConfigDeserializer.deserializeLogConfigs(configuration);
        return logPusherConfig;
    }



}
