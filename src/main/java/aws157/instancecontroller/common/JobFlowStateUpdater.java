/*
 * Writes this instance's view of the job flow to files under basePath for other local readers. The
 * constructor writes instance.json once. After start(), a background thread calls update() every
 * two minutes until stop(). Each update reads instance group configurations, plus local, remote,
 * policy, step and slave records, through the HibernateConnector. It writes a pretty-printed JSON
 * summary and a protobuf text-format record, which the static getJobFlowState() parses back. The
 * static updateStep() writes one JSON file per step and does not depend on the update thread.
 */
package aws157.instancecontroller.common;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.client.UserData;
import aws157.instancecontroller.common.model.InstanceGroupConfigurationEntity;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.common.model.S3Policies;
import aws157.instancecontroller.master.model.RemoteInstanceState;
import aws157.instancecontroller.master.model.SlaveRecordDbRow;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.publicinfo.InstanceGroupState;
import aws157.instancecontroller.publicinfo.InstanceState;
import aws157.instancecontroller.publicinfo.JobFlowState;
import aws157.instancecontroller.publicinfo.StepState;
import aws157.instancecontroller.util.Ec2Metadata;
import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.HibernateConnector;
import aws157.instancecontroller.util.Stoppable;
import aws157.instancecontroller.util.userdata.UserDataProvider;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.protobuf.TextFormat;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobFlowStateUpdater implements Stoppable {
    private static Logger log = LoggerFactory.getLogger(JobFlowStateUpdater.class);

    /**
     * Absolute directory holding every file this class writes; the JSON and proto file names are
     * built by appending to it.
     */
    static final String basePath = "/emr/instance-controller/lib/info/";
    static final String stepBasePath = basePath + "/steps";
    static final String JobFlowJsonFile = basePath + "job-flow.json";
    static final String JobFlowStateProtoFile = basePath + "job-flow-state.txt";

    static Gson gson = (new GsonBuilder()).disableHtmlEscaping().setPrettyPrinting().create();

    /**
     * 1000 * 120 = 120,000 ms, i.e. two minutes between the end of one update and the start of the
     * next.
     */
    private static final long UPDATE_PERIOD_MILLS = 1000 * 120;

    /**
     * Volatile so the loop thread sees the write made by stop() on another thread without locking.
     */
    private volatile boolean shutdown = false;

    private HibernateConnector hibernateConnector;

    private Ec2Metadata ec2Metadata;
    private String thisInstanceId;
    private ExtraInstanceData extraInstanceData;
    /**
     * Converted once in the constructor and then reused by every writeJobFlowProtoFile call.
     */
    private InstanceControllerProtos.ExtraInstanceDataRecord extraInstanceDataRecord;

    public JobFlowStateUpdater(HibernateConnector hibernateConnector,
                               Ec2Metadata ec2Metadata, ExtraInstanceData extraInstanceData) {
        this.hibernateConnector = hibernateConnector;

        this.ec2Metadata = ec2Metadata;
        // Read once here and used later as the fallback master instance id.
        this.thisInstanceId = ec2Metadata.getInstanceId();

        this.extraInstanceData = extraInstanceData;
        this.extraInstanceDataRecord = ExtraInstanceData.convertToRecord(extraInstanceData);
        // instance.json is written only at construction, not on each update, so UserDataProvider
        // must already be able to supply user data when this object is built.
        writeInstanceFile();
    }

    /**
     * The first update runs as soon as the thread starts, with no initial delay. Any Exception
     * from update() is only logged, so a failed cycle does not end the loop and the next cycle
     * still runs.
     */
    private void runLoop() {
        while (!shutdown) {
            try {
                update();
            } catch (Exception e) {
                log.info("Exception ", e);
            }

            log.info("Sleeping for " + UPDATE_PERIOD_MILLS);
            try {
                // An interrupt from stop() ends this sleep early. The empty catch lets the loop
                // re-check shutdown and exit instead of waiting out the full two minutes.
                Thread.sleep(UPDATE_PERIOD_MILLS);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Created together with the object but run only once start() is called; calling start() a
     * second time makes Thread.start throw IllegalThreadStateException.
     */
    Thread thread = new Thread("JobFlowStateUpdater") {
        @Override
        public void run() {
            runLoop();
        }
    };

    public void start() {
        thread.start();
    }

    @Override
    public void stop(boolean join) throws InterruptedException {
        shutdown = true;
        thread.interrupt();
        if (join) {
            thread.join();
        }
    }

    /**
     * Records the instance group id from ExtraInstanceData and the isMaster flag from user data in
     * instance.json.
     */
    void writeInstanceFile() {
        UserData userData = UserDataProvider.getUserData();
        InstanceState instanceState = new InstanceState();
        instanceState.instanceGroupId = extraInstanceData.instanceGroupId;
        instanceState.isMaster = userData.isMaster;
        FileUtils.writeStringToFile(new File(basePath, "instance.json"), gson.toJson(instanceState));
    }

    /**
     * The configurations are fetched once and handed to both writers, so the JSON and proto files
     * describe the same list; the proto writer then does its own further database reads.
     */
    public void update() {
        List<InstanceControllerProtos.InstanceGroupConfiguration> instanceGroupConfigurations = InstanceGroupConfigurationEntity.fetchAll(hibernateConnector);
        writeJobFlowJsonFile(instanceGroupConfigurations);
        writeJobFlowProtoFile(instanceGroupConfigurations);
    }

    private void writeJobFlowJsonFile(List<InstanceControllerProtos.InstanceGroupConfiguration> instanceGroupConfigurations) {
    	JobFlowState jobFlowState = new JobFlowState();

    	jobFlowState.jobFlowId = extraInstanceData.jobFlowId;
        jobFlowState.jobFlowCreationInstant = extraInstanceData.jobFlowCreationInstant;
        jobFlowState.instanceCount = extraInstanceData.instanceCount;
        jobFlowState.masterInstanceId = extraInstanceData.masterInstanceId;
        // When ExtraInstanceData carries no master id, this instance's own id is reported as
        // master.
        if (jobFlowState.masterInstanceId == null) {
        	jobFlowState.masterInstanceId = thisInstanceId;
        }
        jobFlowState.masterPrivateDnsName = extraInstanceData.masterHost;
        jobFlowState.masterInstanceType = extraInstanceData.masterInstanceType;
        jobFlowState.slaveInstanceType = extraInstanceData.slaveInstanceType;
        
        // The version name is resolved through HadoopVersionInfo only when a version is present;
        // otherwise hadoopVersion stays unset in the JSON.
        if (extraInstanceData.hadoopVersion !=  null) {
        	jobFlowState.hadoopVersion = 
        	        HadoopVersionInfo.getHadoopVersionInfo(
        	                extraInstanceData.hadoopVersion).getVersionName();
        }

        jobFlowState.instanceGroups = Lists.newArrayList();
        for (InstanceControllerProtos.InstanceGroupConfiguration config : instanceGroupConfigurations) {
        	InstanceGroupState igState = new InstanceGroupState();
        	igState.instanceGroupId = config.getInstanceGroupId();
        	if (config.hasInstanceGroupName()) {
        		igState.instanceGroupName = config.getInstanceGroupName();
        	}

        	// "master" is matched ignoring case, while "core" and "task" must match exactly; any
        	// other role string leaves instanceRole unassigned.
        	if ("master".equalsIgnoreCase(config.getInstanceGroupRole())) {
        		igState.instanceRole = InstanceGroupState.InstanceRole.Master;
        	} else if ("core".equals(config.getInstanceGroupRole())) {
        		igState.instanceRole = InstanceGroupState.InstanceRole.Core;
        	} else if ("task".equals(config.getInstanceGroupRole())) {
        		igState.instanceRole = InstanceGroupState.InstanceRole.Task;
        	}

        	// Market type is set only when present and equal to on_demand or spot, ignoring case;
        	// any other value leaves it unassigned.
        	if (config.hasMarketType()) {
        		if ("on_demand".equalsIgnoreCase(config.getMarketType())) {
        			igState.marketType = InstanceGroupState.MarketType.OnDemand;
        		} else if ("spot".equalsIgnoreCase(config.getMarketType())) {
        			igState.marketType = InstanceGroupState.MarketType.Spot;
        		}
        	}
        	igState.instanceType = config.getInstanceType();
        	igState.requestedInstanceCount = config.getInstanceCount();
        	if (config.hasBidPrice()) {
        		igState.bidPrice = config.getBidPrice();
        	}
        	jobFlowState.instanceGroups.add(igState);
        }
        
        FileUtils.writeStringToFileSwap(gson.toJson(jobFlowState), JobFlowJsonFile);
    }

    private void writeJobFlowProtoFile(List<InstanceControllerProtos.InstanceGroupConfiguration> instanceGroupConfigurations) {
        // The record is assembled in this order: extra instance data, group configurations, local
        // instance, remote instances, policies, step entities and slave records.
        InstanceControllerProtos.JobFlowStateRecord.Builder rb =
                InstanceControllerProtos.JobFlowStateRecord.newBuilder();

        // Extra instance data
        rb.setExtraInstanceData(extraInstanceDataRecord);

        for (InstanceControllerProtos.InstanceGroupConfiguration v : instanceGroupConfigurations) rb.addInstanceGroupConfig(v);

        // Local instance data
        LocalInstanceState localInstance = LocalInstanceState.fetch(hibernateConnector);
        rb.setLocalInstance(localInstance.getCir());

        // Remote instances data
        HashMap<String,RemoteInstanceState> remoteInstances = RemoteInstanceState.fetchAll(hibernateConnector);
        // Captured once so every remote duration shares one reference point. For example, with now
        // = 10,000 ms and a last check-in at 4,000 ms, the last-check-in duration is 6,000 ms.
        long now = System.currentTimeMillis();
        for (RemoteInstanceState remoteInstance : remoteInstances.values()) {
            InstanceControllerProtos.RemoteInstanceRecord.Builder rir =
                    InstanceControllerProtos.RemoteInstanceRecord.newBuilder();
            rir.setInstanceId(remoteInstance.getInstanceId());
            rir.setDurationSinceInitialInstanceControllerCheckIn(now - remoteInstance.getInitialInstanceControllerCheckInInstant().getMillis());
            rir.setDurationSinceLastInstanceControllerCheckIn(now - remoteInstance.getLastInstanceControllerCheckInInstant().getMillis());
            rir.setCommon(remoteInstance.getCir());
            rir.setPrivateDnsName(remoteInstance.getPrivateDnsName());
            rir.setPrivateIp(remoteInstance.getPrivateIp());
            rir.setLastInstanceControllerCheckInInstant(remoteInstance.getLastInstanceControllerCheckInInstant().getMillis());
            rir.setInitialInstanceControllerCheckInInstant(remoteInstance.getInitialInstanceControllerCheckInInstant().getMillis());
            rb.addRemoteInstances(rir);
        }

        // Policies
        List<InstanceControllerProtos.SignedPolicy> policies = S3Policies.fetchAll(hibernateConnector);
        for (InstanceControllerProtos.SignedPolicy sp : policies) {
            rb.addPolicies(sp);
        }

        // Step entities
        List<StepEntity> entities = StepEntity.fetchAll(hibernateConnector);
        for (StepEntity e : entities) {
            InstanceControllerProtos.StepEntityRecord.Builder sb = InstanceControllerProtos.StepEntityRecord.newBuilder();
            sb.setSequence(e.getStepId());
            sb.setStep(e.getStep());
            sb.setStepRecord(e.getStepRecord());
            if (e.getDataTransferStatus() != null) {
                sb.setDataTransferStatus(e.getDataTransferStatus());
            }
            rb.addStepEntities(sb);
        }

        // Slave records
        HashMap<String,InstanceControllerProtos.SlaveRecord> srs = SlaveRecordDbRow.fetchAll(hibernateConnector);
        // HashMap gives no defined order, so the order of slave records in the file can differ
        // between updates even when the data is the same.
        rb.addAllSlaveRecords(srs.values());

        // Text format keeps the file human-readable and is what getJobFlowState parses back with
        // TextFormat.merge.
        writeJobFlowStateProtoFile(TextFormat.printToString(rb.build()));
    }

    /**
     * Static so it can be called without a running updater. A new SimpleDateFormat is made on each
     * call, so no formatter is shared between threads.
     */
    public static void writeJobFlowStateProtoFile(String content) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String dayFile = JobFlowStateProtoFile + "." + dateFormat.format(new Date());
        DateTime dt = new DateTime();
        // Keep a dated copy, written during the last hour of the day.
        if (dt.getHourOfDay() == 23) {
            FileUtils.writeStringToFileSwap(content, dayFile);
        }

        // Write a file every update circle.
        FileUtils.writeStringToFileSwap(content, JobFlowStateProtoFile);
    }

    /**
     * The step id is narrowed with intValue and also names the output file, as <id>.json under
     * stepBasePath. Type is always set to HadoopJarStep, whatever the step contains.
     */
    public static void updateStep(StepEntity stepEntity, List<String> createdJobs) {
    	InstanceControllerProtos.Step step = stepEntity.getStep();
    	InstanceControllerProtos.StepRecord record = stepEntity.getStepRecord();

    	StepState stepState = new StepState();
    	stepState.id = stepEntity.getStepId().intValue();
        stepState.type = StepState.Type.HadoopJarStep;
    	stepState.jar = step.getJar();
    	stepState.mainClass = step.getMainClass();
    	stepState.args = step.getArgList();
    	stepState.state = record.getState();
    	// Start and end are null when the record has no instant, so Gson leaves them out of the
    	// JSON by default.
    	stepState.startDateTime = record.hasStartInstant() ? record.getStartInstant() : null;
    	stepState.endDateTime = record.hasEndInstant() ? record.getEndInstant() : null;
    	stepState.createdJobs = createdJobs;

    	File file = new File(stepBasePath, stepState.id + ".json");
    	// A failed write is logged and not rethrown, so the caller keeps going without the step
    	// file.
    	try {
            FileUtils.writeStringToFile(file, gson.toJson(stepState));
    	} catch (Exception e) {
    		log.error("Error writing step info file " + file, e);
    	}
    }

    /**
     * Returns null both when the file is missing and when reading or parsing fails, so callers
     * must treat null as "no usable state" rather than as an error.
     */
    public static InstanceControllerProtos.JobFlowStateRecord getJobFlowState() {
        try {
            if (!FileUtils.fileExists(JobFlowStateProtoFile)) {
                log.info("Can not find file {}", JobFlowStateProtoFile);
                return null;
            }
            String content = FileUtils.readFileAsString(JobFlowStateProtoFile);
            InstanceControllerProtos.JobFlowStateRecord.Builder rb = InstanceControllerProtos.JobFlowStateRecord.newBuilder();
            TextFormat.merge(content, rb);
            return rb.build();
        } catch (Exception ex) {
            log.info("Invalid JobFlowStateProtoFile {}", JobFlowStateProtoFile, ex);
            return null;
        }
    }
}
