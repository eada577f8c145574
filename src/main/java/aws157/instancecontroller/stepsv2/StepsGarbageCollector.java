/*
 * Periodically deletes step directories under the log and run roots whose names match no step
 * stored in the database. Each serviceWork pass loads every encoded step id from the DAO first. It
 * then lists the child directories of both "steps" folders and skips recently touched ones. The
 * rest are deleted recursively, and the successes and failures are logged.
 */
package aws157.instancecontroller.stepsv2;

import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.service.SingleThreadedService;
import aws157.instancecontroller.util.FileUtils;

import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepsGarbageCollector extends SingleThreadedService {

    private static Logger logger = LoggerFactory.getLogger(StepsGarbageCollector.class);

    private InstanceControllerDAO icDao;
    private Path stepsLogDir;
    private Path stepsRunDir;

    public StepsGarbageCollector(String stepsLogDir,
            String stepsRunDir,
            InstanceControllerDAO icDao) {
        // Passes the service name and 15 * 60 * 1000 = 900,000 ms (fifteen minutes) to the base
        // service.
        super("steps-garbage-collector", 15 * 60 * 1000L);
        // Both roots point at a "steps" child of the given directory, so "/var/log" is scanned as
        // "/var/log/steps".
        this.stepsLogDir = Paths.get(stepsLogDir, "steps");
        this.stepsRunDir = Paths.get(stepsRunDir, "steps");
        this.icDao = icDao;
    }

    @Override
    protected boolean serviceWork() throws Exception {
        // Step ids are read before any listing, so a directory for a step stored after this point
        // counts as unknown; the one-hour recency check below is what keeps such a directory.
        Set<String> stepsInDb = getStepIdsInDb();
        List<Path> directoriesToDelete = new ArrayList<>();
        List<String> deletedDirectories = new ArrayList<>();
        List<String> failedToDeleteDirectories = new ArrayList<>();
        // A listing failure in one root is only logged, so the other root is still scanned and the
        // pass continues.
        try {
            directoriesToDelete.addAll(
                    findExpiredStepsDirectories(stepsLogDir, stepsInDb)
            );
        } catch (IOException ioe) {
            logger.warn("Failed to list directory: {}", stepsLogDir);
        }
        try {
            directoriesToDelete.addAll(
                    findExpiredStepsDirectories(stepsRunDir, stepsInDb)
            );
        } catch (IOException ioe) {
            logger.warn("Failed to list directory: {}", stepsRunDir);
        }

        for (Path directory : directoriesToDelete) {
            // Directories for which FileUtils.isRecentlyUpdatedDir returns true with a 3,600,000
            // ms (one hour) window are left for a later pass.
            if (FileUtils.isRecentlyUpdatedDir(directory.toFile(), 60 * 60 * 1000L)) {
                continue;
            }
            try {
                // Deletion is recursive; a failure is recorded and the loop moves on to the next
                // directory.
                org.apache.commons.io.FileUtils.deleteDirectory(directory.toFile());
                deletedDirectories.add(directory.toString());
            } catch (IOException ioe) {
                logger.error("Failed to delete {}", directory, ioe);
                failedToDeleteDirectories.add(directory.toString());
            }
        }
        if (deletedDirectories.size() > 0) {
            logger.info("Deleted {} paths:\n{}",
                    deletedDirectories.size(),
                    Joiner.on("\n").join(deletedDirectories));
        }
        if (failedToDeleteDirectories.size() > 0) {
            logger.warn("Failed to delete {} paths:\n{}",
                    failedToDeleteDirectories.size(),
                    Joiner.on("\n").join(failedToDeleteDirectories));
        }
        return true;
    }

    /**
     * Pages through fetchAllSteps 100 rows at a time until a page comes back empty. With 250 steps
     * the calls use offsets 0, 100, 200 and 300, and the last one returns nothing and ends the
     * loop.
     */
    Set<String> getStepIdsInDb() {
        int offset = 0;
        int limit = 100;
        Set<String> stepsInDb = new HashSet<>();
        List<StepEntity> fetchedSteps = icDao.fetchAllSteps(offset, limit);
        while (fetchedSteps.size() > 0) {
            for (StepEntity e : fetchedSteps) {
                stepsInDb.add(e.getEncodedStepId());
            }
            offset += limit;
            fetchedSteps = icDao.fetchAllSteps(offset, limit);
        }
        return stepsInDb;
    }

    private List<Path> findExpiredStepsDirectories(Path directory, Set<String> validStepIds)
            throws IOException {
        List<Path> invalidStepsDirectories = new ArrayList<>();
        // Only immediate children are visited; a missing or unreadable root raises IOException to
        // the caller.
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(directory)) {
            for (Path path : directoryStream) {
                File thisFile = path.toFile();
                // Plain files are ignored, and a directory is kept when its name equals an encoded
                // step id.
                if (thisFile.isDirectory() &&
                    !validStepIds.contains(thisFile.getName())) {
                    invalidStepsDirectories.add(path);
                }
            }
        }
        return invalidStepsDirectories;
    }
}
