/*
 * Periodically snapshots the instance controller's view of the job flow into files under a base
 * directory. On each update it reads the instance group configurations from the DAO once and
 * writes them as pretty-printed JSON together with fields from the extra instance data. It then
 * builds a text-format protobuf record that combines the same groups with local and remote
 * instance state, signed policies, steps and slave records. At startup it writes instance.json for
 * this instance, and each updateStep call writes one JSON file per step. getJobFlowState parses
 * the protobuf text file back into a record.
 */
package aws157.instancecontroller.server;

import aws157.instancecontroller.InstanceControllerProtos.ExtraInstanceDataRecord;
import aws157.instancecontroller.InstanceControllerProtos.InstanceGroupConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.JobFlowStateRecord;
import aws157.instancecontroller.InstanceControllerProtos.RemoteInstanceRecord;
import aws157.instancecontroller.InstanceControllerProtos.SignedPolicy;
import aws157.instancecontroller.InstanceControllerProtos.SlaveRecord;
import aws157.instancecontroller.InstanceControllerProtos.Step;
import aws157.instancecontroller.InstanceControllerProtos.StepEntityRecord;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.client.UserData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.HadoopVersionInfo;
import aws157.instancecontroller.common.model.LocalInstanceState;
import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.master.model.RemoteInstanceState;
import aws157.instancecontroller.master.model.StepEntity;
import aws157.instancecontroller.publicinfo.InstanceGroupState;
import aws157.instancecontroller.publicinfo.InstanceGroupState.InstanceRole;
import aws157.instancecontroller.publicinfo.InstanceState;
import aws157.instancecontroller.publicinfo.JobFlowState;
import aws157.instancecontroller.publicinfo.StepState;
import aws157.instancecontroller.service.SingleThreadedService;
import aws157.instancecontroller.util.Ec2Metadata;
import aws157.instancecontroller.util.FileUtils;
import aws157.instancecontroller.util.userdata.UserDataProvider;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.protobuf.TextFormat;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobFlowStateUpdaterService extends SingleThreadedService implements JobFlowStateUpdater {

	private static Logger log = LoggerFactory.getLogger(JobFlowStateUpdaterService.class);
	
	/**
	 * Default file names used by the shorter constructor; they are resolved under the base path.
	 */
	private static final String DEFAULT_JOB_FLOW_FILE = "job-flow.json";
	private static final String DEFAULT_JOB_FLOW_STATE_FILE = "job-flow-state.txt";

	private final String basePath;
	private final String stepBasePath;
	private final String jobFlowJsonFile;
	private final String jobFlowStateProtoFile;

	/**
	 * HTML escaping is disabled, so characters such as < and = stay literal in the written JSON
	 * instead of becoming unicode escapes.
	 */
	private static Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

	/**
	 * 120000 ms is two minutes; it is passed to the SingleThreadedService constructor along with
	 * the service name.
	 */
	private static final long UPDATE_PERIOD_MILLS = 120000;

	private final InstanceControllerDAO instanceControllerDAO;

	
	/**
	 * Takes the base path from the application properties and uses the default JSON and protobuf
	 * file names.
	 */
	public JobFlowStateUpdaterService(Context context, InstanceControllerDAO instanceControllerDAO) {
		this(context, instanceControllerDAO, context.getApplicationProperties().getJobFlowStateUpdaterBasePath(), DEFAULT_JOB_FLOW_FILE,
				DEFAULT_JOB_FLOW_STATE_FILE);
	}

	public JobFlowStateUpdaterService(Context context, InstanceControllerDAO instanceControllerDAO, String basePath, 
			String jobFlowFileName, String jobFlowStateFileName) {
		super("JobFlowStateUpdater", UPDATE_PERIOD_MILLS);

		this.instanceControllerDAO = instanceControllerDAO;
		setContext(context);

		this.basePath = basePath;
		// For basePath "/x" the paths become "/x/steps", "/x/job-flow.json" and
		// "/x/job-flow-state.txt".
		this.stepBasePath = basePath + "/steps";
		this.jobFlowJsonFile = basePath + "/" + jobFlowFileName;
		this.jobFlowStateProtoFile = basePath + "/" + jobFlowStateFileName;
		
	}


	private Ec2Metadata getEc2Metadata() {
		return getContext().getEc2Metadata();
	}

	/**
	 * Returns null when the context has no EC2 metadata; writeJobFlowJsonFile uses it only as the
	 * fallback master id.
	 */
	private String getMyInstanceId() {
		if (getEc2Metadata() != null) {
			return getEc2Metadata().getInstanceId();
		}

		return null;
	}

	private ExtraInstanceData getExtraInstanceData() {
		return getContext().getExtraInstanceData();
	}

	/**
	 * Returns null when the context has no extra instance data; otherwise it converts that data to
	 * its protobuf record form.
	 */
	private ExtraInstanceDataRecord getExtraInstanceDataRecord() {
		ExtraInstanceDataRecord eir = null;

		if (getExtraInstanceData() != null) {
			eir = ExtraInstanceData.convertToRecord(getExtraInstanceData());
		}

		return eir;
	}

	/**
	 * Exceptions from update are not caught here, so they propagate to the service framework
	 * through the throws clause.
	 */
	@Override
	protected boolean serviceWork() throws Exception {
		update();
		return true;
	}

	/**
	 * The superclass initialisation runs first, and then the instance file is written once before
	 * any periodic work.
	 */
	@Override
	protected void serviceInit(Context context) throws Exception {
		super.serviceInit(context);
		writeInstanceFile();
	}

	/**
	 * Requires extra instance data in the context, because the group id is read from it without a
	 * null check.
	 */
	void writeInstanceFile() {
		UserData userData = UserDataProvider.getUserData();
		InstanceState instanceState = new InstanceState();
		instanceState.instanceGroupId = getContext().getExtraInstanceData().instanceGroupId;
		instanceState.isMaster = userData.isMaster;

		FileUtils.writeStringToFile(new File(basePath, "instance.json"), gson.toJson(instanceState));
	}

	/**
	 * Both writers receive the same list, so the JSON and protobuf files describe the same set of
	 * groups from one DAO read.
	 */
	void update() {
		List<InstanceGroupConfiguration> instanceGroupConfigurations = instanceControllerDAO
				.getAllInstanceGroupConfigurations();

		writeJobFlowJsonFile(instanceGroupConfigurations);
		writeJobFlowProtoFile(instanceGroupConfigurations);
	}

	private void writeJobFlowJsonFile(List<InstanceGroupConfiguration> instanceGroupConfigurations) {
		JobFlowState jobFlowState = new JobFlowState();
		ExtraInstanceData extraInstanceData = getExtraInstanceData();
		jobFlowState.jobFlowId = extraInstanceData.jobFlowId;
		jobFlowState.jobFlowCreationInstant = extraInstanceData.jobFlowCreationInstant;
		jobFlowState.instanceCount = extraInstanceData.instanceCount;
		jobFlowState.masterInstanceId = extraInstanceData.masterInstanceId;
		// If the extra data carries no master id, this instance's own EC2 id is used, or null when
		// no metadata is present either.
		if (jobFlowState.masterInstanceId == null)
			jobFlowState.masterInstanceId = getMyInstanceId();
		jobFlowState.masterPrivateDnsName = extraInstanceData.masterHost;
		jobFlowState.masterInstanceType = extraInstanceData.masterInstanceType;
		jobFlowState.slaveInstanceType = extraInstanceData.slaveInstanceType;

		// The raw version is mapped to its version name only when present; otherwise hadoopVersion
		// stays unset.
		if (extraInstanceData.hadoopVersion != null) {
			jobFlowState.hadoopVersion = HadoopVersionInfo.getHadoopVersionInfo(extraInstanceData.hadoopVersion)
					.getVersionName();
		}

		jobFlowState.instanceGroups = Lists.newArrayList();

		for (InstanceGroupConfiguration config : instanceGroupConfigurations) {
			InstanceGroupState igState = new InstanceGroupState();
			igState.instanceGroupId = config.getInstanceGroupId();
			if (config.hasInstanceGroupName()) {
				igState.instanceGroupName = config.getInstanceGroupName();
			}
			// "master" is matched case-insensitively, but "core" and "task" must match exactly;
			// for example "Core" leaves instanceRole unset.
			if ("master".equalsIgnoreCase(config.getInstanceGroupRole())) {
				igState.instanceRole = InstanceRole.Master;
			} else if ("core".equals(config.getInstanceGroupRole())) {
				igState.instanceRole = InstanceRole.Core;
			} else if ("task".equals(config.getInstanceGroupRole())) {
				igState.instanceRole = InstanceRole.Task;
			}

			// Only "on_demand" and "spot" are recognised, in any case; any other value leaves
			// marketType unset.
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

		// Written with the swap variant of FileUtils, as the protobuf file is, while instance.json
		// and step files use writeStringToFile.
		FileUtils.writeStringToFileSwap(gson.toJson(jobFlowState), jobFlowJsonFile);
	}

	private void writeJobFlowProtoFile(List<InstanceGroupConfiguration> instanceGroupConfigurations) {

		JobFlowStateRecord.Builder rb = JobFlowStateRecord.newBuilder();
		// The record is null when there is no extra instance data.
		rb.setExtraInstanceData(getExtraInstanceDataRecord());

		for (InstanceGroupConfiguration instanceGroupConfiguration : instanceGroupConfigurations) {
			rb.addInstanceGroupConfig(instanceGroupConfiguration);
		}

		LocalInstanceState localInstance = instanceControllerDAO.fetchLocalInstanceState();
		rb.setLocalInstance(localInstance.getCir());

		Map<String, RemoteInstanceState> remoteInstances = instanceControllerDAO.fetchAllRemoteInstanceState();
		// Reading the clock once gives every remote instance the same reference time. For example,
		// a first check-in 10000 ms ago and a last check-in 2000 ms ago give durations of 10000
		// and 2000.
		long now = System.currentTimeMillis();

		for (RemoteInstanceState remoteInstance : remoteInstances.values()) {
			RemoteInstanceRecord.Builder rir = RemoteInstanceRecord.newBuilder();

			rir.setInstanceId(remoteInstance.getInstanceId());
			rir.setDurationSinceInitialInstanceControllerCheckIn(
					now - remoteInstance.getInitialInstanceControllerCheckInInstant().getMillis());
			rir.setDurationSinceLastInstanceControllerCheckIn(
					now - remoteInstance.getLastInstanceControllerCheckInInstant().getMillis());
			rir.setCommon(remoteInstance.getCir());
			rir.setPrivateDnsName(remoteInstance.getPrivateDnsName());
			rir.setPrivateIp(remoteInstance.getPrivateIp());
			// The absolute check-in instants are stored as epoch milliseconds alongside the
			// derived durations, so readers can recompute the durations for a later time.
			rir.setLastInstanceControllerCheckInInstant(
					remoteInstance.getLastInstanceControllerCheckInInstant().getMillis());
			rir.setInitialInstanceControllerCheckInInstant(
					remoteInstance.getInitialInstanceControllerCheckInInstant().getMillis());

			rb.addRemoteInstances(rir);
		}

		List<SignedPolicy> policies = instanceControllerDAO.getAllSignedPolicies();
		for (SignedPolicy sp : policies) {
			rb.addPolicies(sp);
		}

		List<StepEntity> entities = instanceControllerDAO.fetchAllSteps();
		for (StepEntity e : entities) {
			StepEntityRecord.Builder sb = StepEntityRecord.newBuilder();
			// The step id is stored as the record's sequence number.
			sb.setSequence(e.getStepId());
			sb.setStep(e.getStep());
			sb.setStepRecord(e.getStepRecord());
			// Protobuf setters reject null, so the transfer status is set only when the entity has
			// one.
			if (e.getDataTransferStatus() != null) {
				sb.setDataTransferStatus(e.getDataTransferStatus());
			}
			rb.addStepEntities(sb);
		}

		Map<String, SlaveRecord> srs = instanceControllerDAO.fetchAllSlaveRecords();
		// Only the map values are kept; the keys are not written to the record.
		rb.addAllSlaveRecords(srs.values());

		// TextFormat output is what getJobFlowState parses back with TextFormat.merge.
		writeJobFlowStateProtoFile(TextFormat.printToString(rb.build()));
	}

	private void writeJobFlowStateProtoFile(String content) {

		// The day file's date suffix comes from the current date in the default time zone, in
		// yyyy-MM-dd form.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String dayFile = jobFlowStateProtoFile + "." + dateFormat.format(new Date());

		// keep a per-day copy, written during the last hour of the day
		DateTime dt = new DateTime();
		// Each update that runs during hour 23 overwrites the same day file, so it ends up holding
		// the last snapshot taken before midnight.
		if (dt.getHourOfDay() == 23) {
			FileUtils.writeStringToFileSwap(content, dayFile);
		}

		// The main file is rewritten on every call, whatever the hour.
		FileUtils.writeStringToFileSwap(content, jobFlowStateProtoFile);
	}

	@Override
	public void updateStep(StepEntity stepEntity, List<String> createdJobs) {
		Step step = stepEntity.getStep();
		StepRecord record = stepEntity.getStepRecord();

		StepState stepState = new StepState();
		// The id is narrowed to int and also names the file; for example, step 7 is written to
		// steps/7.json.
		stepState.id = stepEntity.getStepId().intValue();
		// Every step is reported as a Hadoop jar step, whatever the definition holds.
		stepState.type = StepState.Type.HadoopJarStep;
		stepState.jar = step.getJar();
		stepState.mainClass = step.getMainClass();
		stepState.args = step.getArgList();

		stepState.state = record.getState();
		
		// Missing instants become null, and Gson omits null fields by default, so those keys are
		// absent from the JSON.
		stepState.startDateTime = record.hasStartInstant() ? record.getStartInstant() : null;
		stepState.endDateTime = record.hasEndInstant() ? record.getEndInstant() : null;

		stepState.createdJobs = createdJobs;

		File file = new File(stepBasePath, stepState.id + ".json");
		try {
			FileUtils.writeStringToFile(file, gson.toJson(stepState));
		} catch (Exception e) {
			log.error("Error writing step info file " + file, e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see aws157.instancecontroller.server.JobFlowStateUpdater#
	 * getJobFlowState()
	 */
	@Override
	public JobFlowStateRecord getJobFlowState() {
		// Returns null both when the file is missing and when it cannot be read or parsed; only
		// the log message tells the two cases apart.
		try {
			if (!FileUtils.fileExists(jobFlowStateProtoFile)) {
				log.info("Can not find file {}", jobFlowStateProtoFile);
				return null;
			}
			String content = FileUtils.readFileAsString(jobFlowStateProtoFile);
			JobFlowStateRecord.Builder rb = JobFlowStateRecord.newBuilder();
			// Merging into a fresh builder yields exactly the fields parsed from the text.
			TextFormat.merge(content, rb);
			return rb.build();
		} catch (Exception ex) {
			log.info("Invalid JobFlowStateProtoFile {}", jobFlowStateProtoFile, ex);
			return null;

		}
	}
}
