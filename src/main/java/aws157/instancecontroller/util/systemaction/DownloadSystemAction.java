/*
 * Downloads one S3 object to a local file as the DOWNLOAD system action, through a single shared
 * instance. doExecution first rejects a destination that is a directory or an existing unwritable
 * file. It then creates the parent directory and calls download, which parses the URL into bucket
 * and key and fetches through S3Wrapper. S3 and IO failures become SystemActionExceptions with
 * specific error codes, which doExecution turns into outputs; any other exception becomes
 * DOWNLOAD_ACTION_FAILED.
 */
package aws157.instancecontroller.util.systemaction;

import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.S3Wrapper;

import com.amazonaws.services.s3.model.AmazonS3Exception;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadSystemAction extends SystemAction<DownloadSystemActionInput> {

  /**
   * The only instance; the private constructor prevents creating others.
   */
  static final SystemAction SINGLETON = new DownloadSystemAction();
  private static Logger logger = LoggerFactory.getLogger(DownloadSystemAction.class);

  private DownloadSystemAction() {
    super(SystemActionType.DOWNLOAD);
  }

  @Override
  public SystemActionOutput doExecution(DownloadSystemActionInput input) {

    File outputFile = new File(input.output);
    logger.info("Verifying that the file {} is not a directory and can be written to.", input.output);
    // These checks run before any directory is created, so a bad destination returns an error
    // output without throwing or touching the filesystem.
    if (outputFile.isDirectory()) {
      String errorMsg = String.format("Destination file %s is a directory.", input.output);
      return SystemActionOutput.newBuilder()
                               .withType(SystemActionType.DOWNLOAD)
                               .withErrorCode(SystemActionOutput.ErrorCode.ILLEGAL_SYSTEM_ACTION_ARGUMENT, errorMsg)
                               .build();
    }
    // A missing file passes; only an existing file that cannot be written is refused, with
    // PERMISSION_DENIED.
    if (outputFile.exists() && !outputFile.canWrite()) {
      String errorMsg = String.format("Cannot write to destination file %s.", input.output);
      return SystemActionOutput.newBuilder()
                               .withType(SystemActionType.DOWNLOAD)
                               .withErrorCode(SystemActionOutput.ErrorCode.PERMISSION_DENIED, errorMsg)
                               .build();
    }

    logger.info("Preparing to download from source url: {}.", input.downloadUrl);
    try {
      // Creates the parent directories first so the S3 fetch has somewhere to write the file.
      FileUtils.ensureDir(outputFile.getParent());
      download(outputFile, input.downloadUrl);
    } catch (SystemActionException ex) {
      return ex.toSystemActionOutput();
    } catch (Exception e) {
      return SystemActionOutput.newBuilder()
                               .withType(SystemActionType.DOWNLOAD)
                               .withErrorCode(SystemActionOutput.ErrorCode.DOWNLOAD_ACTION_FAILED, e.getMessage())
                               .withException(e)
                               .build();
    }

    logger.info("Finished downloading the file.");
    return SystemActionOutput.succeed(SystemActionType.DOWNLOAD);
  }

  private void download(File outputFile, String downloadUrl) throws SystemActionException {
    S3Wrapper.S3Info s3Info = getS3Info(downloadUrl);
    // Null means the URL could not be parsed into bucket and key; the whole URL is reported as
    // detail.
    if (s3Info == null) {
      throw new SystemActionException(
          SystemActionType.DOWNLOAD, SystemActionOutput.ErrorCode.MALFORMED_S3_PATH_OR_ARN, downloadUrl);
    }

    try {
      S3Wrapper s3 = getS3Wrapper();
      s3.getFile(outputFile, s3Info.bucketName, s3Info.path);
    } catch (AmazonS3Exception ex) {
      // The S3 error code picks the reported code and its detail: access denied cites the URL, a
      // missing key the key path and a missing bucket the bucket name, while any other code falls
      // back to DOWNLOAD_ACTION_FAILED with the message.
      if (ex.getErrorCode().equals("AccessDenied")) {
        throw new SystemActionException(
            ex, SystemActionType.DOWNLOAD, SystemActionOutput.ErrorCode.S3_ACCESS_DENIED, downloadUrl);
      } else if (ex.getErrorCode().equals("NoSuchKey")) {
        throw new SystemActionException(
            ex, SystemActionType.DOWNLOAD, SystemActionOutput.ErrorCode.S3_KEY_NOT_FOUND, s3Info.path);
      } else if (ex.getErrorCode().equals("NoSuchBucket")) {
        throw new SystemActionException(
            ex, SystemActionType.DOWNLOAD, SystemActionOutput.ErrorCode.S3_BUCKET_NOT_FOUND, s3Info.bucketName);
      } else {
        throw new SystemActionException(
            ex, SystemActionType.DOWNLOAD, SystemActionOutput.ErrorCode.DOWNLOAD_ACTION_FAILED, ex.getMessage());
      }
    } catch (IOException ex) {
      // Local IO failures are reported as general download failures with their message.
      throw new SystemActionException(
          ex, SystemActionType.DOWNLOAD, SystemActionOutput.ErrorCode.DOWNLOAD_ACTION_FAILED, ex.getMessage());
    }
  }
}
