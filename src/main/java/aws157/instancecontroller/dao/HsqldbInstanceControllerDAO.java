/*
 * Hibernate-backed store for the instance controller's local data: the local instance record,
 * instance group configurations, signed policies, steps, remote instance and slave records,
 * component instance attempts and a small key-value store. As a service, it reads the instance id
 * in serviceInit, opens the database and builds its helpers in serviceStart, and closes the
 * database in serviceStop, so data calls depend on the connector that exists between start and
 * stop. Most methods hand their work to entity helpers or task objects, which run through the
 * shared HibernateConnector. Step-changing methods hold the StepEntity class monitor, and writes
 * to remote instance state rows hold a static lock shared by every instance of this class.
 */
package aws157.instancecontroller.dao;

import aws157.instancecontroller.InstanceControllerProtos.CommonInstanceRecord;
import aws157.instancecontroller.InstanceControllerProtos.CommonInstanceRecord.InstanceJointState;
import aws157.instancecontroller.InstanceControllerProtos.DebuggingSignedPolicy;
import aws157.instancecontroller.InstanceControllerProtos.InstanceGroupConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.InstanceStatusMessage;
import aws157.instancecontroller.InstanceControllerProtos.LocalStartupFailReason;
import aws157.instancecontroller.InstanceControllerProtos.LocalStartupState;
import aws157.instancecontroller.InstanceControllerProtos.NodeProvisionCheckinRecord.FailureReason;
import aws157.instancecontroller.InstanceControllerProtos.NodeProvisionCheckinRecord.Status;
import aws157.instancecontroller.InstanceControllerProtos.SignedPolicy;
import aws157.instancecontroller.InstanceControllerProtos.SlaveRecord;
import aws157.instancecontroller.InstanceControllerProtos.SlaveRecord.SlaveState;
import aws157.instancecontroller.InstanceControllerProtos.Step;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.model.ComponentInstanceAttemptEntity;
import aws157.instancecontroller.common.model.InstanceGroupConfigurationEntity;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.common.model.S3DebuggingPolicies;
import aws157.instancecontroller.common.model.S3Policies;
import aws157.instancecontroller.common.record.ApplicationsConfiguration;
import aws157.instancecontroller.common.record.ComponentInstanceAttempt;
import aws157.instancecontroller.common.record.InstanceState;
import aws157.instancecontroller.dao.tasks.AddCancelledStepsTask;
import aws157.instancecontroller.dao.tasks.AddStepsTask;
import aws157.instancecontroller.dao.tasks.CancelPendingStepsTask;
import aws157.instancecontroller.dao.tasks.DeleteStepsTask;
import aws157.instancecontroller.dao.tasks.EnforceStepMarkerTask;
import aws157.instancecontroller.dao.tasks.FetchAllStepsTasks;
import aws157.instancecontroller.dao.tasks.FetchStepsByIdsTasks;
import aws157.instancecontroller.dao.tasks.GetStepsStatusTask;
import aws157.instancecontroller.dao.tasks.TakeStepsTask;
import aws157.instancecontroller.master.model.RemoteInstanceState;
import aws157.instancecontroller.master.model.SlaveRecordDbRow;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.master.steprunner.BootstrapActionLog;
import aws157.instancecontroller.service.AbstractService;
import aws157.instancecontroller.statestore.LocalKeyValueStoreEntity;
import aws157.instancecontroller.statestore.StateStoreUtils;
import aws157.instancecontroller.util.HibernateConnector;
import aws157.instancecontroller.util.HibernateConnector.Task;
import aws157.instancecontroller.util.HibernateConnector.WorkUnit;
import aws157.instancecontroller.util.HibernateDb;
import aws157.instancecontroller.util.userdata.UserDataProvider;

import com.google.common.base.Joiner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HsqldbInstanceControllerDAO extends AbstractService implements InstanceControllerDAO {

    private static Logger log = LoggerFactory.getLogger(HsqldbInstanceControllerDAO.class);

    /**
     * Static and public, so every DAO object in the JVM, and any other code holding this monitor,
     * serializes on it around writes to remote instance state rows.
     */
    public static final Object remoteInstanceStateTblLock = new Object();

    /**
     * Key-value store key under which updateApplicationsConfiguration writes the serialized
     * applications configuration and getApplicationsConfiguration reads it back.
     */
    private static final String APPLICATIONS_CONFIGURATION = "ApplicationsConfiguration";

    private HibernateDb hdb;
    private String instanceId;
    /**
     * Null until serviceStart and again after serviceStop; volatile so other threads see the
     * connector that start publishes and stop clears.
     */
    private volatile HibernateConnector hibernateConnector;
    private LocalInstanceState.Updater localInstanceStateUpdater;

    /**
     * Set in serviceStart only when user data marks this node as master; elsewhere it stays null,
     * and both update paths check it before reporting.
     */
    private volatile BootstrapActionLog bootstrapActionLog = null;

    public HsqldbInstanceControllerDAO() {
        super("HsqldbInstanceControllerDAO");
        this.hibernateConnector = null;
    }

    /**
     * Protected factory so a subclass can supply another database; this one opens it in the IC
     * database directory from the application properties.
     */
    protected HibernateDb createHibernateDb() {
        String icDbDir = getContext().getApplicationProperties().getICDbDir();
        return new HibernateDb(icDbDir, true);
    }

    public HibernateConnector getHibernateConnector() {
        return hibernateConnector;
    }

    @Override
    public void serviceInit(Context context) throws Exception {
        // Only records the instance id here; the database is opened later, in serviceStart.
        instanceId = context.getEc2Metadata().getInstanceId();
    }

    @Override
    protected void serviceStart() throws Exception {
        super.serviceStart();
        // The database has to exist before the connector is taken from it, and the connector
        // before the bootstrap log, S3Policies and the updater below are built on it.
        hdb = createHibernateDb();
        hibernateConnector = hdb.getHibernateConnector();

        if (UserDataProvider.getUserData().isMaster) {
            bootstrapActionLog = new BootstrapActionLog(getContext(), instanceId, hibernateConnector);
        }

        // Gives S3Policies this connector; getSignedPolicy and getAllSignedPolicies read through
        // S3Policies afterwards.
        S3Policies.initialize(hibernateConnector);

        // The updater calls back with the record before and after each local change, and the
        // callback forwards the pair to the bootstrap action log when one exists.
        localInstanceStateUpdater = new LocalInstanceState.Updater(hibernateConnector, getContext().getExtraInstanceData(), new LocalInstanceState.Callback() {
            @Override
            public void onUpdate(CommonInstanceRecord before, CommonInstanceRecord after) {
                // Report only when bootstrapActionLog is already prepared.
                if (bootstrapActionLog != null) {
                    bootstrapActionLog.onInstanceRecordUpdated(instanceId, before, after);
                }
            }
        });
    }

    @Override
    protected void serviceStop() throws Exception {
        // hdb is null if serviceStart never created the database or if serviceStop already ran, so
        // a repeated stop only logs.
        if (hdb == null) {
            log.info("Unable to shutdown database: hibernate DB is not created within this class.");
        } else {
            try {
                log.info("Closing hibernate DB...");
                hdb.close();
                hibernateConnector = null;
                hdb = null;
                log.info("Hibernate DB closed.");
            } catch (Throwable t) {
                log.error("Unable to close the hibernate DB", t);
            }
        }
        super.serviceStop();
    }

    /**
     * Bumps the updater's version before reading, which fetchLocalInstanceState does not do.
     */
    public LocalInstanceState fetchLocalInstanceStateWithVersionChange() {
        localInstanceStateUpdater.incrementVersion();
        return LocalInstanceState.fetch(hibernateConnector);
    }

    public LocalInstanceState fetchLocalInstanceState() {
        return LocalInstanceState.fetch(hibernateConnector);
    }

    public void setLocalStartupStateBACompleted() {
        localInstanceStateUpdater.setLocalStartupStateBACompleted();
    }

    public void setLocalStartupStateCompleted() {
        localInstanceStateUpdater.setLocalStartupStateCompleted();
    }

    /**
     * mark local startup as failed.
     */
    public void setLocalStartupStateFailed(LocalStartupFailReason localStartupFailReason, InstanceStatusMessage instanceStatusMessage) {
        localInstanceStateUpdater.setLocalStartupStateFailed(localStartupFailReason, instanceStatusMessage);
    }

    public void setBootstrapActionCompleted(int number) {
        localInstanceStateUpdater.setBootstrapActionCompleted(number);
    }

    public int getBootstrapActionCompleted() {
        LocalInstanceState localInstanceState = fetchLocalInstanceState();

        // With no local state row or no common instance record yet, the method falls through and
        // returns 0.
        if (localInstanceState != null && localInstanceState.getCir() != null) {
            return localInstanceState.getCir().getLastCompletedBootstrapAction();
        }

        return 0;
    }

    public void setSystemActionCompleted(int number) {
        localInstanceStateUpdater.setSystemActionCompleted(number);
    }

    public int getSystemActionCompleted() {
        LocalInstanceState localInstanceState = fetchLocalInstanceState();

        // Same fallback as getBootstrapActionCompleted: a missing state or record gives 0.
        if (localInstanceState != null && localInstanceState.getCir() != null) {
            return localInstanceState.getCir().getLastCompletedSystemAction();
        }

        return 0;
    }

    public void setInstanceState(InstanceState newInstanceState) {
        localInstanceStateUpdater.setInstanceState(newInstanceState);
    }

    public void setNodeProvisionCheckinRecord(Status status, String message, FailureReason failureReason) {
        localInstanceStateUpdater.setNodeProvisionCheckinRecord(status, message, failureReason);
    }

    public void updateInstanceGroupConfigTable(final List<InstanceGroupConfiguration> configList) {
        // All configurations are applied in one transaction. For example, with groups A
        // (unchanged), B (changed) and C (new), A's row is kept, B's row is deleted and saved
        // again, and C is just inserted.
        hibernateConnector.performTransaction(new WorkUnit() {
            @Override
            public void run(Session session) {
                for (InstanceGroupConfiguration config : configList) {
                    // Looks up the row by instanceGroupId; uniqueResult expects at most one row
                    // per group id.
                    InstanceGroupConfigurationEntity row = (InstanceGroupConfigurationEntity) session.createCriteria(InstanceGroupConfigurationEntity.class)
                            .add(Restrictions.eq("instanceGroupId", config.getInstanceGroupId()))
                            .uniqueResult();
                    if (row != null) {
                        // Unchanged entries are kept; otherwise delete
                        // the existing entry and then re-insert
                        // a new entity.
                        if (row.equals(config)) {
                            continue;
                        }
                        session.delete(row);
                        // Flushing makes the delete run before the save below; otherwise
                        // Hibernate's flush order would issue the insert of the same group id
                        // before the delete.
                        session.flush();
                    }
                    session.save(new InstanceGroupConfigurationEntity(config));
                }
            }
        });
    }

    public List<InstanceGroupConfiguration> getAllInstanceGroupConfigurations() {
        return InstanceGroupConfigurationEntity.fetchAll(hibernateConnector);
    }

    /**
     * Answered by S3Policies, which serviceStart set up with this connector.
     */
    public SignedPolicy getSignedPolicy(SignedPolicy.Type type) {
        return S3Policies.get(type);
    }

    @Override
    public List<SignedPolicy> getAllSignedPolicies() {
        return S3Policies.getAll();
    }

    @Override
    public List<DebuggingSignedPolicy> getAllDebuggingSignedPolicies() {
        return S3DebuggingPolicies.getAll();
    }

    public void saveSignedPolicies(List<SignedPolicy> signedPolicies) {
        S3Policies.put(signedPolicies);
    }

    public void saveDebuggingSignedPolicies(List<DebuggingSignedPolicy> debuggingSignedPolicies) {
        S3DebuggingPolicies.put(debuggingSignedPolicies);
    }

    /**
     * Thin wrappers over put/get on the local key-value store, which this class also uses for the
     * applications configuration.
     */
    public void setLocalStateStoreValue(String id, byte[] value) {
        put(id, value);
    }

    public byte[] getLocalStateStoreValue(String id) {
        return get(id);
    }

    @Override
    public int addSteps(final List<Step> steps) {
        // Every step-changing method locks the StepEntity class object for the whole transaction,
        // so within this JVM these operations run one at a time; the count returned comes from the
        // task.
        synchronized (StepEntity.class) {
            Integer nSteps = hibernateConnector.performTransaction(new AddStepsTask(steps));
            return nSteps.intValue();
        }
    }

    @Override
    public int addCancelledSteps(final List<Step> steps, final List<String> record) {
        synchronized (StepEntity.class) {
            Integer nSteps = hibernateConnector.performTransaction(new AddCancelledStepsTask(steps, record));
            return nSteps.intValue();
        }
    }

    @Override
    public List<StepRecord> getStepsStatus(String stepMarkerId) {
        // Runs without the StepEntity lock, so it is not serialized with concurrent step changes.
        List<StepRecord> stepRecords =
                hibernateConnector.performTransaction(new GetStepsStatusTask(stepMarkerId));
        return stepRecords;
    }

    public void initializeRemoteInstanceState(String instanceId, String privateDnsName,
            String privateIp, LocalStartupState localStartupState) {
        // Creation takes the remote state lock like every other write to these rows in this class.
        synchronized (remoteInstanceStateTblLock) {
            RemoteInstanceState.createFor(hibernateConnector, instanceId, privateDnsName,
                    privateIp, localStartupState);
        }
    }

    /**
     * Slave record writes go through SlaveRecordDbRow without the remote state lock.
     */
    public SlaveRecord createSlaveRecord(String instanceId, String privateDnsName, SlaveState state) {
        return SlaveRecordDbRow.create(hibernateConnector, instanceId, privateDnsName, state);
    }

    public void updateSlaveRecord(SlaveRecord slaveRecord) {
        SlaveRecordDbRow.update(hibernateConnector, slaveRecord);
    }

    public RemoteInstanceState getRemoteInstanceState(String instanceId) {
        // Plain read without the remote state lock.
        return RemoteInstanceState.fetchOneRead(hibernateConnector, instanceId);
    }

    public void updateSlaveInstanceRecords(final String instanceId, final String privateDnsName,
            final String privateIp, final CommonInstanceRecord cir) {
        // The whole read, merge and write runs in one transaction under the remote state lock, so
        // two updates in this JVM cannot interleave on the same row.
        synchronized (remoteInstanceStateTblLock) {
            hibernateConnector.performTransaction(new WorkUnit() {
                @Override
                public void run(Session session) {
                    RemoteInstanceState ris = RemoteInstanceState.fetchForUpdate(
                            session, instanceId);
                    // A missing row is recreated from the reported record's local startup state
                    // and read again for update, so the merge below has a row to work on.
                    if (ris == null) {
                        log.info("Recreate missing RemoteInstanceState record for {}", instanceId);
                        RemoteInstanceState.createFor(session, instanceId, privateDnsName, privateIp,
                                cir.getLocalStartupState());
                        log.info("Created RemoteInstanceState record for {}", instanceId);
                        ris = RemoteInstanceState.fetchForUpdate(session, instanceId);
                    }
                    CommonInstanceRecord old = ris.getCir();
                    // The stored record is combined with the incoming one by mergeSlaveCirUpdate,
                    // and the merged result is what gets saved.
                    CommonInstanceRecord cirnew = RemoteInstanceState.mergeSlaveCirUpdate(old, cir);
                    ris.reportRemoteInstanceStatus(cirnew);

                    // Report only when bootstrapActionLog is already prepared.
                    if (bootstrapActionLog != null) {
                        // The log receives the stored record and the record as reported, not the
                        // merged one.
                        bootstrapActionLog.onInstanceRecordUpdated(instanceId, old, cir);
                    }
                }
            });
        }
    }

    public void setDoShutDown() {
        localInstanceStateUpdater.setDoShutDown();
    }

    public void setLogPusherDone() {
        localInstanceStateUpdater.setLogPusherHasShutDown();
    }

    public void updateTerminationTime(long terminationTime) {
        // Uses a fresh updater built only from the connector, without the callback that
        // serviceStart attaches, so the bootstrap action log is not told of this change.
        LocalInstanceState.Updater updater = new LocalInstanceState.Updater(hibernateConnector);
        updater.setTerminationTime(terminationTime);
        log.info("setTerminationTime {}", terminationTime);
    }

    public void updateTerminationTime(String instanceId, long terminationTime) {
        // The remote-instance overload updates that instance's row under the remote state lock.
        synchronized (remoteInstanceStateTblLock) {
            RemoteInstanceState.updateTerminationTime(hibernateConnector, instanceId, terminationTime);
        }
    }

    public Map<String, SlaveRecord> fetchAllSlaveRecords() {
        return SlaveRecordDbRow.fetchAll(hibernateConnector);
    }

    @Override
    public List<StepEntity> fetchAllSteps() {
        return hibernateConnector.performTransaction(new FetchAllStepsTasks());
    }

    public List<StepEntity> fetchStepsByIds(final List<String> stepIds) {
        return hibernateConnector.performTransaction(new FetchStepsByIdsTasks(stepIds));
    }

    public Map<String, RemoteInstanceState> fetchAllRemoteInstanceState() {
        return RemoteInstanceState.fetchAll(hibernateConnector);
    }

    public void deleteSlaveRecords(List<String> instanceIds) {
        SlaveRecordDbRow.deleteRows(hibernateConnector, instanceIds);
    }

    public void deleteRemoteInstanceStateRecords(List<String> instanceIds) {
        synchronized (remoteInstanceStateTblLock) {
            // Deleting under the lock keeps this from interleaving with
            // updateSlaveInstanceRecords, which recreates missing rows.
            RemoteInstanceState.deleteRows(hibernateConnector, instanceIds);
        }
    }

    /**
     * update the InstanceJointState
     */
    public void updateInstanceJointState(String instanceId, InstanceJointState instanceJointState, long now) {
        synchronized (remoteInstanceStateTblLock) {
            RemoteInstanceState.updateInstanceJointState(hibernateConnector, instanceId, instanceJointState, now);
        }
    }

    @Override
    public void saveComponentInstanceAttempt(ComponentInstanceAttempt attempt) {
        ComponentInstanceAttemptEntity.put(hibernateConnector, attempt);
    }

    @Override
    public List<ComponentInstanceAttempt> fetchAllComponentInstanceAttempts() {
        return ComponentInstanceAttemptEntity.fetchAll(hibernateConnector);
    }

    @Override
    public void removeAllComponentInstanceAttempts() {
        ComponentInstanceAttemptEntity.removeAll(hibernateConnector);
    }

    @Override
    public StepEntity takeStep(final int executorId) {
        // Enforce serialization by allowing only one thread
        // in this critical section at a time.
        synchronized (StepEntity.class) {
            // Concurrent takeStep calls run one after another, so each TakeStepsTask sees what the
            // previous one committed.
            StepEntity entity =
                    hibernateConnector.performTransaction(new TakeStepsTask(executorId));
            return entity;
        }
    }

    @Override
    public void updateStep(final StepEntity step) {
        synchronized (StepEntity.class) {
            hibernateConnector.performTransaction(new Task<Void>() {
                @Override
                public Void execute(Session session) {
                    // session.update attaches the given entity to this session and writes its
                    // current fields over the stored row.
                    session.update(step);
                    return null;
                }
            });
        }
    }

    @Override
    public List<String> cancelPendingSteps() {
        synchronized (StepEntity.class) {
            List<String> cancelledSteps = hibernateConnector.performTransaction(new CancelPendingStepsTask());
            return cancelledSteps;
        }
    }

    @Override
    public int deleteSteps(List<String> encryptedStepIds) {
        synchronized (StepEntity.class) {
            Integer deletedCount = hibernateConnector.performTransaction(new DeleteStepsTask(encryptedStepIds));
            // The guard avoids joining the id list into a string when debug logging is off.
            if (log.isDebugEnabled())
                log.debug("deleteSteps requested for {}", Joiner.on(",").join(encryptedStepIds));
            // The deleted count can be lower than the number requested.
            log.info("Deleted {} steps, requested deletion for {} steps ", deletedCount, encryptedStepIds.size());
            return deletedCount;
        }
    }

    public int deleteAllSteps() {
        synchronized (StepEntity.class) {
            // The task built without ids deletes every step, as the log message states.
            Integer deletedCount = hibernateConnector.performTransaction(new DeleteStepsTask());
            log.info("Deleted {}(all) steps: ", deletedCount);
            return deletedCount;
        }
    }

    @Override
    public void put(String key, byte[] value) {
        LocalKeyValueStoreEntity.put(hibernateConnector, key, value);
    }

    @Override
    public byte[] get(String key) {
        return LocalKeyValueStoreEntity.get(hibernateConnector, key);
    }

    @Override
    public List<String> deleteUptoMarkerStep(String markerStepId) {
        // Starts empty; the task's result replaces it inside the lock, and logging happens after
        // the lock is released.
        List<String> deletedStepIds = Collections.emptyList();
        synchronized (StepEntity.class) {
            deletedStepIds = hibernateConnector.performTransaction(new EnforceStepMarkerTask(markerStepId));
        }
        // Logs only when at least one step was deleted.
        if (deletedStepIds.size() > 0) {
            log.info("Deleted {} steps upto markerStepId {}: {} ", deletedStepIds.size(), markerStepId, Joiner.on(",").join(deletedStepIds));
        }
        return deletedStepIds;
    }

    @Override
    public List<StepEntity> fetchAllSteps(int offset, int limit) {
        // Paged form of fetchAllSteps: it takes offset and limit, without the StepEntity lock.
        return hibernateConnector.performTransaction(new FetchAllStepsTasks(offset, limit));
    }

    @Override
    public void updateApplicationsConfiguration(ApplicationsConfiguration applicationsConfiguration) {
        // A null configuration is ignored, and any value already stored stays in place.
        if (applicationsConfiguration != null) {
            setLocalStateStoreValue(APPLICATIONS_CONFIGURATION, applicationsConfiguration.toBytes());
        }
    }

    @Override
    public ApplicationsConfiguration getApplicationsConfiguration() {
        byte[] data  = getLocalStateStoreValue(APPLICATIONS_CONFIGURATION);

        // Null or empty stored bytes yield null rather than a parsed configuration.
        if (!StateStoreUtils.isNullOrEmpty(data)) {
            return ApplicationsConfiguration.newInstance(data);
        }

        return null;
    }
}
