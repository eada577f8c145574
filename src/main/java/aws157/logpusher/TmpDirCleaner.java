/*
 * Periodic task that deletes old files from the log pusher's temporary directory. It walks the
 * whole tree, removes each file last modified before a cutoff, and then logs one report of deleted
 * files and another of files it could not delete. Read errors during the walk are logged as
 * warnings and do not stop the run. Only files are removed; directories are left in place.
 */
package aws157.logpusher;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TmpDirCleaner implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(TmpDirCleaner.class);
    private String tempDir;
    public TmpDirCleaner(String tmpDir) {
        this.tempDir = tmpDir;
    }

    @Override
    public void run() {
        final StringBuilder dirCleanerReport = new StringBuilder();
        final StringBuilder dirCleanerFailureReport = new StringBuilder();
        // The cutoff is now minus the raw log retention period minus one more hour, so files
        // outlive retention by at least an hour; with a 48-hour retention, only files older than
        // 49 hours would be deleted.
        final DateTime deleteCutOffTs = DateTime.now().minus(Constants.MaxRawLogRetentionPeriod).minus(Hours.ONE);
        try {
            Files.walkFileTree(Paths.get(tempDir), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path aFile, BasicFileAttributes aAttrs) throws IOException {
                    // Deleting old files in the tmpdir of the log-pusher
                    File theFile = aFile.toFile();
                    if (deleteCutOffTs.isAfter(theFile.lastModified())) {
                        // The message is built before the delete because the file's length can no
                        // longer be read once it is gone.
                        String message = String.format("\n  %s size:%9d", aFile.toString(), theFile.length());
                        try {
                            Files.delete(aFile);
                            dirCleanerReport.append(message);
                        } catch (IOException ioe) {
                            dirCleanerFailureReport.append(message);
                        }
                    }

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path aFile, IOException exception) {
                    logger.warn("Couldn't read {} because of {}", aFile, exception.getMessage());
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception e) {
            // An error that ends the walk early still lets the reports below log whatever was
            // gathered up to that point.
            logger.warn("Failed to clean temporary directory {} because of {}", tempDir, e.getMessage());
        }

        if (dirCleanerReport.length() > 0) {
            logger.info("Following logs were deleted in the cleanup run: {}", dirCleanerReport.toString());
        }

        if (dirCleanerFailureReport.length() > 0) {
            logger.warn("Following logs couldnot be deleted in the cleanup run: {}", dirCleanerFailureReport.toString());
        }
    }
}
