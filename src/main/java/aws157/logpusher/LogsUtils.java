/*
 * Static helpers for the log pusher. They name upload keys and archive files, decide which files
 * may be archived, deleted or uploaded, load the bundled and user-supplied log configurations, and
 * walk directories to find config and log files. They also format a report of pending uploads.
 * Directory walks and user config loading log their failures and return what they collected, while
 * loading the bundled default configuration throws. getTmpFileOnDisk is synchronized on the class,
 * so concurrent callers create temporary directories one at a time.
 */
package aws157.logpusher;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.GsonFactory;
import aws157.instancecontroller.common.HadoopConfigurator;
import aws157.instancecontroller.common.model.LogFile;
import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.StringUtils;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogsUtils {
    private static Logger logger = LoggerFactory.getLogger(LogsUtils.class);

    /**
     * The policy's key prefix and the relative path are joined with '/', and ".gz" is appended
     * through join, which leaves a path already ending in ".gz" unchanged.
     */
    public static String getTargetS3Key(String targetS3Path, InstanceControllerProtos.SignedPolicy policy) {
        // binary files are uploaded as they are, without the .gz suffix
        if (targetS3Path.endsWith(".bin")) {
            return StringUtils.join('/', policy.getKeyPrefix(), targetS3Path);
        }

        return join(StringUtils.join('/', policy.getKeyPrefix(), targetS3Path), ".gz");
    }

    /**
     * Returns null when the instance has an IAM instance profile, so callers must accept null;
     * otherwise the value comes from the Hadoop configuration, whose get also returns null when
     * the key is unset.
     */
    public static String getSecretKey(ExtraInstanceData extraInstanceData) {
        if (extraInstanceData.hasIAMInstanceProfile) {
            return null;
        }

        Configuration c = HadoopConfigurator.getHadoopConfiguration(extraInstanceData);
        return c.get("fs.s3.awsSecretAccessKey");
    }

    /**
     * A file that FileUtils.canDelete rejects counts as exempt, as does any file whose name ends
     * in ".log" or ".out".
     */
    public static boolean isExemptedFromDelete(File file) {
        if (!FileUtils.canDelete(file)) {
            return true;
        }

        // Exempted File types are never deleted
        return file.getName().endsWith(".log")
                || file.getName().endsWith(".out");
    }

    /**
     * Age in whole seconds of an epoch-millisecond timestamp, truncated toward zero; a timestamp
     * in the future gives a negative age.
     */
    public static int getAgeSec(long dt) {
        return (int) ((System.currentTimeMillis() - dt) / 1000);
    }

    public static int getAgeSec(DateTime dt) {
        return getAgeSec(dt.getMillis());
    }

    public static File getArchivedFile(File file) {
        return new File(join(file.getAbsolutePath(), ".gz"));
    }

    /**
     * Appends suffix only when prefix does not already end with it: join("a", ".gz") and
     * join("a.gz", ".gz") both give "a.gz", so archive names never get a doubled suffix.
     */
    public static String join(String prefix, String suffix) {
        if (prefix.endsWith(suffix)) {
            return prefix;
        }

        return prefix + suffix;
    }

    public static boolean isBinaryFile(File file) {
        return file.getAbsolutePath().endsWith(".bin");
    }

    /**
     * A file is archivable only if FileUtils.isCompressed rejects it, it does not end in ".bin",
     * and it is not exempt from deletion.
     */
    public static boolean canArchive(File inputFile) {
        // TODO: If someone wants to manually archive/put .gz files in the
        // directories that we should archive, we won't archive them.
        return !FileUtils.isCompressed(inputFile)
                && !isBinaryFile(inputFile)
                && !isExemptedFromDelete(inputFile);
    }

    /**
     * Checks run in this order. Empty files are never uploaded. Priority-2 files modified within
     * the last pushDelay wait unless shutdown has begun or the final pass is done. A file whose
     * modification time is not newer than the last uploaded one is skipped. Example: with a
     * pushDelay of 5 minutes, a priority-2 file touched 2 minutes ago is held back in normal
     * running.
     */
    public static boolean fileNeedsUpload(File file2Upload, LogFile logFile, Duration pushDelay, boolean shutdownPhase, boolean finalPassDone) {
        // file is zero length, nothing to upload
        if (0 == file2Upload.length()) {
            return false;
        }

        if (logFile.getPriority() == 2 &&
                !shutdownPhase && !finalPassDone &&
                file2Upload.lastModified() > DateTime.now().minus(pushDelay).getMillis()) {
            return false;
        }

        DateTime lastUploaded = logFile.getLastUploadedModifiedTime();
        // Only times are compared, and >= means an unchanged modification time counts as already
        // uploaded, whatever the current size.
        if (lastUploaded != null && lastUploaded.getMillis() >= file2Upload.lastModified()) {
            return false;
        }

        return true;
    }

    /**
     * Writes one line per input file with its age, size and path, then one indented line per
     * LogFile type with how long ago it was last uploaded and the length at that time, or "never".
     */
    public static String prepareReport(Map<File, List<LogFile>> uploadMap) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<File, List<LogFile>> entry : uploadMap.entrySet()) {
            File inputFile = entry.getKey();
            sb.append(String.format("\n  age: %3d(s) size: %9d %s", getAgeSec(inputFile.lastModified()), inputFile.length(), inputFile.getAbsolutePath()));
            List<LogFile> logFiles = entry.getValue();
            for (LogFile logFile : logFiles) {
                DateTime lastUploadedTs = logFile.getLastUploadedModifiedTime();
                if (lastUploadedTs == null) {
                    sb.append(String.format("\n    %s: lastupload: never", logFile.getTypeShort()));
                    continue;
                }

                sb.append(String.format("\n    %s: lastupload: %4d(s) ago, size: %9d", logFile.getTypeShort(), getAgeSec(lastUploadedTs), logFile.getLastUploadedLength()));
            }
        }

        return sb.toString();
    }

    /**
     * Reads the classpath resource "/logs.json". Any failure, including a missing resource (a null
     * stream makes the reader constructor throw), is rethrown as a RuntimeException.
     */
    public static LogPusherConfig loadDefaultConfiguration(Gson gson) {
        try (InputStreamReader reader = new InputStreamReader(LogsUtils.class.getResourceAsStream("/logs.json"))) {
            return gson.fromJson(reader, LogPusherConfig.class);
        } catch (Exception e) {
            throw new RuntimeException("Failed to read logmanager configuration", e);
        }
    }

    /**
     * Never throws for an unreadable or malformed file: the error is logged at info level and an
     * empty list is returned. On every path, any priority below 1 is raised to 1.
     */
    public static List<LogConfig> loadCustomConfiguration(Gson gson, File userLogConfig) {
        // Starting from an empty list gives the finally loop and the return a non-null list when
        // reading fails before assignment.
        List<LogConfig> userLogConfigs = Collections.emptyList();
        try (FileReader reader = new FileReader(userLogConfig)) {
            userLogConfigs = gson.fromJson(reader, GsonFactory.LIST_OF_LOG_CONFIGS);
            // an empty file yields no configuration at all
            if (userLogConfigs == null) {
                userLogConfigs = Collections.emptyList();
            }
        } catch (Exception e) {
            logger.info("Failed to read, ignoring userlog configuration {}", userLogConfig.getAbsolutePath(), e);
        } finally {
            for (LogConfig config : userLogConfigs) {
                if (config.priority < 1) {
                    config.priority = 1;
                }
            }
        }
        return userLogConfigs;
    }

    public static List<LogConfig> loadCustomConfiguration(Gson gson, String userLogConfigPath) {
        return loadCustomConfiguration(gson, new File(userLogConfigPath));
    }

    /**
     * Collects readable regular files ending in ".config" directly inside absolutePath.
     * Subdirectories are skipped, and walk errors are logged, so the returned list may be partial.
     */
    public static List<File> discoverCustomConfigurations(String absolutePath) {
        final List<File> result = new ArrayList<>();
        final Path thisDir = Paths.get(absolutePath);
        try {
            Files.walkFileTree(thisDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path aFile, BasicFileAttributes aAttrs) throws IOException {
                    File configFile = aFile.toFile();
                    if (configFile.isFile() &&
                            configFile.canRead() &&
                            configFile.getAbsolutePath().endsWith(".config")) {
                        result.add(configFile);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // Only the starting directory is entered, which keeps the walk one level deep.
                    if (dir.equals(thisDir)) {
                        return FileVisitResult.CONTINUE;
                    } else {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                    logger.error("Failed to visit {}, reason: {}", file.toAbsolutePath(), exc);
                    return FileVisitResult.CONTINUE;
                }
            });

        } catch (Exception e) {
            logger.error("Failed to discover user configurations in {}, reason: {}", absolutePath, e);
        }

        return result;

    }

    /**
     * Finds readable files that logConfig accepts under its localDirectory, descending into
     * subdirectories only when logConfig.recursive is set. Failures are logged as warnings and the
     * files found so far are returned.
     */
    public static List<File> discoverLogFiles(final LogConfig logConfig) {
        final List<File> result = new ArrayList<>();
        final Path thisDir = Paths.get(logConfig.localDirectory);
        try {
            Files.walkFileTree(thisDir, new SimpleFileVisitor<Path>() {

                @Override
                public FileVisitResult visitFile(Path aFile, BasicFileAttributes aAttrs) throws IOException {
                    if (logConfig.accepts(aFile.toString())) {
                        File theFile = aFile.toFile();
                        if (theFile.canRead()) {
                            result.add(aFile.toFile());
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    if (logConfig.recursive || thisDir.equals(dir)) {
                        return FileVisitResult.CONTINUE;
                    } else {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                    logger.warn("Failed to visit {}, reason: {}", file.toAbsolutePath(), exc.toString());
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception e) {
            logger.warn("Failed to discover log files in {}, reason: {}", logConfig.localDirectory, e.toString());
        }

        return result;
    }

    /**
     * Builds variables keyed "instance-id", "hostname" and "jobflow-id" from the instance metadata
     * and extra instance data held in the Context.
     */
    public static Map<String, String> createSystemContext(Context c) {
        Map<String, String> variableContext = new HashMap<>();
        variableContext.put("instance-id", c.getEc2Metadata().getInstanceId());
        variableContext.put("hostname", c.getEc2Metadata().getPrivateDnsName());
        variableContext.put("jobflow-id", c.getExtraInstanceData().jobFlowId);
        return variableContext;
    }

    /**
     * This is a plain prefix test, so a path such as "/emrx" also matches the "/emr" prefix.
     */
    public static boolean isManagedDirectory(String path) {
        return path.startsWith("/mnt/var/em/dropbox")
                || path.startsWith("/mnt/var/log")
                || path.startsWith("/emr");
    }

    /**
     * Mirrors the input file's absolute path under tmpDir with ".gz" added, so tmpDir "/t" and
     * "/var/a.log" give "/t/var/a.log.gz". It creates the parent directories and throws if they
     * cannot be made.
     */
    public static synchronized File getTmpFileOnDisk(File tmpDir, File inputFile) {
        File tmpFile = new File(tmpDir, join(inputFile.getAbsolutePath(), ".gz"));
        // if the temp dir doesn't exist, try to create it
        File tmpFileDir = tmpFile.getParentFile();
        // exists is checked first because mkdirs returns false when the directory is already
        // there, which would otherwise count as a failure.
        boolean success = tmpFileDir.exists() || tmpFileDir.mkdirs();
        if (!success) {
            throw new RuntimeException("Failed to create directory " + tmpFileDir.getAbsolutePath());
        }

        return tmpFile;
    }

}
