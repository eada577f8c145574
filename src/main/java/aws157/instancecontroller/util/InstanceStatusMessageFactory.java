/*
 * Builds timestamped InstanceStatusMessage protobufs whose detail string joins the source, the
 * error code, free text and an optional exception stack trace. Message text comes from a JSON
 * config of per-error-code detail and summary templates. That config is loaded once when the class
 * initializes and can be replaced later through loadInstanceStatusMessageConfigFromString. A
 * typical path is buildMessageStrings, which formats a code's two templates into an
 * InstanceStatusMessageInfo, then a createInstanceStatusMessage overload that takes that info.
 * Every overload delegates to the five-argument one, which assembles and builds the message.
 */
package aws157.instancecontroller.util;

import aws157.instancecontroller.InstanceControllerProtos;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for generating InstanceStatusMessage
 */
public class InstanceStatusMessageFactory {
  private static Logger logger = LoggerFactory.getLogger(InstanceStatusMessageFactory.class);

  /**
   * Shared by every call in the process; it starts from loadDefault() at class load and is
   * replaced wholesale by loadInstanceStatusMessageConfigFromString, so messages formatted
   * afterward use the new templates.
   */
  private static InstanceStatusMessageConfig instanceStatusMessageConfig = InstanceStatusMessageConfig.loadDefault();

  public static InstanceControllerProtos.InstanceStatusMessage createInstanceStatusMessage(
          InstanceControllerProtos.InstanceStatusMessage.InstanceStatusMessageSource messageSource,
          InstanceControllerProtos.InstanceStatusMessage.InstanceErrorCode instanceErrorCode,
          String detail) {
    return createInstanceStatusMessage(messageSource, instanceErrorCode, detail, null, null);
  }

  public static InstanceControllerProtos.InstanceStatusMessage createInstanceStatusMessage(
          InstanceControllerProtos.InstanceStatusMessage.InstanceStatusMessageSource messageSource,
          InstanceControllerProtos.InstanceStatusMessage.InstanceErrorCode instanceErrorCode,
          InstanceStatusMessageInfo messageInfo) {
    return createInstanceStatusMessage(messageSource, instanceErrorCode, messageInfo.getDetail(), messageInfo.getSummary(), null);
  }

  public static InstanceControllerProtos.InstanceStatusMessage createInstanceStatusMessage(
          InstanceControllerProtos.InstanceStatusMessage.InstanceStatusMessageSource messageSource,
          InstanceControllerProtos.InstanceStatusMessage.InstanceErrorCode instanceErrorCode,
          InstanceStatusMessageInfo messageInfo,
          Exception e) {
    return createInstanceStatusMessage(messageSource, instanceErrorCode, messageInfo.getDetail(), messageInfo.getSummary(), e);
  }

  /**
   * Detail is built in a fixed order: source prefix, code prefix, text, stack trace. For example,
   * source S, code C, detail "disk full" and no exception give "Source: S | ErrorCode: C | disk
   * full". Null or empty arguments are skipped rather than rejected, so all-null arguments still
   * build a message with UNKNOWN_SOURCE, an empty detail and the current time.
   */
  public static InstanceControllerProtos.InstanceStatusMessage createInstanceStatusMessage(
          InstanceControllerProtos.InstanceStatusMessage.InstanceStatusMessageSource messageSource,
          InstanceControllerProtos.InstanceStatusMessage.InstanceErrorCode instanceErrorCode,
          String detail,
          String summary,
          Exception e) {
    InstanceControllerProtos.InstanceStatusMessage.Builder imb = InstanceControllerProtos.InstanceStatusMessage.newBuilder();

    StringBuilder detailBuilder = new StringBuilder();

    // Set MessageSource, prepend to Detail
    if (messageSource != null) {
      imb.setSource(messageSource);
      detailBuilder.append("Source: ").append(messageSource.name()).append(" | ");
    } else {
      // A null source still gets a value, UNKNOWN_SOURCE, but no "Source:" prefix is added to the
      // detail.
      imb.setSource(InstanceControllerProtos.InstanceStatusMessage.InstanceStatusMessageSource.UNKNOWN_SOURCE);
    }

    // Set ErrorCode, prepend to Detail
    if (instanceErrorCode != null) {
      imb.setErrorCode(instanceErrorCode);
      detailBuilder.append("ErrorCode: ").append(instanceErrorCode.name()).append(" | ");
    }

    // Append Detail
    if (!StringUtils.isNullOrEmpty(detail)) {
      detailBuilder.append(detail);
    }

    // Append stacktrace
    if (e != null) {
      // The divider is added only when something precedes the trace and that text does not already
      // end in " | ". For example, detail "d" gives "d | <trace>", an empty detail after the code
      // prefix reuses that prefix's trailing divider, and a message with nothing else starts
      // directly with the trace.
      if (detailBuilder.length() != 0 && !detailBuilder.toString().endsWith(" | ")) {
        // Add divider if there are other fields before stack trace
        detailBuilder.append(" | ");
      }
      // Printing into a StringWriter captures the whole trace, causes included, as text instead of
      // writing it to stderr.
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      detailBuilder.append(sw.toString());
    }

    // Set complete Detail string
    imb.setDetail(detailBuilder.toString());

    // Set Summary
    if (!StringUtils.isNullOrEmpty(summary)) {
      // An absent or empty summary leaves the protobuf field unset rather than setting an empty
      // string.
      imb.setSummary(summary);
    }

    // Set ErrorCode
    if (instanceErrorCode != null) {
      imb.setErrorCode(instanceErrorCode);
    }

    // Set time
    imb.setTime(System.currentTimeMillis());

    return imb.build();
  }

  /**
   * Returns a pair of Strings respresenting the Detail and the Summary of an
   * InstanceErrorCode message
   */
  public static InstanceStatusMessageInfo buildMessageStrings(InstanceControllerProtos.InstanceStatusMessage.InstanceErrorCode instanceErrorCode, Object... infos) {
    // Both strings are formatted from the same infos array, so a code's detail and summary
    // templates must both work with the same arguments.
    return new InstanceStatusMessageInfo(
            buildMessageString(instanceErrorCode, InstanceStatusMessageConfig.FormatType.detail, infos),
            buildMessageString(instanceErrorCode, InstanceStatusMessageConfig.FormatType.summary, infos));
  }

  /**
   * Given an InstanceErrorCode, returns its appropriately formatted Detail or Summary String
   */
  private static String buildMessageString(InstanceControllerProtos.InstanceStatusMessage.InstanceErrorCode instanceErrorCode, InstanceStatusMessageConfig.FormatType formatType, Object... infos) {
    String format;
    InstanceStatusMessageConfig.InstanceStatusMessageConfigItem configItem = instanceStatusMessageConfig.getConfigItemMap().get(instanceErrorCode);

    format = formatType == InstanceStatusMessageConfig.FormatType.detail ? configItem.detail : configItem.summary;

    // Without arguments the template is returned verbatim, so any % sequences stay as written.
    // With arguments it goes through String.format; for example, template "Disk %s is full" with
    // infos {"/mnt"} yields "Disk /mnt is full", and too few arguments for the template's
    // specifiers makes String.format throw.
    if (infos == null || infos.length == 0) {
      return format;
    } else {
      return String.format(format, infos);
    }
  }

  /**
   * The JSON must have the shape of InstanceStatusMessageConfig: an object whose configItemMap
   * field maps error codes to objects with detail and summary strings.
   */
  public static void loadInstanceStatusMessageConfigFromString(String configJson) {
    instanceStatusMessageConfig = InstanceStatusMessageConfig.loadFromString(configJson);
  }

  /**
   * Immutable pair of already formatted detail and summary text, carried from buildMessageStrings
   * to the createInstanceStatusMessage overloads.
   */
  public static class InstanceStatusMessageInfo {
    private String detail;
    private String summary;

    public InstanceStatusMessageInfo(String detail, String summary) {
      this.detail = detail;
      this.summary = summary;
    }

    public String getDetail() {
      return detail;
    }

    public String getSummary() {
      return summary;
    }
  }

  public static class InstanceStatusMessageConfig {
    protected enum FormatType {
      detail,
      summary
    }

    private static final Logger logger = LoggerFactory.getLogger(InstanceStatusMessageConfig.class);

    private static final String CONFIG_FILE_NAME = "instance-status-message.conf";
    /**
     * Checked before the bundled resource, so a file at this path takes precedence over the copy
     * on the classpath.
     */
    private static final File DEFAULT_CONF_FILE_PATH = new File("/mnt/var/lib/instance-controller/", CONFIG_FILE_NAME);

    private static final Gson gson = new Gson();


    public Map<InstanceControllerProtos.InstanceStatusMessage.InstanceErrorCode, InstanceStatusMessageConfigItem> getConfigItemMap() {
      return configItemMap;
    }

    /**
     * Starts empty, so parsed JSON lacking this field gives a config with no templates.
     */
    private Map<InstanceControllerProtos.InstanceStatusMessage.InstanceErrorCode, InstanceStatusMessageConfigItem> configItemMap = new HashMap<>();

    public static InstanceStatusMessageConfig loadDefault() {
      InstanceStatusMessageConfig config = null;

      if (DEFAULT_CONF_FILE_PATH.exists()) {
        config = gson.fromJson(FileUtils.readFile(DEFAULT_CONF_FILE_PATH), InstanceStatusMessageConfig.class);
      } else {
        // The leading "/" makes the lookup start at the classpath root instead of this class's
        // package; any failure here is logged and the method returns null.
        try (InputStreamReader reader = new InputStreamReader(InstanceStatusMessageConfig.class.getResourceAsStream("/" + CONFIG_FILE_NAME))) {
          config = gson.fromJson(reader, InstanceStatusMessageConfig.class);
        } catch(Exception e) {
          logger.error("Failed to read InstanceStatusMessageConfig default from resource.", e);
        }
      }

      return config;
    }

    public static InstanceStatusMessageConfig loadFromString(String configJson) {
      return gson.fromJson(configJson, InstanceStatusMessageConfig.class);
    }

    /**
     * Gson fills these from the "detail" and "summary" keys of each map entry; both are format
     * templates read by buildMessageString.
     */
    public static class InstanceStatusMessageConfigItem {
      public String detail;
      public String summary;
    }
  }
}
