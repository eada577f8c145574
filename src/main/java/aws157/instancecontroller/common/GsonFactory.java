/*
 * Builds Gson instances that know how to read log-pusher configuration. Custom deserializers are
 * registered for LogPusherConfig and for List<LogConfig>. Callers can take a ready Gson or add the
 * same adapters to their own builder.
 */
package aws157.instancecontroller.common;

import aws157.logpusher.LogConfig;
import aws157.logpusher.LogPusherConfig;
import aws157.logpusher.LogPusherConfigDeserializer;
import aws157.logpusher.UserLogConfigDeserializer;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.List;

public class GsonFactory {
    /**
     * Captures the generic type through an anonymous TypeToken subclass, so the adapter below
     * binds to List<LogConfig> and not to a raw List.
     */
    public static final Type LIST_OF_LOG_CONFIGS = new TypeToken<List<LogConfig>>() {}.getType();

    private GsonFactory() {}

    public static Gson createConfiguredGson() {
        GsonBuilder builder = new GsonBuilder();
        configureLogPusherEntities(builder);
        return builder.create();
    }

    /**
     * Changes the given builder and returns it, so a caller can keep chaining its own settings
     * before create().
     */
    public static GsonBuilder configureLogPusherEntities(GsonBuilder builder) {
        builder.registerTypeAdapter(
            LogPusherConfig.class, new LogPusherConfigDeserializer());
        builder.registerTypeAdapter(
            LIST_OF_LOG_CONFIGS, new UserLogConfigDeserializer());
        return builder;
    }
}
