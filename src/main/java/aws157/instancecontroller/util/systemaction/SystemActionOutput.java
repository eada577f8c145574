package aws157.instancecontroller.util.systemaction;

import org.apache.commons.lang3.StringUtils;

/**
 * Output of a system action.
 * This object will be serialized as the last line of the System Actions's
 * standard output.
 */
public class SystemActionOutput {

  /**
   * ErrorCode names are serialized in the output, so they should be kept stable.
   */
  public enum ErrorCode {
    /** Generic System Action Errors. */
    UNKNOWN_SYSTEM_ACTION_ERROR("Unknown system action error: %s"),
    INVALID_SYSTEM_ACTION_TYPE("Invalid system action type: %s"),
    ILLEGAL_SYSTEM_ACTION_ARGUMENT("Illegal system action argument: %s"),

    /** S3 Errors. */
    MALFORMED_S3_PATH_OR_ARN(true, "Malformed s3 path or ARN: %s"),
    S3_ACCESS_DENIED(true, "Access denied when trying to download from %s"),
    S3_KEY_NOT_FOUND(true, "The specified key %s does not exist"),
    S3_BUCKET_NOT_FOUND(true, "The specified bucket %s does not exist"),

    /** Action Errors. */
    DOWNLOAD_ACTION_FAILED("Download action failed: %s"),
    INSTALL_CERTS_ACTION_FAILED("Install certs action failed: %s"),
    VERIFY_DISK_ENCRYPTION_ACTION_FAILED("Verify disk encryption action failed: %s"),

    /** File System Errors. */
    PERMISSION_DENIED("Permission denied: %s"),

    CUSTOM_CERT_PROVIDER_LOADING_FAILED(true, "Failed to load custom TLSArtifactsProvider: %s"),
    CUSTOM_CERT_PROVIDER_EXECUTION_FAILED(true, "Failed to execute custom TLSArtifactsProvider: %s"),

    INVALID_TLS_ARTIFACTS(true, "Retrieved TLSArtifacts is invalid: %s"),

    INVALID_S3_CERT_PROVIDER(true, "Invalid S3Provider: %s"),

    /** Disk Encryption Errors. */
    INVALID_DISK_ENCRYPTION_RESULT("Invalid disk encryption result: %s"),
    DISK_ENCRYPTION_RESULT_NOT_FOUND("Cannot found disk encryption result at %s"),
    /**
     * The format is just "%s", so the detail is the single argument verbatim.
     */
    DISK_ENCRYPTION_FAILED_USER(true, "%s"),
    DISK_ENCRYPTION_FAILED_INTERNAL("Disk encryption failed: %s");

    /**
     * Decides whether SystemActionUtils reports the _USER or the _INTERNAL instance error code.
     */
    private final boolean userError; // if this error is user error or internal error
    private final String messageFormat; // to be used with String.format(), with parameter args

    ErrorCode(boolean userError, String messageFormat) {
      this.userError = userError;
      this.messageFormat = messageFormat;
    }

    ErrorCode(String messageFormat) {
      this(false, messageFormat);
    }

    public boolean isUserError() {
      return userError;
    }

    public String getMessageFormat() {
      return messageFormat;
    }
  }

  private ErrorCode errorCode;
  private String errorSummary;
  private String errorDetail;
  private SystemActionType type;
  /**
   * Transient, so Gson leaves it out; an output read back from the log always has a null
   * exception.
   */
  private transient Exception exception;

  /**
   * Used by Gson when deserializing the output line.
   */
  private SystemActionOutput() {
  }

  private SystemActionOutput(Builder builder) {
    this.errorCode = builder.errorCode;
    this.errorDetail = builder.errorDetail;
    this.errorSummary = builder.errorSummary;

    // The error summary defaults to the error code's name
    // if it isn't set explicitly
    if (StringUtils.isBlank(this.errorSummary) && this.errorCode != null) {
      this.errorSummary = this.errorCode.name();
    }

    this.type = builder.type;
    this.exception = builder.exception;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Create a successful system action output.
   */
  public static SystemActionOutput succeed(SystemActionType type) {
    // With no error code, isSuccessful is true and the summary and detail stay null.
    return newBuilder().withType(type).build();
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  public String getErrorDetail() {
    return errorDetail;
  }

  public String getErrorSummary() {
    return errorSummary;
  }

  public SystemActionType getType() {
    return type;
  }

  public Exception getException() {
    return exception;
  }

  /**
   * Check if the output stands for a successful run.
   *
   * @return true if no error occurred.
   */
  public boolean isSuccessful() {
    // Success depends only on errorCode. A summary or exception set without an error code still
    // counts as success.
    return errorCode == null;
  }

  public static final class Builder {
    private ErrorCode errorCode;
    private String errorSummary;
    private String errorDetail;
    private SystemActionType type;
    private Exception exception;

    private Builder() {
    }

    public Builder withErrorCode(ErrorCode errorCode, Object... args) {
      this.errorCode = errorCode;
      // A null errorCode throws NullPointerException here. Calling this again replaces both the
      // code and the detail.
      this.errorDetail = String.format(errorCode.getMessageFormat(), args);
      return this;
    }

    public Builder withErrorSummary(String errorSummary) {
      this.errorSummary = errorSummary;
      return this;
    }

    public Builder withType(SystemActionType type) {
      this.type = type;
      return this;
    }

    public Builder withException(Exception exception) {
      this.exception = exception;
      return this;
    }

    public SystemActionOutput build() {
      return new SystemActionOutput(this);
    }
  }
}
