/*
 * Verifies disk encryption by reading a JSON result file at a path fixed at construction, parsing
 * it with Gson into an EncryptionResult and mapping it to a SystemActionOutput.
 * readDiskEncryptionResult turns a missing, empty or null-parsing file into a
 * SystemActionException, and doExecution returns that exception's output. Any other failure is
 * logged and reported as VERIFY_DISK_ENCRYPTION_ACTION_FAILED. A SUCCEEDED result gives a success
 * output; any other result becomes a user or internal failure depending on the encryptor's error
 * code.
 */
package aws157.instancecontroller.util.systemaction;

import aws157.instancecontroller.encryptor.EMRDiskEncryptorException;
import aws157.instancecontroller.encryptor.EncryptionResult;
import aws157.instancecontroller.util.FileUtils;

import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskEncryptionSystemAction extends SystemAction<DiskEncryptionSystemActionInput> {

  private static final Logger LOGGER =  LoggerFactory.getLogger(DiskEncryptionSystemAction.class);
  private static final Gson GSON = new Gson();

  /**
   * Set once in the constructor; every execution reads the same file.
   */
  private final String diskEncryptionResultPath;

  public DiskEncryptionSystemAction(String diskEncryptionResultPath) {
    super(SystemActionType.VERIFY_DISK_ENCRYPTION);

    this.diskEncryptionResultPath = diskEncryptionResultPath;
  }

  @Override
  public SystemActionOutput doExecution(DiskEncryptionSystemActionInput input) {
    try {
      EncryptionResult diskEncryptionResult = readDiskEncryptionResult(diskEncryptionResultPath);
      return toSystemActionOutput(diskEncryptionResult);
    } catch (SystemActionException e) {
      // Keeps the specific not-found or invalid-result code rather than collapsing it into the
      // generic failure below.
      return e.toSystemActionOutput();
    } catch (Exception e) {
      // Reached on read errors, malformed JSON and other unexpected exceptions; the stack trace is
      // logged and the exception attached to the output.
      LOGGER.error("VERIFY_DISK_ENCRYPTION system action failed.", e);
      return SystemActionOutput.newBuilder()
                               .withType(SystemActionType.VERIFY_DISK_ENCRYPTION)
                               .withErrorCode(SystemActionOutput.ErrorCode.VERIFY_DISK_ENCRYPTION_ACTION_FAILED,
                                              e.getMessage())
                               .withException(e)
                               .build();
    }
  }

  private EncryptionResult readDiskEncryptionResult(String logPath) throws SystemActionException {
    // Checked before reading so a missing file gets its own error code, with the path as detail.
    if (!Files.exists(Paths.get(logPath))) {
      throw new SystemActionException(SystemActionType.VERIFY_DISK_ENCRYPTION,
                                      SystemActionOutput.ErrorCode.DISK_ENCRYPTION_RESULT_NOT_FOUND,
                                      logPath);
    }
    String diskEncryptionResult = FileUtils.readFileAsString(logPath);

    if (Strings.isNullOrEmpty(diskEncryptionResult)) {
      throw new SystemActionException(SystemActionType.VERIFY_DISK_ENCRYPTION,
                                      SystemActionOutput.ErrorCode.INVALID_DISK_ENCRYPTION_RESULT,
                                      "disk encryption result file is empty");
    }

    // Gson can return null for the parsed text; that case is rejected as invalid, like an empty
    // file.
    EncryptionResult result = GSON.fromJson(diskEncryptionResult, EncryptionResult.class);
    if (result == null) {
      throw new SystemActionException(SystemActionType.VERIFY_DISK_ENCRYPTION,
                                      SystemActionOutput.ErrorCode.INVALID_DISK_ENCRYPTION_RESULT,
                                      "disk encryption result is null");
    }
    return result;
  }

  private SystemActionOutput toSystemActionOutput(EncryptionResult encryptionResult) {
    if (encryptionResult.getResult() == EncryptionResult.Result.SUCCEEDED) {
      return SystemActionOutput.succeed(SystemActionType.VERIFY_DISK_ENCRYPTION);
    } else {
      // Any result other than SUCCEEDED is a failure; the encryptor's error code decides the
      // reported kind, e.g. a user error maps to DISK_ENCRYPTION_FAILED_USER and anything else to
      // DISK_ENCRYPTION_FAILED_INTERNAL.
      EMRDiskEncryptorException.ErrorCode diskEncryptorErrorCode = encryptionResult.getErrorCode();
      SystemActionOutput.ErrorCode systemActionErrorCode =
          diskEncryptorErrorCode.isUserError() ? SystemActionOutput.ErrorCode.DISK_ENCRYPTION_FAILED_USER :
			  SystemActionOutput.ErrorCode.DISK_ENCRYPTION_FAILED_INTERNAL;
      // The encryptor's detail text becomes the error message and its error code name the summary.
      return SystemActionOutput.newBuilder()
                               .withType(SystemActionType.VERIFY_DISK_ENCRYPTION)
                               .withErrorCode(systemActionErrorCode, encryptionResult.getErrorDetail())
                               .withErrorSummary(diskEncryptorErrorCode.name())
                               .build();
    }
  }

}
