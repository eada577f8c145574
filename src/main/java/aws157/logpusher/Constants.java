package aws157.logpusher;

import org.joda.time.Duration;

public class Constants {
  public static final String GZ = ".gz";
  public static final String HADOOP_S3_SECRET_KEY = "fs.s3.awsSecretAccessKey";
  /**
   * Equals 1,048,576 bytes. MB is a long, so 500 * MB (524,288,000) is computed in long
   * arithmetic.
   */
  public static final long MB = 1024 * 1024;

  public static final int TmpLogDirCleanIntervalMinutes = 15;
  public static final long InternalRpcPollerInitialDelaySeconds = 120;
  public static final int InternalRpcPollerFrequencySeconds = 5;
  public static final int HeartbeatFrequencySeconds = 5;
  /**
   * Dropbox dir for EMR metrics, lifecycle etc.
   */
  public static final String EMR_METRICS_DROPBOX = "/mnt/var/em/dropbox";

  /**
   * Number of minutes to wait before deleting empty directories in the clean-up run.
   */
  public static final int EmptyDirCleanupGracePeriodMinutes = 5;

  public static final long MaxBrowsableFileSize = 500 * MB;

  public static final String EMBEDDED_LOGS_JSON_PATH = "/logs.json";

  /**
   * Maximum number of 400 errors tolerated for user log pushes.
   */
  public static final int Max400UserLogErrors = 3;

  public static final String OldUserLogConfigPath = "/etc/instance-controller/logs.json";

  /**
   * Max number of failed iterations.
   */
  public static final int MaxFailedIterations = 10;

  public static final Duration MinLogRetentionPeriod = Duration.standardHours(3);
  public static final Duration MaxLogRetentionPeriod = Duration.standardDays(7);
  /**
   * 24 hours lies inside the allowed range of 3 hours to 7 days, so the default passes
   * isValidRetentionPeriod.
   */
  public static final Duration DefaultLogRetentionPeriod = Duration.standardHours(24);
  /**
   * Raw logs are kept no longer than the minimum retention, which is 3 hours.
   */
  public static final Duration MaxRawLogRetentionPeriod = Constants.MinLogRetentionPeriod;
}
