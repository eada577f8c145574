/*
 * Runs a background thread that sleeps three hours and then deletes old step records and, when
 * disk space is low, step working folders. The boundary deleteStepMarkerId is set from outside;
 * while it is null, nothing is deleted. addStepsToGC deletes given records at once in its own
 * transaction. start launches the thread, and stop sets the shutdown flag and interrupts the sleep
 * so the loop exits.
 */
package aws157.instancecontroller.master.steprunner;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.DiskSpaceManager;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.util.HibernateConnector;
import aws157.instancecontroller.util.Stoppable;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepGarbageCollector implements Stoppable {

    private static final Logger log = LoggerFactory.getLogger(StepGarbageCollector.class);
    /**
     * Three hours in milliseconds: 3 × 60 × 60 × 1000 = 10,800,000.
     */
    private static final Long WAIT_TIME_IN_MS = 3*60*60*1000L;
    private static final Duration STEP_END_DURATION = Duration.standardHours(3);
    /**
     * Step folders are deleted only when free space falls below half of total space.
     */
    private static final double MIN_CLEAN_STEP_FOLDER_DISK_FREE_RATE = .5;

    private volatile boolean shutdown = false;
    private HibernateConnector hibernateConnector;
    private volatile Long deleteStepMarkerId;
    private String stepRunHome;

    private Thread thread = new Thread("StepGarbageCollector") {
        @Override
        public void run() {
            doWork();
        }
    };


    public StepGarbageCollector(Context context, HibernateConnector hibernateConnector) {
        this.hibernateConnector = hibernateConnector;
        this.stepRunHome = context.getApplicationProperties().getStepRunnerRunDir();
    }

    public void start() {
        log.info("Start StepGarbageCollector");
        thread.start();
    }

    @Override
    public void stop(boolean join) throws InterruptedException {
        shutdown = true;
        // The interrupt wakes Thread.sleep. doWork catches the InterruptedException, sees shutdown
        // set and breaks out of the loop.
        thread.interrupt();
        if(join) {
            thread.join();
        }
    }

    private void doWork() {
        log.info("Started step garbage collector");
        while (!shutdown) {
            try {
                Thread.sleep(WAIT_TIME_IN_MS);
                log.info("Starting step deletion");
                deleteSteps(MIN_CLEAN_STEP_FOLDER_DISK_FREE_RATE);

            } catch (Exception e) {
                // Errors raised while not shutting down are logged, and the loop carries on with
                // the next three-hour sleep.
                if(!shutdown) {
                    log.error("Problem during run of step Garbge collector", e);
                }
                else {
                    break;
                }
            }
        }
        log.info("StepGarbageCollector's main thread exiting");
    }

    /**
     * Deletes step records with a StepId below deleteStepMarkerId that ended more than 3 hours ago,
     * and, when free disk space is low, the step folders of steps that are not kept.
     *
     * @param minCleanDiskUsedRate free disk ratio below which step folders are deleted
     */
    void deleteSteps(final double minCleanDiskUsedRate) {
        // With no marker, neither records nor folders are touched.
        if (deleteStepMarkerId == null) {
            log.info("No steps to delete as deleteStepMarkerId is null");
            return;
        }
        final Set<String> keepStepIDSet = new HashSet<String>();

        hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {

            @Override
            public void run(Session session) {
                List<String> deleteStepEntityList = Lists.newArrayList();

                List<StepEntity> stepEntityList = session.createCriteria(StepEntity.class)
                        .add(Restrictions.lt("stepId", deleteStepMarkerId))
                            .addOrder(Order.asc("stepId"))
                        .list();

                for (StepEntity step : stepEntityList) {
                    DateTime endDateTime = new DateTime(step.getStepRecord().getEndInstant());
                    // Records below the marker that ended more than three hours ago are deleted.
                    // For example, a step that ended 4 hours ago is deleted, while one that ended
                    // 2 hours ago is kept.
                    if (endDateTime.isBefore(DateTime.now().minus(STEP_END_DURATION))) {
                        deleteStepEntityList.add(step.getEncodedStepId());
                    } else {
                        keepStepIDSet.add(step.getEncodedStepId());
                    }
                }
                if (deleteStepEntityList.size() > 0) {
                    log.info("Deleting steps with Id: " + Joiner.on(",").join(deleteStepEntityList));
                    cleanupSteps(session,  deleteStepEntityList);
                } else {
                    log.info("No steps to delete");
                }
                // Every step at or above the marker is kept regardless of age, so its folder
                // survives the disk cleanup.
                stepEntityList = session.createCriteria(StepEntity.class)
                        .add(Restrictions.ge("stepId", deleteStepMarkerId))
                        .addOrder(Order.asc("stepId"))
                        .list();
                for (StepEntity step : stepEntityList) {
                    keepStepIDSet.add(step.getEncodedStepId());
                }
            }
        });

        //cleanup step folders on Hard Disk
        File root = new File(stepRunHome);
        // Byte counts are divided by 1,048,576 (2^20) to give MiB. Only their ratio matters below.
        long totalSpaceMb = root.getTotalSpace() / 1048576L;
        long freeSpaceMb = root.getFreeSpace() / 1048576L;
        double freeSpaceRatio = DiskSpaceManager.getRatio(freeSpaceMb, totalSpaceMb);

        if (freeSpaceRatio < minCleanDiskUsedRate) {
            log.info("Delete step folders. freeSpaceRatio:{} minCleanDiskUsedRation:{}", freeSpaceRatio, minCleanDiskUsedRate);
            File stepsFolder = new File(stepRunHome, "steps");
            for(File workingDir: stepsFolder.listFiles()) {
                // Folder names are compared with encoded step ids. Any folder not in the keep set
                // is removed, including folders of records deleted above and folders with no
                // record.
                if(!keepStepIDSet.contains(workingDir.getName())) {
                    log.info("Deleting step run home: {} ",workingDir);
                    FileUtils.deleteQuietly(workingDir);
                }
            }
        } else {
            log.info("Keep step folders. freeSpaceRatio:{} minCleanDiskUsedRation:{}", freeSpaceRatio, minCleanDiskUsedRate);
        }
    }

    public synchronized void cleanupSteps(final Session session,  List<String> encodedStepIds){
        // A native SQL delete matched on encoded ids. Both callers pass only non-empty lists,
        // since an empty IN list is not valid SQL.
        Query deleteQuery =  session.createSQLQuery("Delete from StepEntity where encodedStepId in (:encodedStepIds)")
            .setParameterList("encodedStepIds", encodedStepIds);
        deleteQuery.executeUpdate();
    }

    public synchronized void setDeleteStepMarkerId(Long deleteStepMarkerId) {
        log.info("deleteStepMarkerId set to {}", String.valueOf(deleteStepMarkerId));
        // The field is volatile, so the collector thread sees the new marker on its next pass.
        this.deleteStepMarkerId = deleteStepMarkerId;
    }

    /**
     * Records are deleted immediately. Their folders are no longer in any keep set, so the next
     * low-disk pass removes them.
     */
    public void addStepsToGC(final List<String> encodedStepIdList) {
        if (encodedStepIdList.isEmpty()) {
            return;
        }
        hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
            @Override
            public void run(Session session) {
                cleanupSteps(session,encodedStepIdList);
            }
        });
    }
}
