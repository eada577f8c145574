/*
 * Turns a failed SystemActionOutput into an InstanceStatusMessage whose source is SYSTEM_ACTION.
 * The summary and detail are copied from the output. The error code is picked from the action type
 * and from whether its ErrorCode is a user error. A successful output is rejected, so only
 * failures should be passed in.
 */
package aws157.instancecontroller.util.systemaction;

import aws157.instancecontroller.InstanceControllerProtos.InstanceStatusMessage;
import aws157.instancecontroller.InstanceControllerProtos.InstanceStatusMessage.InstanceErrorCode;
import aws157.instancecontroller.InstanceControllerProtos.InstanceStatusMessage.InstanceStatusMessageSource;

import com.google.common.base.Preconditions;

/**
 * A utility class containing methods around SystemAction.
 */
public class SystemActionUtils {

  /**
   * Build the InstanceStatusMessage from a SystemActionOutput.
   */
  public static InstanceStatusMessage buildInstanceStatusMessage(SystemActionOutput output) {
    InstanceStatusMessage.Builder instanceStatusMessageBuilder = InstanceStatusMessage.newBuilder();
    instanceStatusMessageBuilder.setSource(InstanceStatusMessageSource.SYSTEM_ACTION);
    // The preconditions run here, before any field is read from the output, so a null output
    // throws NullPointerException and a successful one throws IllegalArgumentException.
    instanceStatusMessageBuilder.setErrorCode(buildInstanceErrorCode(output));
    instanceStatusMessageBuilder.setSummary(output.getErrorSummary());
    instanceStatusMessageBuilder.setDetail(output.getErrorDetail());
    // The timestamp is the time of this conversion in epoch milliseconds, not the time the action
    // ran.
    instanceStatusMessageBuilder.setTime(System.currentTimeMillis());
    return instanceStatusMessageBuilder.build();
  }

  /**
   * Build InstanceErrorCode from the SystemActionOutput.
   * If the output is user error, the _USER version is built.
   * Otherwise, the _INTERNAL version is returned.
   */
  private static InstanceErrorCode buildInstanceErrorCode(SystemActionOutput output) {
    Preconditions.checkNotNull(output);
    Preconditions.checkArgument(!output.isSuccessful(),
        "Cannot build InstanceErrorCode for successful system action output");

    // For example, a DOWNLOAD output carrying S3_ACCESS_DENIED, a user error, gives
    // DOWNLOAD_ACTION_FAILED_USER, while DOWNLOAD_ACTION_FAILED gives the _INTERNAL code.
    switch (output.getType()) {
      case DOWNLOAD:
        return output.getErrorCode().isUserError()
                ? InstanceErrorCode.DOWNLOAD_ACTION_FAILED_USER
                : InstanceErrorCode.DOWNLOAD_ACTION_FAILED_INTERNAL;
      case INSTALL_CERTS:
        return output.getErrorCode().isUserError()
                ? InstanceErrorCode.INSTALL_CERTS_ACTION_FAILED_USER
                : InstanceErrorCode.INSTALL_CERTS_ACTION_FAILED_INTERNAL;
      case VERIFY_DISK_ENCRYPTION:
        return output.getErrorCode().isUserError()
                ? InstanceErrorCode.VERIFY_DISK_ENCRYPTION_ACTION_FAILED_USER
                : InstanceErrorCode.VERIFY_DISK_ENCRYPTION_ACTION_FAILED_INTERNAL;
      // Reached only by a type with no case above; a null type throws NullPointerException at the
      // switch instead.
      default:
        return InstanceErrorCode.SYSTEM_ACTION_FAILED;
    }
  }
}
