/*
 * Turns log-pusher JSON into LogConfig lists from either of two formats: an older one with a
 * logFileTypes array, or a newer one keyed by local directory. Both paths read optional fields
 * through the extract helpers, which fall back to a default only when a key is absent. They
 * compile regexes and call validate on each config before returning it. Retention periods are joda
 * Durations, parsed from strings such as "1d12hours" in the newer format or from a whole number of
 * days in the older one. isValidRetentionPeriod checks a duration against the allowed bounds.
 */
package aws157.logpusher;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.util.StringUtils;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class ConfigDeserializer {
  /**
   * Parses day, hour and minute fields in that order, each followed by its suffix; for example
   * "1d12hours" gives one day and twelve hours, which parseDuration turns into a 36-hour standard
   * duration.
   */
  static final PeriodFormatter PeriodFormatter = new PeriodFormatterBuilder()
          .appendDays().appendSuffix("d", "days")
          .appendHours().appendSuffix("h", "hours")
          .appendMinutes().appendSuffix("m", "minutes")
          .toFormatter();

  /**
   * If a path starts with "/", we leave it as-is.
   * If it doesn't, we return the path prepended by "/".
   *
   * @param string Input string
   * @return string that starts with a "/".
   */
  public static String makeRelative(String string) {
    if (string.startsWith("/")) {
      return string;
    }
    return "/" + string;
  }

  /**
   * Only an absent key yields the default; any element that is present, including a JSON null,
   * goes to the Gson getter.
   */
  public static boolean extractBoolean(JsonObject json, String key, boolean defaults) {
    JsonElement jsonElement = json.get(key);
    if (jsonElement == null) {
      return defaults;
    }
    return jsonElement.getAsBoolean();
  }

  public static int extractInt(JsonObject json, String key, int defaults) {
    JsonElement jsonElement = json.get(key);
    if (jsonElement == null) {
      return defaults;
    }
    return jsonElement.getAsInt();
  }

  public static String extractString(JsonObject json, String key, String defaults) {
    JsonElement jsonElement = json.get(key);
    if (jsonElement == null) {
      return defaults;
    }
    return jsonElement.getAsString();
  }

  public static Duration extractDuration(JsonObject json, String key, Duration defaults) {
    JsonElement jsonElement = json.get(key);
    if (jsonElement == null) {
      return defaults;
    }
    return parseDuration(jsonElement.getAsString());
  }

  /**
   * Compiles each array string into a pattern with a leading "/" added, so "stderr.*" becomes
   * "/stderr.*"; an empty string in the array throws. With allowNull the result is null when the
   * key is absent; without it, an absent key or an empty array throws.
   */
  public static List<Pattern> extractPatterns(final String directory, JsonObject logConfigObj,
                                                final String key, boolean allowNull) {
    JsonElement jsonElement = logConfigObj.get(key);
    List<Pattern> result = null;
    if (jsonElement != null) {
      result = Lists.newArrayList(Iterables.transform(jsonElement.getAsJsonArray(),
              new Function<JsonElement, Pattern>() {
                @Override
                public Pattern apply(JsonElement input) {
                  String inputString = input.getAsString();
                  if (StringUtils.isNullOrEmpty(inputString)) {
                    throw new JsonParseException("Invalid regex in " + key + " for " + directory);
                  }

                  return Pattern.compile(makeRelative(inputString));
                }
              }));
    }

    if (!allowNull && (jsonElement == null || result == null || result.size() == 0)) {
      throw new JsonParseException(key + " must specify atleast one regex for " + directory);
    }

    return result;
  }

  /**
   * Builds one USER_LOG config for each fileGlob entry of every non-system type. All of them share
   * one retention period read as whole days (2 becomes 48 hours), or the 24-hour default when the
   * field is absent.
   */
  public static List<LogConfig> deserializeOldLogConfigsJson(JsonObject jsonObj) {
    List<LogConfig> logConfigs = new ArrayList<LogConfig>();
    JsonArray configArray = jsonObj.getAsJsonArray("logFileTypes");
    JsonElement elem = jsonObj.get("logRetentionPeriodDays");
    Duration retentionPeriod = Constants.DefaultLogRetentionPeriod;
    if (elem != null) {
      retentionPeriod = Days.days(elem.getAsInt()).toStandardDuration();
    }

    for (JsonElement config : configArray) {
      JsonObject obj = config.getAsJsonObject();
      elem = obj.get("typeName");
      if (elem == null) {
        throw new JsonParseException("Invalid configuration, missing typeName");
      }

      // System logs are skipped.
      if (elem.getAsString().equalsIgnoreCase("SYSTEM_LOG")) {
        continue;
      }

      JsonArray patternsArray = obj.getAsJsonArray("logFilePatterns");
      for (JsonElement pattern : patternsArray) {
        JsonObject patternObj = pattern.getAsJsonObject();
        JsonElement fileGlobElem = patternObj.get("fileGlob");
        if (fileGlobElem == null) {
          throw new JsonParseException("Invalid configuration, missing fileGlob");
        }
        // Element 0 becomes the local directory and element 1 becomes the single include regex.
        String[] splits = StringUtils.splitIntoRegexNonRegexParts(fileGlobElem.getAsString());
        String directory = splits[0];
        String includesString = splits[1];

        LogConfig logConfig = new LogConfig();
        logConfig.retentionPeriod = retentionPeriod;
        logConfig.localDirectory = directory;
        logConfig.includes = Arrays.asList(Pattern.compile(includesString));

        JsonElement excludesElem = patternObj.get("excludes");
        if (excludesElem != null) {
          JsonArray excludesEntries = excludesElem.getAsJsonArray();
          logConfig.excludes = new ArrayList<Pattern>();
          for (JsonElement entry : excludesEntries) {
            // Exclude strings are compiled as given, without the leading "/" that extractPatterns
            // adds.
            logConfig.excludes.add(Pattern.compile(entry.getAsString()));
          }
        }
        logConfig.recursive = extractBoolean(patternObj, "recursive", true);
        logConfig.s3Path = extractString(patternObj, "s3Path", null);
        logConfig.purgeKeys = extractBoolean(patternObj, "purgeKeys", false);
        logConfig.deleteEmptyDirectories = extractDeleteEmptyDirectories(patternObj);

        // delayPush false gives priority 1 and true gives 2, the same value the newer format uses
        // by default.
        boolean delayPush = extractBoolean(patternObj, "delayPush", false);
        if (!delayPush) {
          // Logs that are not delayed get priority 1.
          logConfig.priority = 1;
        } else {
          // Delayed logs get priority 2.
          logConfig.priority = 2;
        }

        logConfig.logTypes = Sets.newHashSet(InstanceControllerProtos.SignedPolicy.Type.USER_LOG);
        logConfig.validate();
        logConfigs.add(logConfig);
      }
    }

    return logConfigs;
  }

  /**
   * Each top-level key is a local directory, and its object holds that directory's settings.
   * s3Path, a non-empty includes array and a non-empty logType array are required. priority
   * defaults to 2, recursive to true and retention to 24 hours.
   */
  public static List<LogConfig> deserializeLogConfigs(JsonObject configuration) {
    Map<String, LogConfig> logConfigs = new HashMap<String, LogConfig>();
    JsonElement jsonElement = null;

    for (Map.Entry<String, JsonElement> entry : configuration.entrySet()) {
      if (entry.getKey().isEmpty()) {
        throw new JsonParseException("invalid directory specified as source log location");
      }

      LogConfig config = new LogConfig();
      config.localDirectory = entry.getKey();

      JsonObject logConfigObj = entry.getValue().getAsJsonObject();
      config.priority = extractInt(logConfigObj, "priority", 2);
      config.recursive = extractBoolean(logConfigObj, "recursive", true);
      config.purgeKeys = extractBoolean(logConfigObj, "purgeKeys", false);
      config.deleteEmptyDirectories = extractDeleteEmptyDirectories(logConfigObj);
      config.s3Path = extractString(logConfigObj, "s3Path", null);

      if (StringUtils.isNullOrEmpty(config.s3Path)) {
        throw new JsonParseException("Invalid target s3Path specified for " + entry.getKey());
      }

      config.includes = extractPatterns(entry.getKey(), logConfigObj, "includes", false);
      config.excludes = extractPatterns(entry.getKey(), logConfigObj, "excludes", true);

      jsonElement = logConfigObj.get("logType");
      if (jsonElement != null) {
        JsonArray logTypes = jsonElement.getAsJsonArray();
        // Each name must match a SignedPolicy.Type constant exactly, because valueOf throws
        // IllegalArgumentException otherwise; duplicate names collapse in the set.
        config.logTypes = Sets.newHashSet(Iterables.transform(logTypes,
            new Function<JsonElement, InstanceControllerProtos.SignedPolicy.Type>() {
          @Override
          public InstanceControllerProtos.SignedPolicy.Type apply(JsonElement input) {
            return InstanceControllerProtos.SignedPolicy.Type.valueOf(input.getAsString());
          }
        }));
      }

      // jsonElement is reassigned for each entry just above, so this check concerns only the
      // current directory.
      if (jsonElement == null || config.logTypes == null || config.logTypes.size() == 0) {
        throw new JsonParseException("Invalid logType specified for " + entry.getKey());
      }

      config.retentionPeriod = extractDuration(logConfigObj, "retentionPeriod",
          Constants.DefaultLogRetentionPeriod);
      config.validate();
      // Keyed by directory, so the returned list follows HashMap order rather than the order in
      // the JSON.
      logConfigs.put(entry.getKey(), config);
    }

    return new ArrayList<LogConfig>(logConfigs.values());
  }

  private static boolean extractDeleteEmptyDirectories(JsonObject logConfigObj) {
    return extractBoolean(logConfigObj, "deleteEmptyDirectories", false);
  }

  public static Duration parseDuration(String duration) {
    return PeriodFormatter.parsePeriod(duration).toStandardDuration();
  }

  /**
   * Both bounds are inclusive: 3 hours and 7 days pass, while 2 hours 59 minutes, anything over 7
   * days, and null fail.
   */
  public static boolean isValidRetentionPeriod(Duration duration) {
    return duration != null
        && !duration.isShorterThan(Constants.MinLogRetentionPeriod)
        && !duration.isLongerThan(Constants.MaxLogRetentionPeriod);
  }
}
