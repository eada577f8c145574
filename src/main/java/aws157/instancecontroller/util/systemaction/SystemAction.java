package aws157.instancecontroller.util.systemaction;

import aws157.instancecontroller.ApplicationProperties;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.util.ApplicationUtil;
import aws157.instancecontroller.util.S3Wrapper;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for running system actions.
 * A SystemAction should take a SystemActionInput and return a SystemActionOutput.
 *
 */
public abstract class SystemAction<T extends SystemActionInput> {
  private static final Logger log = LoggerFactory.getLogger(SystemAction.class);
  private static final Gson gson = new Gson();
  private static final Pattern S3_ARN_PATTERN = Pattern.compile("^arn:aws:s3:.*:.*:(.+)$");

  private static final int SUCCEED = 0;
  private static final int FAIL = 1;

  /**
   * Keys are the exact SystemActionType names, so lookups are case-sensitive. ImmutableMap.of
   * rejects duplicate keys when the class loads. The disk-encryption action is bound here to a
   * fixed result file path.
   */
  private static final Map<String, SystemAction> SYSTEM_ACTION_MAP =
      ImmutableMap.of(SystemActionType.DOWNLOAD.name(), DownloadSystemAction.SINGLETON,
      SystemActionType.INSTALL_CERTS.name(), InstallCertsSystemAction.SINGLETON,
      SystemActionType.VERIFY_DISK_ENCRYPTION.name(),
      new DiskEncryptionSystemAction("/var/setup-devices/diskEncryptionResult.json"));

  private final SystemActionType type;

  SystemAction(SystemActionType type) {
    this.type = type;
  }

  /**
   * Get the SystemAction for the given type.
   */
  public static SystemAction getSystemAction(String type) {
    // Returns null for any string that is not one of the keys above.
    return SYSTEM_ACTION_MAP.get(type);
  }

  /**
   * Handles how the system action's output is reported in the log if failure occurs.
   *
   * @param output the system action's output
   * @return the exit code of the process
   */
  public static int handleSystemActionOutput(SystemActionOutput output) {
    // A null output counts as a failure.
    if (output == null) {
      log.error("Received null SystemActionOutput.");
      return FAIL;
    }

    if (output.isSuccessful()) {
      return SUCCEED;
    }

    if (output.getException() != null) {
      log.error(output.getErrorDetail(), output.getException());
    } else {
      log.error(output.getErrorDetail());
    }
    // The failed output is printed as JSON on stdout, which getSystemActionOutputFromLog later
    // reads back as the file's last line. The exception field is transient, so it is not included
    // in the JSON.
    String instanceStatusMessageString = gson.toJson(output);
    System.out.println(instanceStatusMessageString);
    return FAIL;
  }

  /**
   * Get the System Action Output from the log file.
   *
   * @param logFile points to the log file created by the system action
   * @return the parsed System Action Output or null if parsing failed
   */
  public static SystemActionOutput getSystemActionOutputFromLog(File logFile) {
    // Any read or parse problem, such as a missing file or a last line that is not JSON, is logged
    // and returns null instead of throwing.
    try (BufferedReader input = new BufferedReader(new FileReader(logFile.getAbsolutePath()))) {
      // The output is the last line of the file
      String line, lastNonEmptyLine = "";
      while ((line = input.readLine()) != null) {
        lastNonEmptyLine = line;
      }
      // Only the final line is parsed; everything before it is ignored. An empty file leaves "",
      // which Gson turns into null.
      return gson.fromJson(lastNonEmptyLine, SystemActionOutput.class);
    } catch (Exception e) {
      log.error("Failed to parse InstanceStatusMessage from stdout log file {}",
          logFile.getAbsolutePath(), e);
      return null;
    }
  }

  public SystemActionType getType() {
    return type;
  }

  /**
   * Execute the system action.
   *
   * @return exit code of the process
   */
  public int execute(T input) {
    SystemActionOutput output = doExecution(input);
    return handleSystemActionOutput(output);
  }

  abstract SystemActionOutput doExecution(T input);

  /**
   * Get an instance of S3Wrapper built from the default application properties.
   *
   * @return an S3Wrapper
   */
  static S3Wrapper getS3Wrapper() {
    // On non-desktop hosts this waits for the extra instance data. On desktop an empty
    // ExtraInstanceData is used instead.
    Context context = new Context(ApplicationProperties.loadDefault());
    ExtraInstanceData extraInstanceData = new ExtraInstanceData();
    if (!ApplicationUtil.isDesktop()) {
      extraInstanceData = ApplicationUtil.waitForExtraInstanceDataAndLoad(context);
    }
    context.setExtraInstanceData(extraInstanceData);
    return S3Wrapper.createInstance(context, true);
  }

  /**
   * Parse the S3Info of the given s3 url.
   */
  public static S3Wrapper.S3Info getS3Info(String url) {
    // The ARN is converted first so S3 ARNs pass the scheme check below.
    url = toS3UrlIfArn(url);

    // Only handle S3 resources, skip others
    if (!url.startsWith("s3://") && !url.startsWith("s3n://")) {
      return null;
    }

    // A malformed s3 URL logs a warning and returns null, which is the same result as a non-S3
    // URL.
    try {
      return new S3Wrapper.S3Info(url);
    } catch (RuntimeException e) {
      log.warn("Failed to get S3Info of url {}.", url, e);
    }

    return null;
  }

  /**
   * Parse the S3 ARN, or return the url itself if it is not S3 ARN.
   *
   * @param s3Arn the possible s3 arn
   * @return the s3 url of the arn or the original arn if it is not an S3 ARN
   */
  static String toS3UrlIfArn(String s3Arn) {
    // Null throws NullPointerException. Only a full match of the ARN pattern is rewritten;
    // anything else comes back unchanged.
    Preconditions.checkNotNull(s3Arn);
    final Matcher s3ArnMatcher = S3_ARN_PATTERN.matcher(s3Arn);
    if (!s3ArnMatcher.matches()) {
      return s3Arn;
    }
    String resource = s3ArnMatcher.group(1);
    return "s3://" + resource;
  }
}
