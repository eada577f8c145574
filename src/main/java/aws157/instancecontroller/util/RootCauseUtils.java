/*
 * Helpers for reporting step failures. getStepRootCause runs log analysis on a step's log
 * directory only when the cluster's debugging info enables it. getS3StepLogFilePath builds the S3
 * location of a step log from the signed logging policy. Both log instead of throwing when they
 * cannot produce a result and return null in that case, except that a missing policy yields the
 * logging-disabled message instead of a path.
 */
package aws157.instancecontroller.util;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.stepsv2.StepsUtils;

import com.amazon.emrloganalytics.common.AppDetector;
import com.amazon.emrloganalytics.common.RootCauseDetector;
import com.amazon.emrloganalytics.common.constants.JobType;
import com.amazon.emrloganalytics.common.model.RootCause;
import com.amazon.emrloganalytics.common.model.RootCauseRequest;
import com.google.common.base.Strings;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RootCauseUtils {
  /**
   * Log records from this class are written under the StepsUtils logger category.
   */
  private static Logger log = LoggerFactory.getLogger(StepsUtils.class);
  private static final long MAX_LOG_ANALYZER_RUN_TIME_SECS = 1L;
  private static final long MAX_LOG_ANALYZER_FILE_SIZE_KB = 100L;
  private static final int MAX_STEP_FAILURE_REASON_LENGTH = 512;
  private static final int MAX_STEP_STACK_TRACE_LENGTH = 1024;
  private static final String S3_URL_PREFIX = "s3://";
  private static final String GZIP_EXTENSION = ".gz";
  static final String ENABLE_LOGGING_MESSAGE =
      "Step log files on S3 are only available for "
          + "clusters which have logging enabled.";

  /**
   * BooleanUtils.isTrue treats a null flag as false, so analysis runs only when the flag is
   * explicitly TRUE.
   */
  public static boolean isFailureAnalysisEnabled(ExtraInstanceData extraInstanceData) {
    return extraInstanceData.debuggingInfo != null
        && BooleanUtils.isTrue(extraInstanceData.debuggingInfo.stepFailureAnalysisEnabled);
  }

  public static RootCause getStepRootCause(ExtraInstanceData extraInstanceData, String stepCommand,
      String logDirPath, String stepId) {
    RootCause rootCause = null;
    // Any exception from detection or analysis, including a null job type reaching toString, is
    // logged and swallowed. The caller then gets null, or the detector's result if the failure
    // happened after getRootCause returned.
    try {
      if (!isFailureAnalysisEnabled(extraInstanceData)) {
        return rootCause;
      }
      JobType jobType = AppDetector.getJobType(stepCommand);
      log.debug("step job type: {}", jobType.toString());
      if (jobType != JobType.UNKNOWN) {
        RootCauseRequest request = new RootCauseRequest(logDirPath, jobType,
            MAX_LOG_ANALYZER_RUN_TIME_SECS, MAX_LOG_ANALYZER_FILE_SIZE_KB, true);
        request.setAmiVersion(extraInstanceData.amiVersion);
        request.setReleaseLabel(extraInstanceData.releaseLabel);
        request.setMaxReasonLength(MAX_STEP_FAILURE_REASON_LENGTH);
        request.setMaxStackTraceLength(MAX_STEP_STACK_TRACE_LENGTH);
        rootCause = RootCauseDetector.getRootCause(request);
        Object rootCauseString = rootCause == null ? rootCause : rootCause.toString();
        log.info("RootCause for step {} failure: {}", stepId, rootCauseString);
      } else {
        log.info("Unable to get root cause for the step {} due to unknown step type", stepId);
      }
    } catch (Exception e) {
      log.warn("Unable to get the root cause for the step " + stepId + " failure:", e);
    }
    return rootCause;
  }

  public static String getS3StepLogFilePath(InstanceControllerProtos.SignedPolicy signedPolicy, String stepId,
      String stepLogFileName) {
    String path = null;
    if (signedPolicy == null) {
      log.info("Unable to get S3 log file path because logging is not enabled on the cluster.");
      // Callers receive this message in place of a path, so the return value is not always an S3
      // URL.
      return ENABLE_LOGGING_MESSAGE;
    }
    String bucket = signedPolicy.getBucket();
    String keyPrefix = signedPolicy.getKeyPrefix();
    if (!Strings.isNullOrEmpty(bucket) && !Strings.isNullOrEmpty(keyPrefix)
        && !Strings.isNullOrEmpty(stepId) && stepLogFileName != null) {
      path = StringUtils.join('/', S3_URL_PREFIX, bucket, keyPrefix, "steps", stepId, stepLogFileName);
      // An empty file name addresses the step's log folder, so a trailing '/' is added; any other
      // name gets '.gz' appended, so 'stderr' becomes 'stderr.gz' at the end of the path.
      path = stepLogFileName.isEmpty() ? path + '/' : path + GZIP_EXTENSION;
    } else {
      log.info("Unable to get S3 log file path. S3 bucket name: {}, key prefix: {}, step id: {}, step log file: {}",
          bucket, keyPrefix, stepId, stepLogFileName);
    }
    return path;
  }
}
