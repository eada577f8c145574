/*
 * Persists one step as a database row: the step definition and its execution record are stored as
 * protobuf bytes, while the id, state, executor id and heartbeat are copied into plain, partly
 * indexed columns so rows can be queried without decoding. Every state change follows one pattern:
 * decode the current record with getStepRecord, copy it into a builder, set the state and
 * timestamps, then pass the result to setStepRecord, which re-serializes it and refreshes the
 * plain columns. Any code that changes the record must go through setStepRecord, or the columns
 * drift from the bytes. Static helpers build default PENDING steps and entities, and fetchAll
 * loads every row in one transaction.
 */
package aws157.instancecontroller.master.model;

import aws157.instancecontroller.InstanceControllerProtos.DataTransferStatus;
import aws157.instancecontroller.InstanceControllerProtos.Step;
import aws157.instancecontroller.InstanceControllerProtos.StepEntityRecord;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord.StepState;
import aws157.instancecontroller.util.HibernateConnector;

import com.amazon.emrloganalytics.common.model.RootCause;
import com.google.common.base.Joiner;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;
import com.google.protobuf.UninitializedMessageException;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.annotations.Index;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The step execution entity that will be persisted to and fetched
 * from the db.
 */
@Entity
public class StepEntity  {

    private static final Logger log = LoggerFactory.getLogger(StepEntity.class);

    /**
     * The step sequence number that determines the order in which it was added.
     */
    @Id
    @Column(updatable = false)
    @GeneratedValue(strategy = GenerationType.AUTO)
    Long stepId;

    /**
     * Copied from Step.getId and declared unique and non-null; the add and cancel activities query
     * this column to skip steps that already exist.
     */
    @Column(updatable = false, unique = true, nullable = false, length = 255)
    @Index(name = "StepUidIndex")
    String encodedStepId;

    /**
     * Copied from the record's executor id only when the record has one; otherwise it keeps its
     * previous value, which is null on a new entity.
     */
    @Column(updatable = true)
    @Index(name = "ExecutorIdIndex")
    private Integer executorId;

    /**
     * Epoch milliseconds of the last heartbeat, copied from the record the same way; most state
     * setters below stamp it with System.currentTimeMillis.
     */
    @Column(updatable = true)
    private Long heartbeatInstant;

    /**
     * The serialized Step data
     */
    @Column(updatable = false, nullable = false, length = 16384)
    byte[] encodedStep;

    /**
     * The state of the StepRecord when it is serialized.
     * Kept in its own indexed column so steps can be queried by state.
     */
    @Column(updatable = true, unique = false, nullable = false)
    @Index(name="StepStateIndex")
    StepRecord.StepState encodedStepRecordState;

    /**
     * The serialized Step Execution data
     */
    @Column(updatable = true, nullable = false, length = 16384)
    byte[] encodedStepRecord;

    /**
     * The serialized data transfer status of the step.
     */
    @Column(updatable = true, nullable = true)
    byte[] encodedDataTransferStatus;



    // Builds the entity from a full entity record.
    public StepEntity(StepEntityRecord entityRecord) {
        // The record goes through setStepRecord so the state, executor and heartbeat columns
        // match the bytes.
        stepId = entityRecord.getSequence();
        encodedStepId = entityRecord.getStep().getId();
        encodedStep = entityRecord.getStep().toByteArray();
        setStepRecord(entityRecord.getStepRecord());
        // A record with no status set yields the protobuf default, whose bytes can be empty;
        // getDataTransferStatus treats empty bytes as absent.
        encodedDataTransferStatus = entityRecord.getDataTransferStatus().toByteArray();
    }

    // Empty constructor required by Hibernate
    public StepEntity() {
    }

    /**
     * Creates the entity that needs to be persisted. No stepId is set; the step
     * starts with a default PENDING record.
     */
    public StepEntity(Step step) {
        // stepId stays null here; with GenerationType.AUTO, Hibernate assigns it when the entity
        // is saved.
        encodedStepId = step.getId();
        encodedStep = step.toByteArray();
        setStepRecord(defaultStepRecordInstance(step.getId()));
    }

    // Creates the entity with a known stepId and a default PENDING record.
    public StepEntity(Step step, long stepId) {
        encodedStepId = step.getId();
        encodedStep = step.toByteArray();
        setStepRecord(defaultStepRecordInstance(step.getId()));
        this.stepId = stepId;
    }

    public Long getStepId() {
        return stepId;
    }

    public String getEncodedStepId() {
        return encodedStepId;
    }

    /**
     * Decodes a fresh Step on every call; build() enforces protobuf required fields, and a
     * decoding failure is rethrown unchecked.
     */
    public Step getStep() {
        try {
            return Step.newBuilder().mergeFrom(encodedStep).build();
        } catch (InvalidProtocolBufferException e) {
            throw new RuntimeException("Unable to decode encodedStep", e);
        }
    }

    /**
     * Each call decodes anew, so the returned record is a snapshot; changing it has no effect
     * until it is passed back through setStepRecord.
     */
    public StepRecord getStepRecord() {
        try {
            return StepRecord.newBuilder().mergeFrom(encodedStepRecord).build();
        } catch (InvalidProtocolBufferException e) {
            throw new RuntimeException("Unable to decode encodedStepRecord", e);
        }
    }

    /**
     * State is always overwritten, but executor id and heartbeat are overwritten only when
     * present, so a record without them leaves the previous column values in place.
     */
    public void setStepRecord(StepRecord stepRecord) {
        // keep the indexed columns in sync with the serialized record
        this.encodedStepRecord = stepRecord.toByteArray();
        this.encodedStepRecordState = stepRecord.getState();
        if (stepRecord.hasExecutorId()) {
            executorId = stepRecord.getExecutorId();
        }
        if (stepRecord.hasHeartbeatInstant()) {
            heartbeatInstant = stepRecord.getHeartbeatInstant();
        }
    }

    @Deprecated
    public void setDataTransferStatus(DataTransferStatus dts) {
        encodedDataTransferStatus = dts.toByteArray();
    }

    @Deprecated
    @Transient
    public DataTransferStatus getDataTransferStatus() {
        // Null or empty bytes mean no status was stored, as for an entity built from a Step alone,
        // whose constructors never set this field.
        if (encodedDataTransferStatus == null || encodedDataTransferStatus.length == 0) {
            return null;
        }
        try {
            return DataTransferStatus.newBuilder().mergeFrom(encodedDataTransferStatus).build();
        } catch (InvalidProtocolBufferException e) {
            throw new RuntimeException("Unable to decode DataTransferStatus", e);
        } catch (UninitializedMessageException ex) {
            // stored data may lack required fields
            log.info("Unexpected invalid encodedDataTransferStatus", ex);
            return null;
        }
    }

    /**
     * Moves the record to STARTING and refreshes the heartbeat; the start instant is left for
     * setProcessStart or setChildStart.
     */
    public void setStarting() {
        StepRecord.Builder stepRecord = StepRecord.newBuilder(getStepRecord());
        stepRecord.setHeartbeatInstant(System.currentTimeMillis());
        stepRecord.setState(StepState.STARTING);
        setStepRecord(stepRecord.build());
    }

    public void setProcessStart() {
        StepRecord.Builder stepRecord = StepRecord.newBuilder(getStepRecord());
        // One timestamp is shared by the start instant and the heartbeat, so both hold the same
        // millisecond.
        long ts = System.currentTimeMillis();
        stepRecord.setStartInstant(ts);
        stepRecord.setHeartbeatInstant(ts);
        stepRecord.setState(StepState.RUNNING);
        setStepRecord(stepRecord.build());
    }

    // Set status to running after forking child process
    public void setChildStart(int childPid, long startTime) {
        StepRecord.Builder stepRecord = StepRecord.newBuilder(getStepRecord());
        stepRecord.setState(StepState.RUNNING);
        stepRecord.setPid(childPid);
        stepRecord.setStartInstant(startTime);
        // The heartbeat uses the current time while the start instant is the caller's startTime,
        // so the two can differ.
        stepRecord.setHeartbeatInstant(System.currentTimeMillis());
        setStepRecord(stepRecord.build());
    }

    public void setProcessEnd(StepRecord.StepState stepState) {
        setProcessEnd(stepState, null);
    }

    public void setProcessEnd(StepRecord.StepState stepState,
                              RootCause rootCause) {
        // Only RUNNING is rejected; any other state, including PENDING or STARTING, is accepted as
        // an end state and gets an end instant.
        if (stepState == StepState.RUNNING) {
            throw new RuntimeException("Attempt to end process with executing state. State: " + stepState);
        }
        StepRecord.Builder stepRecord = StepRecord.newBuilder(getStepRecord());
        long ts = System.currentTimeMillis();
        stepRecord.setEndInstant(ts);
        stepRecord.setHeartbeatInstant(ts);
        stepRecord.setState(stepState);
        // Root-cause details are written only for FAILED, and a rootCause passed with any other
        // state is ignored. Null or empty strings are skipped, so an existing value in the record
        // is kept rather than cleared.
        if (rootCause != null && stepState == StepState.FAILED) {
            String stepFailureReason = rootCause.getStepFailureReason();
            String stackTraceMessage = rootCause.getStackTraceMessage();
            String logFilePath = rootCause.getLogFilePath();
            if (!StringUtils.isEmpty(stepFailureReason)) {
                stepRecord.setStepFailureReason(stepFailureReason);
            }
            if (!StringUtils.isEmpty(stackTraceMessage)) {
                stepRecord.setStackTrace(stackTraceMessage);
            }
            if (!StringUtils.isEmpty(logFilePath)) {
                stepRecord.setLogFilePath(logFilePath);
            }
            log.info("stepFailureReason: {} stackTrace: {} logFilePath: {}",
                    rootCause.getStepFailureReason(), rootCause.getStackTraceMessage(), rootCause.getLogFilePath());
        }
        setStepRecord(stepRecord.build());
    }

    /**
     * Unlike setProcessEnd, no end instant is set; only the given state and the heartbeat change.
     */
    public void setProcessCancel(StepRecord.StepState stepState) {
        StepRecord.Builder stepRecord = StepRecord.newBuilder(getStepRecord());
        stepRecord.setState(stepState);
        stepRecord.setHeartbeatInstant(System.currentTimeMillis());
        setStepRecord(stepRecord.build());
    }

    /**
     * Assigning an executor also counts as a heartbeat, and setStepRecord updates both the record
     * and the executorId column.
     */
    public void setExecutorId(int executorId) {
        StepRecord.Builder stepRecord = StepRecord.newBuilder(getStepRecord());
        stepRecord.setExecutorId(executorId);
        stepRecord.setHeartbeatInstant(System.currentTimeMillis());
        setStepRecord(stepRecord.build());
    }

    /**
     * Reads the column copy, not the record; it stays null until a record carrying an executor id
     * has been set.
     */
    public Integer getExecutorId() {
        return executorId;
    }

    public void setHeartbeatInstant(long heartbeatInstant) {
        StepRecord.Builder stepRecord = StepRecord.newBuilder(getStepRecord());
        stepRecord.setHeartbeatInstant(heartbeatInstant);
        setStepRecord(stepRecord.build());
    }

    public Long getHeartbeatInstant() {
        return heartbeatInstant;
    }

    public String prettyPrint() {
        // The step text is followed by the trimmed record text, then every line is indented by two
        // spaces. For example, if the step prints as "a\n" and the trimmed record as "b\nc", the
        // result is "  a\n  b\n  c".
        String v = TextFormat.printToString(getStep()) + TextFormat.printToString(getStepRecord()).trim();
        return "  " + Joiner.on("\n  ").join(v.split("\\n"));
    }

    @Override
    public String toString() {
        return prettyPrint();
    }

    /**
     * Holds only the id and PENDING state, with no executor or heartbeat, so setStepRecord leaves
     * those columns at their previous values.
     */
    public static StepRecord defaultStepRecordInstance(String id) {
        return StepRecord.newBuilder()
                .setId(id)
                .setState(StepRecord.StepState.PENDING).build();
    }

    /**
     * Placeholder main class and jar with ignoreFailure off; only the id varies between calls.
     */
    public static Step defaultStepInstance(String id) {
        Step.Builder step = Step.newBuilder();
        step.setId(id);
        step.setMainClass("aws157.instanceController.EchoMain");
        step.setJar("s3://public/public.jar");
        step.setIgnoreFailure(false);
        return step.build();
    }

    public static StepEntity defaultInstance(String id) {
        StepEntity stepEntity = new StepEntity(defaultStepInstance(id));
        stepEntity.setStepRecord(StepRecord.newBuilder()
                .setId(id)
                .setState(StepRecord.StepState.PENDING).build());
        return stepEntity;
    }

    @Deprecated
    public static List<StepEntity> fetchAll(HibernateConnector hibernateConnector) {
        final List<StepEntity> output = new ArrayList<StepEntity>();
        // Rows are collected into a list created outside the work unit, because run returns void.
        hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
            @Override
            public void run(Session session) {
                List<StepEntity> items = session.createCriteria(StepEntity.class).list();
                output.addAll(items);
            }
        });
        return output;
    }
}
