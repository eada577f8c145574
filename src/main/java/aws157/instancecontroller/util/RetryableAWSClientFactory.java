package aws157.instancecontroller.util;

import aws157.instancecontroller.proxy.RetryProxy;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.kms.AWSKMS;
import com.amazonaws.services.kms.model.DependencyTimeoutException;
import com.amazonaws.services.kms.model.KMSInternalException;
import com.amazonaws.services.kms.model.KeyUnavailableException;
import com.amazonaws.services.s3.AmazonS3;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.joda.time.Duration;

/**
 * Creates fault-tolerant proxy-based wrappers around AWS clients.
 */
public final class RetryableAWSClientFactory {

  // Retry Constants
  private static final Duration INITIAL_DELAY = Duration.standardSeconds(1);
  /**
   * maxRetries counts total attempts. That means up to 5 calls, with random waits below 1s, 2s, 4s
   * and 8s between them. There is no delay cap.
   */
  private static final int MAX_RETRIES = 5;
  private static final Retryer RETRYER = new Retryer(INITIAL_DELAY, MAX_RETRIES);

  // Error codes to retry on for S3.
  private static final Set<String> S3_RETRYABLE_ERROR_CODES =
      ImmutableSet.of("ServiceUnavailable", "InternalError");

  /**
   * Creates a new fault-tolerant AWS KMS Client that wraps
   * another KMS Client.
   */
  public static AWSKMS newRetryableAWSKMSClient(AWSKMS wrappedAwskms) {
    Preconditions.checkNotNull(wrappedAwskms, "The KMS client to wrap should not be null.");

    // The handler returns null to retry and returns the exception to fail at once. For KMS, only
    // these three exception types are retried.
    return RetryProxy.create(wrappedAwskms, AWSKMS.class, RETRYER,
        new Retryer.ExceptionHandler() {
          @Override
          public Exception handleException(Exception e, int failCount) {
            // Only fail fast on non-retryable exceptions.
            if (e instanceof KeyUnavailableException || e instanceof DependencyTimeoutException
                || e instanceof KMSInternalException) {
              return null;
            }
            return e;
          }
        });
  }

  /**
   * Creates a new fault-tolerant Amazon S3 Client that wraps
   * another Amazon S3 Client.
   */
  public static AmazonS3 newRetryableAmazonS3Client(AmazonS3 wrappedAmazonS3) {
    Preconditions.checkNotNull(wrappedAmazonS3, "The S3 client to wrap should not be null.");

    // For S3, only service exceptions carrying one of S3_RETRYABLE_ERROR_CODES are retried. Every
    // other exception is thrown on the first failure.
    return RetryProxy.create(wrappedAmazonS3, AmazonS3.class, RETRYER,
        new Retryer.ExceptionHandler() {
          @Override
          public Exception handleException(Exception e, int failCount) {
            // Only fail fast on non-retryable exceptions.
            if (e instanceof AmazonServiceException
                && S3_RETRYABLE_ERROR_CODES.contains(((AmazonServiceException) e).getErrorCode())) {
              return null;
            }
            return e;
          }
        });
  }

  /**
   * Static factory only; never instantiated.
   */
  private RetryableAWSClientFactory() {}
}
