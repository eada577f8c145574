/*
 * Keeps the shared state store in step with this instance's role as step runner, covering leader
 * election, leader heartbeats and the list of active steps. Leader election and heartbeats go
 * through one named StepExecutorLock and a StepRunnerMetadata record that holds the leader's
 * instance id and its last heartbeat time. registerLeader claims leadership when the record is
 * missing, already names this instance, or has gone stale, and it then writes a fresh heartbeat
 * through updateStepRunnerMetadata. Each change to the active steps reads StepsRunningState,
 * copies its active steps into a mutable list, edits that list and writes back a new state built
 * from it. Most of these step edits hold the JVM-wide monitor on StepsRunningState.class.
 */
package aws157.instancecontroller.stepsv2;

import aws157.instancecontroller.InstanceControllerProtos.StepRecord;
import aws157.instancecontroller.InstanceControllerProtos.StepRunnerMetadata;
import aws157.instancecontroller.InstanceControllerProtos.StepsRunningState;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.master.model.StepEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepExecutorStateStoreUpdater {
    private final static Logger logger = LoggerFactory.getLogger(StepExecutorStateStoreUpdater.class);

    /**
     * Milliseconds, compared against the gap between System.currentTimeMillis() and the stored
     * heartbeat; tests and callers in the package can change it through
     * setStepRunnerHeartbeatExpiryInterval.
     */
    private long stepRunnerHeartbeatExpiryInterval = 300000; // 5 minutes.

    /**
     * One lock instance guards every read and write of StepRunnerMetadata made by isLeader,
     * registerLeader and updateStepRunnerMetadata.
     */
    private StepExecutorLock stepRunnerRWLock;

    private Context context;
    private StepsConfig stepsConfig;

    public StepExecutorStateStoreUpdater(Context context, StepsConfig stepsConfig) {
        this.context = context;
        this.stepsConfig = stepsConfig;
        stepRunnerRWLock = new StepExecutorLock(context, "StepRunnerRWLock");
    }

    /**
     * Returns false when the lock cannot be taken within its timeout or when no metadata has been
     * stored, so a false result does not prove that another instance leads.
     */
    public boolean isLeader() throws Exception{
        boolean ret = false;
        boolean lockAcquired = false;
        try{
            lockAcquired = stepRunnerRWLock.acquireLockWithTimeout();
            if(lockAcquired){
                // Holding the lock is not enough; make sure this instance is still the current leader
                StepRunnerMetadata stepRunnerMetadata = context.getStateStore().getStepRunnerMetadata();
                if(stepRunnerMetadata != null){
                    ret = context.getEc2Metadata().getInstanceId().equals(stepRunnerMetadata.getMasterInstanceId());
                }
            }
        }
        finally{
            if(lockAcquired){
                stepRunnerRWLock.releaseLock();
            }
        }
        return ret;
    }


    /**
     * Returns true only when the lock was taken and shouldElectedLeader agreed, in which case the
     * heartbeat has been written with this instance as master.
     */
    public boolean registerLeader() throws Exception{
        boolean elected = false;
        boolean lockAcquired = false;
        try{
            lockAcquired = stepRunnerRWLock.acquireLockWithTimeout();
            if(lockAcquired && shouldElectedLeader()){
                updateStepRunnerMetadata();
                elected = true;
            }
        } finally {
            if(lockAcquired){
                stepRunnerRWLock.releaseLock();
            }
        }
        return elected;
    }

    /**
     * Runs under the caller's lock. An existing leader renews its claim through the second branch.
     * Example with the default interval: a heartbeat at 1,000,000 and a current time of 1,300,000
     * gives a gap of 300000, which is >= 300000, so the leadership counts as expired.
     */
    private boolean shouldElectedLeader() throws Exception{
        StepRunnerMetadata stepRunnerMetadata = context.getStateStore().getStepRunnerMetadata();

        logger.info("Current stepRunner information: {}", stepRunnerMetadata);
        if(stepRunnerMetadata == null){
            return true;
        }
        if (context.getEc2Metadata().getInstanceId().equals(stepRunnerMetadata.getMasterInstanceId())){
            return true;
        }
        long heartbeatTs = stepRunnerMetadata.getHeartbeatTs();
        return System.currentTimeMillis() - heartbeatTs >= stepRunnerHeartbeatExpiryInterval;
    }

    /**
     * Takes the lock by itself. When it cannot get the lock it logs a warning and returns without
     * writing and without throwing.
     */
    public void updateStepRunnerMetadata() throws Exception {
        boolean lockRWAcquired = false;
        try {
            lockRWAcquired = stepRunnerRWLock.acquireLockWithTimeout();
            if (lockRWAcquired) {
                StepRunnerMetadata.Builder stepRunnerMetadataBuild = StepRunnerMetadata.newBuilder();
                StepRunnerMetadata oldStepRunnerMetadata = context.getStateStore().getStepRunnerMetadata();
                if (oldStepRunnerMetadata != null) {
                    // Merging the old record keeps any other fields it holds; the three setters
                    // below then overwrite heartbeat, master id and concurrency.
                    stepRunnerMetadataBuild.mergeFrom(oldStepRunnerMetadata);
                }

                stepRunnerMetadataBuild.setHeartbeatTs(System.currentTimeMillis());
                stepRunnerMetadataBuild.setMasterInstanceId(context.getEc2Metadata().getInstanceId());
                stepRunnerMetadataBuild.setConcurrentStepsCount(stepsConfig.getConcurrentStepsCount());

                stepRunnerMetadataBuild.build();
                StepRunnerMetadata newStepRunnerMetadata = stepRunnerMetadataBuild.build();
                context.getStateStore().setStepRunnerMetadata(newStepRunnerMetadata);
                logger.info("Updated steprunner heartbeat to statestore: {}", newStepRunnerMetadata);
            } else {
                logger.warn("Can not obtain steprunner rw lock. stop the updateStepRunnerMetadata.");
            }
        } finally {
            if (lockRWAcquired) {
                stepRunnerRWLock.releaseLock();
            }
        }
    }

    /**
     * Does nothing for a null or empty list, and only logs when no running state is stored.
     */
    public void deleteStateStoreSteps(List<String> deletedSteps) throws Exception{
        if(deletedSteps!= null && deletedSteps.size() > 0) {
            synchronized (StepsRunningState.class) {
                StepsRunningState stepsRunningState = context.getStateStore().getStepsRunningState();
                if (stepsRunningState != null) {

                    // The copy is needed because lists taken from a built protobuf message cannot
                    // be modified.
                    List<StepRecord> knownSteps = new ArrayList<>();
                    knownSteps.addAll(stepsRunningState.getActiveStepsList());
                    deleteStateStoreSteps(knownSteps, deletedSteps);
                    // The new state is built from the filtered active-step list alone.
                    StepsRunningState.Builder builder = StepsRunningState.newBuilder().addAllActiveSteps(knownSteps);

                    context.getStateStore().setStepsRunningState(builder.build());

                } else {
                    logger.warn("Try to delete steps from StepsRunningState while there is not steps in it.");
                }
            }
        }
    }

    // Helper function
    private void deleteStateStoreSteps(List<StepRecord> knownSteps, List<String> encryptedStepIds ) throws Exception {
        Set<String> stepIdsToDelete = new HashSet<>(encryptedStepIds);
        Iterator<StepRecord> iterator = knownSteps.iterator();
        while (iterator.hasNext()) {
            StepRecord thisStepRecord = iterator.next();
            if (stepIdsToDelete.contains(thisStepRecord.getId())) {
                iterator.remove();
            }
        }
    }

    /**
     * Unlike deletion, this read-modify-write runs without the StepsRunningState.class monitor.
     */
    public void cancelStateStoreSteps(List<StepEntity> cancelledSteps) throws Exception{
        if(cancelledSteps != null && cancelledSteps.size() > 0) {
            StepsRunningState stepsRunningState = context.getStateStore().getStepsRunningState();
            if (stepsRunningState != null) {
                List<StepRecord> knownSteps = new ArrayList<>();
                knownSteps.addAll(stepsRunningState.getActiveStepsList());
                cancelStateStoreSteps(knownSteps, cancelledSteps);
                StepsRunningState.Builder builder = StepsRunningState.newBuilder().addAllActiveSteps(knownSteps);
                context.getStateStore().setStepsRunningState(builder.build());

            } else {
                logger.warn("Unable to cancel steps. No steps found in the statestore.");
            }
        }
    }

    // Helper function
    private void cancelStateStoreSteps(List<StepRecord> knownSteps, List<StepEntity> cancelledSteps ) {
        for (StepEntity cancelledStep : cancelledSteps) {
            knownSteps.add(cancelledStep.getStepRecord());
        }
    }


    public List<StepRecord> getStepsQueue() throws Exception{
        synchronized (StepsRunningState.class) {
            // When no state is stored the result is an immutable empty list. Otherwise it is the
            // message's own read-only list, so callers must copy it before editing.
            List<StepRecord> stepsInStateStore = Collections.emptyList();
            StepsRunningState stepsRunningState  = context.getStateStore().getStepsRunningState();
            if (stepsRunningState != null) {
                stepsInStateStore = stepsRunningState.getActiveStepsList();
            }
            return stepsInStateStore;
        }
    }

    /**
     * Does nothing when no running state is stored.
     */
    public void updateStepsRunningState() throws Exception{
        synchronized (StepsRunningState.class) {
            StepsRunningState.Builder runningStatusBuilder = StepsRunningState.newBuilder();
            StepsRunningState runningStatus = context.getStateStore().getStepsRunningState();

            if (runningStatus != null) {
                List<StepRecord> knownSteps = new ArrayList<>();

                knownSteps.addAll(runningStatus.getActiveStepsList());
                markOthersStepsFailed(knownSteps);
                runningStatusBuilder.addAllActiveSteps(knownSteps);
                context.getStateStore().setStepsRunningState(runningStatusBuilder.build());
            }
        }
    }

    /**
     * Builds a FAILED copy of each RUNNING or STARTING step owned by another instance and puts it
     * back at the same index, which keeps the order. Example with this instance as A: [RUNNING on
     * B, STARTING on A] becomes [FAILED on B, STARTING on A].
     */
    void markOthersStepsFailed( List<StepRecord> knownSteps ) {
        for (int i = 0; i < knownSteps.size(); i++) {
            StepRecord activeStep = knownSteps.get(i);
            // if the step is active but has a different instance id; mark it as failed.
            if (isActiveStepState(activeStep.getState()) &&
                    !context.getEc2Metadata().getInstanceId().equals(activeStep.getInstanceId())) {
                StepRecord.Builder updatedStep = StepRecord.newBuilder(activeStep);
                updatedStep.setState(StepRecord.StepState.FAILED);
                knownSteps.set(i, updatedStep.build());
            }
        }
    }

    /**
     * Only RUNNING and STARTING count as active, and any other state is left untouched by
     * markOthersStepsFailed.
     */
    boolean isActiveStepState(StepRecord.StepState state) {
        return state == StepRecord.StepState.RUNNING || state == StepRecord.StepState.STARTING;
    }

    void setStepRunnerHeartbeatExpiryInterval(long stepRunnerHeartbeatExpiryInterval) {
        this.stepRunnerHeartbeatExpiryInterval = stepRunnerHeartbeatExpiryInterval;
    }

}
