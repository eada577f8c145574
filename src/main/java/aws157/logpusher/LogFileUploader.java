package aws157.logpusher;

import amazon.emr.metrics.MetricsSaver;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.model.LogFile;
import aws157.instancecontroller.common.model.S3Policies;
import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.S3Wrapper;
import aws157.instancecontroller.util.StringUtils;

import com.google.common.base.Stopwatch;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that uploads a given file to different locations
 * this class returns result in the form of LogUploadResult
 */

public class LogFileUploader implements Callable<LogUploadResult> {
    private static final Logger logger = LoggerFactory.getLogger(LogFileUploader.class);

    private S3Wrapper s3;
    private DbUtils dbUtils;
    private String secretKey;
    private File tmpDir;
    private List<LogFile> logFiles;
    /**
     * This is true when at least one entry asks for a purge. The single compressed copy is then
     * stripped for every destination.
     */
    private boolean purgeKeys; //this indicate if ANY of the logs need key purge
    private File inputFile;
    private File tmpArchivedFile;
    private double compressionRatio;
    private Stopwatch watch;

    public LogFileUploader(File inputFile,
            List<LogFile> logFiles,
            S3Wrapper s3,
            DbUtils dbUtils,
            String secretKey,
            String tmpDir
    ) {
        this.s3 = s3;
        this.logFiles = logFiles;
        this.dbUtils = dbUtils;
        this.secretKey = secretKey;
        this.tmpDir = new File(tmpDir);

        this.tmpArchivedFile = LogsUtils.getTmpFileOnDisk(this.tmpDir, inputFile);
        this.inputFile = inputFile;
        watch = Stopwatch.createUnstarted();
        compressionRatio = 1.0;

        for (LogFile logFile : logFiles) {
            if (logFile.getPurgeKeys()) {
                this.purgeKeys = true;
            }
        }


    }
    File getTemporaryFile() {
        return this.tmpArchivedFile;
    }

    /**
     * Compresses an input file to a temporarily file after stripping keys from it.
     * To save IO, later invocations of this API simply return the written file.
     * This means if the file  source file gets modified in between then this method will not know about it.
     * @return the file ready for upload. This will be the same has sent file in case the file is a binary file or a compressed file
     * @throws java.io.IOException thrown during compression of the file
     */
    File prepareForUpload() throws IOException {

        if (FileUtils.isCompressed(inputFile) || LogsUtils.isBinaryFile(inputFile)) {
            // no need of tmp files if file is already a compressed file or a binary file
            return inputFile;
        }

        File fileToUpload = inputFile;
        // The cached copy is reused only when it is strictly newer than the source. When the
        // mtimes are equal, the file is recompressed.
        if (tmpArchivedFile.exists() && inputFile.lastModified() < tmpArchivedFile.lastModified() ) {
                long cachedLength = tmpArchivedFile.length();
                this.compressionRatio = (cachedLength == 0 ? 1.0 : (inputFile.length() * 1.0 / cachedLength));
                return tmpArchivedFile;
        }

        File tmpCompressedFile = FileUtils.sanitizeAndCompress(fileToUpload,
                (this.purgeKeys && !StringUtils.isNullOrEmpty(this.secretKey)) ? this.secretKey : null, this.tmpDir);
        Files.move(tmpCompressedFile, this.tmpArchivedFile);
        fileToUpload = this.tmpArchivedFile;

        long inputLength = inputFile.length();
        long compressedLength = fileToUpload.length();
        // For example, 1000 input bytes compressed to 250 give 4.0. A zero-length result gives
        // 1.0, which avoids dividing by zero. Compressed or binary inputs return early and keep
        // 1.0.
        this.compressionRatio = (compressedLength == 0 ? 1.0 : (inputLength * 1.0 / compressedLength));
        logger.debug("Compressed {} {}:{} ratio:{}", inputFile, inputLength, compressedLength,
                this.compressionRatio
        );

        return fileToUpload;
    }

    void uploadLog(File fileToUpload, String md5, LogFile entry) throws Exception {

        // valueOf throws for a type name that is not a constant of the enum. call records that as
        // a failed upload for this entry.
        InstanceControllerProtos.SignedPolicy.Type logType = InstanceControllerProtos.SignedPolicy.Type.valueOf(entry.getType());
        InstanceControllerProtos.SignedPolicy policyToUse = S3Policies.get(logType);
        String targetKey = LogsUtils.getTargetS3Key(entry.getS3Path(), policyToUse);

        Stopwatch delayTracker = Stopwatch.createStarted();
        try {
            this.s3.uploadFile(fileToUpload, targetKey, policyToUse, md5, fileToUpload.length() < 500 * 1024 * 1024 /*500 MB*/);
            long timeTaken = delayTracker.elapsed(TimeUnit.SECONDS);
            MetricsSaver.addValue("EmrLogPushBytes", fileToUpload.length());
            MetricsSaver.addValue("EmrLogPushDelay", timeTaken);


            logger.debug("Uploaded {} {}(s) size:{} {}", entry.getType(),
                    timeTaken, fileToUpload.length(),
                    targetKey);

        } catch (Exception e) {
            MetricsSaver.addValueWithError("EmrLogPushDelay",
                    delayTracker.elapsed(TimeUnit.SECONDS), e);
            // The error is rethrown after the delay metric is recorded, so call can record the
            // failure for this entry.
            throw e;
        }
    }

    /**
     * Uploads the file to the destination of each log entry
     * 1. Prepare the file for upload (compressing it if needed)
     * 2. Calculate MD5 digest of file
     * 3. Check if uploaded MD5 for the log is same as one at hand
     *     if yes go the next
     * 4. else upload the file using the policy associated with the log type
     *     and record the upload in the database
     */
    @Override
    public LogUploadResult call() {
        long timeSpentInPreparation = 0;
        long timeSpentInDbQuery = 0;

        File fileToUpload = null;
        String thisFileMD5 = null;
        Throwable failureReason = null;

        LogUploadResult result = new LogUploadResult();
        result.logPath = inputFile.getAbsolutePath();

        try {
            watch.reset();
            watch.start();
            fileToUpload = this.prepareForUpload();

            byte[] md5Bytes = FileUtils.getMd5OfFile(fileToUpload);
            thisFileMD5 = FileUtils.md5BytesToString(md5Bytes);
            timeSpentInPreparation = watch.elapsed(TimeUnit.MILLISECONDS);

        } catch (Exception e) {
            logger.debug("Failed to upload log: {}", inputFile.getAbsolutePath(), e);
            // When preparation fails, every entry is reported as failed with this same cause, and
            // no upload is attempted.
            failureReason = e;
        }

        for (LogFile logFile : logFiles) {
            if (failureReason != null) {
                result.failedUploads.put(logFile.getType(), failureReason);
                continue;
            }

            // This is reached only when preparation succeeded, so thisFileMD5 is set. An unchanged
            // digest means this destination already holds the content.
            if (thisFileMD5.equals(logFile.getLastUploadedMd5())) {
                result.ignoredUploads.put(logFile.getType(), "content md5 match");
                continue;
            }

            try {
                long timeSpentInUpload;

                watch.reset();
                watch.start();
                uploadLog(fileToUpload, thisFileMD5, logFile);
                timeSpentInUpload = watch.elapsed(TimeUnit.MILLISECONDS);

                watch.reset();
                watch.start();
                // The database is updated only after the upload returns. If this update throws,
                // the entry is still reported as failed.
                dbUtils.updateLogEntry(logFile, thisFileMD5, fileToUpload);
                // Database time adds up across entries, while upload time is recorded per entry.
                timeSpentInDbQuery += watch.elapsed(TimeUnit.MILLISECONDS);
                result.successfulUploads.put(logFile.getType(), timeSpentInUpload);
                // Ratio and size are set only when at least one upload succeeds. Otherwise they
                // keep their defaults.
                result.compressionRatio = this.compressionRatio;
                result.uploadSize = fileToUpload.length();

            } catch (Throwable e) {
                logger.debug("Failed to upload log {} to {}", this.inputFile, logFile.getType(), e);
                result.failedUploads.put(logFile.getType(), e);
            }
        }

        result.timeSpentInPreparation = timeSpentInPreparation;
        result.timeSpentInDbQuery = timeSpentInDbQuery;

        return result;
    }
}
