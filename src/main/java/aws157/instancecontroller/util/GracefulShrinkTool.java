/*
 * Runs an endless monitoring loop under a lock file. Each cycle waits up to 15 seconds for an
 * edited instance-group override file, then rebuilds a joint view of the cluster's instances from
 * the job flow state, HDFS datanode statuses, and YARN node and running-app lists. Unless the tool
 * is read-only, it then asks GracefulShrink for a plan and executes it. Per-group override files
 * in /home/hadoop/ictool/ are seeded from the job flow's group configurations and parsed back as
 * text-format protobufs for the shrinker. The modification times recorded on each refresh are the
 * baseline the wait compares against.
 */
package aws157.instancecontroller.util;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.client.ExtraInstanceData;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.GracefulShrink;
import aws157.instancecontroller.common.HadoopConnector;
import aws157.instancecontroller.common.InstanceJointStatusMap;
import aws157.instancecontroller.common.JobFlowStateUpdater;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.ResourceManagerClient;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.ResourceManagerWebService;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.AppsResponse;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.model.NodesResponse;
import aws157.instancecontroller.master.model.RemoteInstanceState;

import com.google.common.base.Stopwatch;
import com.google.protobuf.TextFormat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GracefulShrinkTool {

	private static Logger logger = LoggerFactory.getLogger(GracefulShrinkTool.class);
	
	int cycle = 0;
	ResourceManagerWebService rmclient;
	HadoopConnector hadoopConnector;
	InstanceControllerProtos.JobFlowStateRecord jfstate;
	/**
	 * Node count from the last time YARN node statuses were applied; starting at 0 means the first
	 * non-empty list is always applied.
	 */
	int numYarnNode = 0;
	boolean readonly = false;
	
	final static String HADOOP_LOG_DIR_LEGACY = "/mnt/var/log/hadoop/";
	final static String HADOOP_LOG_DIR_BIGTOP = "/mnt/var/log/hadoop-yarn/";
	/**
	 * Decided once at class load: if the Bigtop-style YARN log directory exists, both the log
	 * directory and the resource manager log prefix use the Bigtop values, otherwise the legacy
	 * ones.
	 */
	final static boolean isBigtop = new File(HADOOP_LOG_DIR_BIGTOP).exists();
	final static String HADOOP_LOG_DIR = isBigtop? HADOOP_LOG_DIR_BIGTOP : HADOOP_LOG_DIR_LEGACY;
	
	final static String RM_LOG_FILE_PREFIX_LEGACY = "yarn-hadoop-resourcemanager";
	final static String RM_LOG_FILE_PREFIX_BIGTOP = "yarn-yarn-resourcemanager";
	final static String RM_LOG_FILE_PREFIX = isBigtop? RM_LOG_FILE_PREFIX_BIGTOP : RM_LOG_FILE_PREFIX_LEGACY;
	final static String GSTOOL_LOCK_FILE = "/home/hadoop/ictool/ictool-lockfile";
	
	/**
	 * Maps each override file to the modification time last seen; reset on every refresh and
	 * checked by waitFileChangeOrTimeout.
	 */
	Map<File, Long> lastReadTimes = new HashMap<File, Long>();

	InstanceJointStatusMap instances = new InstanceJointStatusMap();
	List<InstanceControllerProtos.InstanceGroupConfiguration> igroups = new ArrayList<InstanceControllerProtos.InstanceGroupConfiguration>();
	GracefulShrink shrinker;
	EmrStopWatch yarnNodesRefresh = new EmrStopWatch();
	LogLineTailer rmlogtailer = new LogLineTailer(HADOOP_LOG_DIR, RM_LOG_FILE_PREFIX, "DecommissioningNodesWatcher");
			
	
	/**
	 * The context must hold the EC2 metadata and extra instance data before the resource manager
	 * client is built from it.
	 */
	public GracefulShrinkTool(boolean readonly) throws IOException {
		this.readonly = readonly;
		
		Context context = new Context();
		Ec2Metadata ec2Metadata = new Ec2Metadata();
		ExtraInstanceData extraInstanceData = ApplicationUtil.waitForExtraInstanceDataAndLoad(context);
		context.setEc2Metadata(ec2Metadata);
		context.setExtraInstanceData(extraInstanceData);
		
		rmclient = new ResourceManagerClient(context);
		hadoopConnector = new HadoopConnector();
		shrinker = new GracefulShrink(extraInstanceData);
		
		FileUtils.ensureDir("/home/hadoop/ictool/");
	}
	
	void refreshInstanceJointStatuses() {
		
		jfstate = JobFlowStateUpdater.getJobFlowState();
		initializeInstanceGroupConfigurationsOverwrite(jfstate.getInstanceGroupConfigList());
		igroups = getInstanceGroupConfigurationsOverwrite(jfstate);

		for (InstanceControllerProtos.RemoteInstanceRecord r : jfstate.getRemoteInstancesList()) {
			RemoteInstanceState ris = new RemoteInstanceState(r);
			instances.mergeEmrInstanceState(ris);
		}

		// Get datanode statuses
		TreeMap<String, HadoopConnector.DataNodeStatus> dataNodes = hadoopConnector.getDataNodeStatuses();
		instances.applyDataNodeStatuses(dataNodes.values());
		// Get nodemanager statuses
		List<NodesResponse.Node> yarnNodes = rmclient.getNodes();
		// A node list that has dropped to 80% or less of the last applied count is ignored until
		// more than 300 seconds pass; e.g. after applying 100 nodes, 80 is skipped but 81 is
		// applied.
		if (yarnNodes.size() > numYarnNode * 0.8 || yarnNodesRefresh.elapsedSeconds() > 300) {
			instances.applyYarnNodeStatuses(yarnNodes);
			numYarnNode = yarnNodes.size();
			yarnNodesRefresh.reset();
		}
		
		List<AppsResponse.App> apps = rmclient.getApps(AppsResponse.AppState.RUNNING);

		instances.applyYarnAppStatuses(apps);
		instances.logPrettyPrint();

		// Regenerated on every refresh from the latest job flow state.
		SlaveShellScripts.generate(jfstate, "/home/hadoop/ictool/");
	}
	
	
	public void run() throws InterruptedException, IOException {
		
		// The lock is held for the whole loop, which has no exit; any exception inside a cycle is
		// logged and the next cycle begins.
		try (LockFile lockFile = new LockFile(new File(GSTOOL_LOCK_FILE))) {
			while (true) {
				try {
					cycle++;

					waitFileChangeOrTimeout();
					refreshInstanceJointStatuses();
					
					// In read-only mode the tool only observes and prints the tailed log lines; no
					// plan is evaluated.
					if (!readonly) {
						GracefulShrink.ShrinkPlan plan = shrinker.evaluateShrinkUnshrink(instances, igroups);
						if (!plan.isEmpty()) {
							shrinker.executeShrinkPlan(plan);
							// Update instances joint status after shrinking the cluster
							// so that lastReadTimes will be updated properly.
							refreshInstanceJointStatuses();
						}
					}
					
					List<String> lines = rmlogtailer.tailLogLines();
					for (String line : lines)
						System.out.println(line);
					
					
				} catch (Exception e) {
					logger.info("Exception ", e);
				}
			}
		}
	}
	
	
	/**
	 * Only groups whose override file exists are returned, so the master group, which is never
	 * seeded, is normally left out; a file that fails to parse falls back to the job flow's own
	 * configuration.
	 */
	static List<InstanceControllerProtos.InstanceGroupConfiguration> getInstanceGroupConfigurationsOverwrite(InstanceControllerProtos.JobFlowStateRecord jfstate) {
		List<InstanceControllerProtos.InstanceGroupConfiguration> output = new ArrayList<InstanceControllerProtos.InstanceGroupConfiguration>();
		for (InstanceControllerProtos.InstanceGroupConfiguration c : jfstate.getInstanceGroupConfigList()) {
			String igOverwriteFile = "/home/hadoop/ictool/" + c.getInstanceGroupId();
			if (FileUtils.fileExists(igOverwriteFile)) {
				String v = FileUtils.readFileAsString(igOverwriteFile);
				InstanceControllerProtos.InstanceGroupConfiguration.Builder rb = InstanceControllerProtos.InstanceGroupConfiguration.newBuilder();
				try {
					// Merging into a fresh builder means the file's text alone defines the group;
					// fields absent from the file stay unset.
					TextFormat.merge(v, rb);
					output.add(rb.build());
				} catch(Exception ex) {
					logger.info("Invalid {}", igOverwriteFile, ex);
					output.add(c);
				}
			}
		}
		return output;
	}
	
	/**
	 * Writes each non-master group's configuration only when its file is missing, so manual edits
	 * survive, and records each file's current modification time as the new baseline.
	 */
	void initializeInstanceGroupConfigurationsOverwrite(List<InstanceControllerProtos.InstanceGroupConfiguration> instanceGroups) {
		for (InstanceControllerProtos.InstanceGroupConfiguration c : instanceGroups) {
			if (c.getInstanceGroupRole().equalsIgnoreCase("master"))
				continue;
			String igOverwriteFile = "/home/hadoop/ictool/" + c.getInstanceGroupId();
			File f = new File(igOverwriteFile);
			if (!f.exists()) {
				String v = TextFormat.printToString(c);
				FileUtils.writeStringToFile(v, igOverwriteFile);
				logger.info("Generated {}", igOverwriteFile);
			}
			lastReadTimes.put(f, f.lastModified());
		}
	}
	
	/**
	 * Polls once a second for about 15 seconds and returns at the first tracked file newer than
	 * its baseline, updating that baseline so one edit triggers once; with nothing tracked it
	 * waits out the timeout.
	 */
	void waitFileChangeOrTimeout() throws InterruptedException {
	    Stopwatch watch = Stopwatch.createStarted();
	    while (watch.elapsed(TimeUnit.SECONDS) < 15) {
	    	for (File f : lastReadTimes.keySet()) {
	    		if (f.exists() && f.lastModified() > lastReadTimes.get(f)) {
	    			lastReadTimes.put(f,  f.lastModified());
	    			return;
	    		}
	    	}
	    	Thread.sleep(1000);
	    }
	}
}
