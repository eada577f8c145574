/*
 * Holds one instance's job flow settings as public fields and moves them between three forms: JSON
 * text through fromFile and writeToJsonString, and the protobuf record through convertToRecord and
 * convertFromRecord. The two record converters mirror each other field by field, copying a
 * nullable field only when it is non-null or its has-flag is set, so a null survives a round trip,
 * while primitive ints are always copied, so an absent count comes back as 0. Nested lists and
 * maps become repeated record entries in their iteration order and are rebuilt in that order.
 * getActualMasterHost and isHadoopTwo derive values from the stored fields without changing them.
 */
package aws157.instancecontroller.client;

import aws157.instancecontroller.InstanceControllerProtos.ExtraInstanceDataRecord;

import com.google.common.net.InetAddresses;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The job flow data each instance is given at boot, read from extraInstanceData.json (Gson, field
 * names as JSON keys) or received as an ExtraInstanceDataRecord from the cluster manager. Boxed
 * fields are null when the JSON leaves them out; callers then use their own defaults.
 */
public class ExtraInstanceData {
    /**
     * Used only to warn when the master address cannot be resolved; being static, Gson leaves it
     * out of the JSON.
     */
    private static final Logger log = LoggerFactory.getLogger(ExtraInstanceData.class);

    /**
     * Hadoop release of a cluster that is not built from a release label.
     */
    public enum HadoopVersion {
        /**
         * Only the constant name travels: convertToRecord stores name() and convertFromRecord maps
         * it back with valueOf, so renaming a constant breaks reading records that carry the old
         * name.
         */
        HADOOP_0_18(false),
        HADOOP_0_20(false),
        HADOOP_0_20_205(false),
        HADOOP_1_0_3(false),
        HADOOP_2_2_0(true),
        HADOOP_2_4_0(true);

        /**
         * True only for the 2.x constants; read by isHadoopTwo.
         */
        private final boolean hadoopTwo;

        HadoopVersion(boolean hadoopTwo) {
            this.hadoopTwo = hadoopTwo;
        }
    }

    /**
     * Per-group entry of instanceGroups; instanceCount is a primitive, so a group missing the key
     * in JSON reads 0 and is always written to the record.
     */
    public static class InstanceGroupInfo {
        public int instanceCount;
    }

    /**
     * A master candidate of a multi-master cluster.
     */
    public static class Candidate {
        /**
         * instanceId, privateDns and privateIp may be null and are then left out of the record; id
         * is a primitive and is always copied, 0 when not given.
         */
        public String instanceId;
        public int id;
        public String privateDns;
        public String privateIp;
    }

    /**
     * A bootstrap action: the script location and its arguments.
     */
    public static class Script {
        /**
         * A null name or args is left unset in the record and restored as null; an empty args list
         * still gets a list message, so it comes back empty rather than null.
         */
        public String name;
        public List<String> args;
    }

    /**
     * Converted like Script: a null type or args stays unset in the record and returns as null,
     * and the list order of actions is kept.
     */
    public static class SystemAction {
        public String type;
        public List<String> args;
    }

    /**
     * A present DebuggingInfo with a null flag still produces an empty record message, so
     * convertFromRecord recreates the object with the flag null rather than dropping it.
     */
    public static class DebuggingInfo {
        public Boolean stepFailureAnalysisEnabled;
    }

    public String instanceRole;
    public String instanceGroupId;
    public String instanceGroupInstanceType;
    public String releaseLabel;
    public String amiVersion;
    public String accountId;
    public String jobFlowId;
    public String masterHost;
    public String masterInstanceId;
    public String masterInstanceType;
    public String slaveInstanceType;
    public String icFrameworkVersion;
    /**
     * Boxed so that an absent value stays null through both conversions.
     */
    public Long jobFlowCreationInstant;
    /**
     * Primitive, unlike the boxed fields: a missing JSON key gives 0, the record always carries
     * the value, and 0 cannot be told apart from absent; numCandidates below behaves the same.
     */
    public int instanceCount;
    public int numCandidates;

    public Boolean haEnabled;
    public Boolean hasIAMInstanceProfile;
    // When runNameNode is set, all run* flags are taken as set.
    public Boolean runNameNode;
    public Boolean runJobTracker;
    public Boolean runDataNode;
    public Boolean runTaskTracker;
    public Boolean runResourceManager;
    public Boolean runNodeManager;

    /**
     * Jetty settings are only carried here; each null one is left out of the record and returns as
     * null.
     */
    public Boolean jettyUseThrottle;
    public Integer jettyMaxThreadIdleTimeMs;
    public Integer jettyMaxThreads;
    public Integer jettyMinThreads;
    public Integer jettyThrottleBlockTimeMs;
    public Integer jettyThrottleQueueSize;

    /**
     * Carried unchanged through both conversions; each is null when absent.
     */
    public Long remoteInstanceConfiguratorInitialSleepMs;
    public Long remoteInstanceConfiguratorMaxSleepMs;
    public Long remoteInstanceUpdaterPollPeriodMs;
    public Long remoteInstanceUpdaterInitialSleepMs;
    public Long remoteInstanceUpdaterMaxSleepMs;

    /**
     * A null value under a key is kept: the record entry gets its key but no value, and
     * convertFromRecord puts null back under that key.
     */
    public Map<String, String> hadoopEnv;
    /**
     * Written as one string list, so the array order is kept; read back as a new array.
     */
    public String[] supportedProducts;
    public HadoopVersion hadoopVersion;
    // Keyed by instance group role (MASTER, CORE, TASK), in any case.
    public Map<String, List<InstanceGroupInfo>> instanceGroups;
    public List<SystemAction> systemActions;
    public List<Script> startupScripts;
    public List<Candidate> candidates;
    public DebuggingInfo debuggingInfo;

    // Null means the SDK's default endpoint.
    private String ec2Endpoint;
    /**
     * Private like ec2Endpoint with no setter, so within this class it is set only by Gson reading
     * JSON or by convertFromRecord.
     */
    private String s3Endpoint;

    public String getEc2Endpoint() {
        return ec2Endpoint;
    }

    public String getS3Endpoint() {
        return s3Endpoint;
    }

    /**
     * The master host name. A master given as an IP address is resolved to its host name; if the
     * lookup fails the address itself is returned.
     */
    public String getActualMasterHost() {
        // isInetAddress only parses the string as an IPv4 or IPv6 literal, so a value that is
        // already a host name skips any DNS work and is returned as is.
        if (masterHost != null && InetAddresses.isInetAddress(masterHost)) {
            try {
                return InetAddress.getByName(masterHost).getCanonicalHostName();
            } catch (IOException e) {
                log.warn("Unable to resolve master host {}: {}", masterHost, e.getMessage());
            }
        }
        // Also reached when masterHost is null, which is returned unchanged.
        return masterHost;
    }

    /**
     * A cluster without a Hadoop version (one built from a release label) runs Hadoop 2 or later.
     */
    public boolean isHadoopTwo() {
        // E.g. HADOOP_1_0_3 gives false and HADOOP_2_4_0 gives true.
        return hadoopVersion == null || hadoopVersion.hadoopTwo;
    }

    /**
     * Gson writes every non-static field, the private endpoints included, with the enum by name;
     * null fields are omitted by Gson's default, so fromFile reads them back as null.
     */
    public String writeToJsonString() {
        return new Gson().toJson(this);
    }

    /**
     * Reads the file as UTF-8; keys absent from the JSON leave fields at Java defaults (null or
     * 0), and the reader is closed even when parsing throws.
     */
    public static ExtraInstanceData fromFile(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, ExtraInstanceData.class);
        }
    }

    /**
     * Each nullable field is set only when non-null, because protobuf setters reject null; leaving
     * it unset keeps its has-flag false, which convertFromRecord turns back into null.
     */
    public static ExtraInstanceDataRecord convertToRecord(ExtraInstanceData d) {
        ExtraInstanceDataRecord.Builder b = ExtraInstanceDataRecord.newBuilder();
        if (d.instanceRole != null) b.setInstanceRole(d.instanceRole);
        if (d.instanceGroupId != null) b.setInstanceGroupId(d.instanceGroupId);
        if (d.instanceGroupInstanceType != null) b.setInstanceGroupInstanceType(d.instanceGroupInstanceType);
        if (d.releaseLabel != null) b.setReleaseLabel(d.releaseLabel);
        if (d.amiVersion != null) b.setAmiVersion(d.amiVersion);
        if (d.accountId != null) b.setAccountId(d.accountId);
        if (d.jobFlowId != null) b.setJobFlowId(d.jobFlowId);
        if (d.masterHost != null) b.setMasterHost(d.masterHost);
        if (d.masterInstanceId != null) b.setMasterInstanceId(d.masterInstanceId);
        if (d.masterInstanceType != null) b.setMasterInstanceType(d.masterInstanceType);
        if (d.slaveInstanceType != null) b.setSlaveInstanceType(d.slaveInstanceType);
        if (d.icFrameworkVersion != null) b.setIcFrameworkVersion(d.icFrameworkVersion);
        if (d.ec2Endpoint != null) b.setEc2Endpoint(d.ec2Endpoint);
        if (d.s3Endpoint != null) b.setS3Endpoint(d.s3Endpoint);
        if (d.jobFlowCreationInstant != null) b.setJobFlowCreationInstant(d.jobFlowCreationInstant);
        // Primitive counts are copied unconditionally, 0 included.
        b.setInstanceCount(d.instanceCount);
        b.setNumCandidates(d.numCandidates);

        if (d.haEnabled != null) b.setHaEnabled(d.haEnabled);
        if (d.hasIAMInstanceProfile != null) b.setHasIamInstanceProfile(d.hasIAMInstanceProfile);
        if (d.runNameNode != null) b.setRunNameNode(d.runNameNode);
        if (d.runJobTracker != null) b.setRunJobTracker(d.runJobTracker);
        if (d.runDataNode != null) b.setRunDataNode(d.runDataNode);
        if (d.runTaskTracker != null) b.setRunTaskTracker(d.runTaskTracker);
        if (d.runResourceManager != null) b.setRunResourceManager(d.runResourceManager);
        if (d.runNodeManager != null) b.setRunNodeManager(d.runNodeManager);

        if (d.jettyUseThrottle != null) b.setJettyUseThrottle(d.jettyUseThrottle);
        if (d.jettyMaxThreadIdleTimeMs != null) b.setJettyMaxThreadIdleTimeMs(d.jettyMaxThreadIdleTimeMs);
        if (d.jettyMaxThreads != null) b.setJettyMaxThreads(d.jettyMaxThreads);
        if (d.jettyMinThreads != null) b.setJettyMinThreads(d.jettyMinThreads);
        if (d.jettyThrottleBlockTimeMs != null) b.setJettyThrottleBlockTimeMs(d.jettyThrottleBlockTimeMs);
        if (d.jettyThrottleQueueSize != null) b.setJettyThrottleQueueSize(d.jettyThrottleQueueSize);

        if (d.remoteInstanceConfiguratorInitialSleepMs != null)
            b.setRemoteInstanceConfiguratorInitialSleepMs(d.remoteInstanceConfiguratorInitialSleepMs);
        if (d.remoteInstanceConfiguratorMaxSleepMs != null)
            b.setRemoteInstanceConfiguratorMaxSleepMs(d.remoteInstanceConfiguratorMaxSleepMs);
        if (d.remoteInstanceUpdaterPollPeriodMs != null)
            b.setRemoteInstanceUpdaterPollPeriodMs(d.remoteInstanceUpdaterPollPeriodMs);
        if (d.remoteInstanceUpdaterInitialSleepMs != null)
            b.setRemoteInstanceUpdaterInitialSleepMs(d.remoteInstanceUpdaterInitialSleepMs);
        if (d.remoteInstanceUpdaterMaxSleepMs != null)
            b.setRemoteInstanceUpdaterMaxSleepMs(d.remoteInstanceUpdaterMaxSleepMs);

        // Entries are added in the map's iteration order; a null value leaves the entry's value
        // unset so it can round-trip as null.
        if (d.hadoopEnv != null) {
            ExtraInstanceDataRecord.StringMap.Builder env = ExtraInstanceDataRecord.StringMap.newBuilder();
            for (Map.Entry<String, String> e : d.hadoopEnv.entrySet()) {
                ExtraInstanceDataRecord.StringMap.Entry.Builder entry =
                        ExtraInstanceDataRecord.StringMap.Entry.newBuilder().setKey(e.getKey());
                if (e.getValue() != null) entry.setValue(e.getValue());
                env.addEntry(entry);
            }
            b.setHadoopEnv(env);
        }
        if (d.supportedProducts != null) {
            // Arrays.asList wraps the array without copying before its elements are added to the
            // record.
            b.setSupportedProducts(toRecord(Arrays.asList(d.supportedProducts)));
        }
        if (d.hadoopVersion != null) b.setHadoopVersion(d.hadoopVersion.name());
        // One record entry per role key; a role mapped to null gets an entry without a list, while
        // an empty list gets an empty list message, so the two stay distinct after
        // convertFromRecord.
        if (d.instanceGroups != null) {
            ExtraInstanceDataRecord.InstanceGroups.Builder groups = ExtraInstanceDataRecord.InstanceGroups.newBuilder();
            for (Map.Entry<String, List<InstanceGroupInfo>> e : d.instanceGroups.entrySet()) {
                ExtraInstanceDataRecord.InstanceGroups.Entry.Builder entry =
                        ExtraInstanceDataRecord.InstanceGroups.Entry.newBuilder().setRole(e.getKey());
                if (e.getValue() != null) {
                    ExtraInstanceDataRecord.InstanceGroupInfoList.Builder list =
                            ExtraInstanceDataRecord.InstanceGroupInfoList.newBuilder();
                    for (InstanceGroupInfo info : e.getValue()) {
                        // Only instanceCount exists per group, so each group becomes a one-field
                        // message in list order.
                        list.addInstanceGroup(ExtraInstanceDataRecord.InstanceGroupInfo.newBuilder()
                                .setInstanceCount(info.instanceCount));
                    }
                    entry.setInstanceGroups(list);
                }
                groups.addEntry(entry);
            }
            b.setInstanceGroups(groups);
        }
        if (d.systemActions != null) {
            ExtraInstanceDataRecord.SystemActionList.Builder list = ExtraInstanceDataRecord.SystemActionList.newBuilder();
            for (SystemAction action : d.systemActions) {
                ExtraInstanceDataRecord.SystemAction.Builder a = ExtraInstanceDataRecord.SystemAction.newBuilder();
                if (action.type != null) a.setType(action.type);
                if (action.args != null) a.setArgs(toRecord(action.args));
                list.addSystemAction(a);
            }
            b.setSystemActions(list);
        }
        if (d.startupScripts != null) {
            ExtraInstanceDataRecord.ScriptList.Builder list = ExtraInstanceDataRecord.ScriptList.newBuilder();
            for (Script script : d.startupScripts) {
                ExtraInstanceDataRecord.Script.Builder s = ExtraInstanceDataRecord.Script.newBuilder();
                if (script.name != null) s.setName(script.name);
                if (script.args != null) s.setArgs(toRecord(script.args));
                list.addScript(s);
            }
            b.setStartupScripts(list);
        }
        if (d.candidates != null) {
            ExtraInstanceDataRecord.CandidateList.Builder list = ExtraInstanceDataRecord.CandidateList.newBuilder();
            for (Candidate candidate : d.candidates) {
                // id is always set since it is a primitive, so an unset id is sent as 0; the other
                // candidate fields are set only when non-null.
                ExtraInstanceDataRecord.Candidate.Builder c =
                        ExtraInstanceDataRecord.Candidate.newBuilder().setId(candidate.id);
                if (candidate.instanceId != null) c.setInstanceId(candidate.instanceId);
                if (candidate.privateDns != null) c.setPrivateDns(candidate.privateDns);
                if (candidate.privateIp != null) c.setPrivateIp(candidate.privateIp);
                list.addCandidate(c);
            }
            b.setCandidates(list);
        }
        if (d.debuggingInfo != null) {
            ExtraInstanceDataRecord.DebuggingInfo.Builder info = ExtraInstanceDataRecord.DebuggingInfo.newBuilder();
            if (d.debuggingInfo.stepFailureAnalysisEnabled != null) {
                info.setStepFailureAnalysisEnabled(d.debuggingInfo.stepFailureAnalysisEnabled);
            }
            b.setDebuggingInfo(info);
        }
        return b.build();
    }

    /**
     * Inverse of convertToRecord: a field whose has-flag is false becomes null, and collections
     * are rebuilt as new ArrayList, LinkedHashMap or array objects, so the result shares no lists
     * with the record.
     */
    public static ExtraInstanceData convertFromRecord(ExtraInstanceDataRecord r) {
        ExtraInstanceData d = new ExtraInstanceData();
        d.instanceRole = r.hasInstanceRole() ? r.getInstanceRole() : null;
        d.instanceGroupId = r.hasInstanceGroupId() ? r.getInstanceGroupId() : null;
        d.instanceGroupInstanceType = r.hasInstanceGroupInstanceType() ? r.getInstanceGroupInstanceType() : null;
        d.releaseLabel = r.hasReleaseLabel() ? r.getReleaseLabel() : null;
        d.amiVersion = r.hasAmiVersion() ? r.getAmiVersion() : null;
        d.accountId = r.hasAccountId() ? r.getAccountId() : null;
        d.jobFlowId = r.hasJobFlowId() ? r.getJobFlowId() : null;
        d.masterHost = r.hasMasterHost() ? r.getMasterHost() : null;
        d.masterInstanceId = r.hasMasterInstanceId() ? r.getMasterInstanceId() : null;
        d.masterInstanceType = r.hasMasterInstanceType() ? r.getMasterInstanceType() : null;
        d.slaveInstanceType = r.hasSlaveInstanceType() ? r.getSlaveInstanceType() : null;
        d.icFrameworkVersion = r.hasIcFrameworkVersion() ? r.getIcFrameworkVersion() : null;
        d.ec2Endpoint = r.hasEc2Endpoint() ? r.getEc2Endpoint() : null;
        d.s3Endpoint = r.hasS3Endpoint() ? r.getS3Endpoint() : null;
        d.jobFlowCreationInstant = r.hasJobFlowCreationInstant() ? r.getJobFlowCreationInstant() : null;
        // The record getters give 0 when these were never set, matching a missing JSON key.
        d.instanceCount = r.getInstanceCount();
        d.numCandidates = r.getNumCandidates();

        d.haEnabled = r.hasHaEnabled() ? r.getHaEnabled() : null;
        d.hasIAMInstanceProfile = r.hasHasIamInstanceProfile() ? r.getHasIamInstanceProfile() : null;
        d.runNameNode = r.hasRunNameNode() ? r.getRunNameNode() : null;
        d.runJobTracker = r.hasRunJobTracker() ? r.getRunJobTracker() : null;
        d.runDataNode = r.hasRunDataNode() ? r.getRunDataNode() : null;
        d.runTaskTracker = r.hasRunTaskTracker() ? r.getRunTaskTracker() : null;
        d.runResourceManager = r.hasRunResourceManager() ? r.getRunResourceManager() : null;
        d.runNodeManager = r.hasRunNodeManager() ? r.getRunNodeManager() : null;

        d.jettyUseThrottle = r.hasJettyUseThrottle() ? r.getJettyUseThrottle() : null;
        d.jettyMaxThreadIdleTimeMs = r.hasJettyMaxThreadIdleTimeMs() ? r.getJettyMaxThreadIdleTimeMs() : null;
        d.jettyMaxThreads = r.hasJettyMaxThreads() ? r.getJettyMaxThreads() : null;
        d.jettyMinThreads = r.hasJettyMinThreads() ? r.getJettyMinThreads() : null;
        d.jettyThrottleBlockTimeMs = r.hasJettyThrottleBlockTimeMs() ? r.getJettyThrottleBlockTimeMs() : null;
        d.jettyThrottleQueueSize = r.hasJettyThrottleQueueSize() ? r.getJettyThrottleQueueSize() : null;

        d.remoteInstanceConfiguratorInitialSleepMs = r.hasRemoteInstanceConfiguratorInitialSleepMs()
                ? r.getRemoteInstanceConfiguratorInitialSleepMs() : null;
        d.remoteInstanceConfiguratorMaxSleepMs = r.hasRemoteInstanceConfiguratorMaxSleepMs()
                ? r.getRemoteInstanceConfiguratorMaxSleepMs() : null;
        d.remoteInstanceUpdaterPollPeriodMs = r.hasRemoteInstanceUpdaterPollPeriodMs()
                ? r.getRemoteInstanceUpdaterPollPeriodMs() : null;
        d.remoteInstanceUpdaterInitialSleepMs = r.hasRemoteInstanceUpdaterInitialSleepMs()
                ? r.getRemoteInstanceUpdaterInitialSleepMs() : null;
        d.remoteInstanceUpdaterMaxSleepMs = r.hasRemoteInstanceUpdaterMaxSleepMs()
                ? r.getRemoteInstanceUpdaterMaxSleepMs() : null;

        if (r.hasHadoopEnv()) {
            // LinkedHashMap keeps the record's entry order; if a key repeats, put lets the later
            // entry win.
            d.hadoopEnv = new LinkedHashMap<>();
            for (ExtraInstanceDataRecord.StringMap.Entry e : r.getHadoopEnv().getEntryList()) {
                d.hadoopEnv.put(e.getKey(), e.hasValue() ? e.getValue() : null);
            }
        }
        if (r.hasSupportedProducts()) {
            d.supportedProducts = r.getSupportedProducts().getValueList().toArray(new String[0]);
        }
        // valueOf throws IllegalArgumentException for a name that matches no constant, so an
        // unknown name makes the whole conversion fail.
        d.hadoopVersion = r.hasHadoopVersion() ? HadoopVersion.valueOf(r.getHadoopVersion()) : null;
        if (r.hasInstanceGroups()) {
            d.instanceGroups = new LinkedHashMap<>();
            for (ExtraInstanceDataRecord.InstanceGroups.Entry e : r.getInstanceGroups().getEntryList()) {
                List<InstanceGroupInfo> infos = null;
                // A role entry without a list maps to null, not to an empty list.
                if (e.hasInstanceGroups()) {
                    infos = new ArrayList<>();
                    for (ExtraInstanceDataRecord.InstanceGroupInfo i : e.getInstanceGroups().getInstanceGroupList()) {
                        InstanceGroupInfo info = new InstanceGroupInfo();
                        info.instanceCount = i.getInstanceCount();
                        infos.add(info);
                    }
                }
                // A repeated role replaces the earlier one.
                d.instanceGroups.put(e.getRole(), infos);
            }
        }
        if (r.hasSystemActions()) {
            d.systemActions = new ArrayList<>();
            for (ExtraInstanceDataRecord.SystemAction a : r.getSystemActions().getSystemActionList()) {
                SystemAction action = new SystemAction();
                action.type = a.hasType() ? a.getType() : null;
                action.args = a.hasArgs() ? fromRecord(a.getArgs()) : null;
                d.systemActions.add(action);
            }
        }
        if (r.hasStartupScripts()) {
            d.startupScripts = new ArrayList<>();
            for (ExtraInstanceDataRecord.Script s : r.getStartupScripts().getScriptList()) {
                Script script = new Script();
                script.name = s.hasName() ? s.getName() : null;
                script.args = s.hasArgs() ? fromRecord(s.getArgs()) : null;
                d.startupScripts.add(script);
            }
        }
        if (r.hasCandidates()) {
            d.candidates = new ArrayList<>();
            for (ExtraInstanceDataRecord.Candidate c : r.getCandidates().getCandidateList()) {
                Candidate candidate = new Candidate();
                candidate.instanceId = c.hasInstanceId() ? c.getInstanceId() : null;
                candidate.id = c.getId();
                candidate.privateDns = c.hasPrivateDns() ? c.getPrivateDns() : null;
                candidate.privateIp = c.hasPrivateIp() ? c.getPrivateIp() : null;
                d.candidates.add(candidate);
            }
        }
        if (r.hasDebuggingInfo()) {
            d.debuggingInfo = new DebuggingInfo();
            d.debuggingInfo.stepFailureAnalysisEnabled = r.getDebuggingInfo().hasStepFailureAnalysisEnabled()
                    ? r.getDebuggingInfo().getStepFailureAnalysisEnabled() : null;
        }
        return d;
    }

    /**
     * Shared by supportedProducts, action args and script args.
     */
    private static ExtraInstanceDataRecord.StringList toRecord(List<String> values) {
        return ExtraInstanceDataRecord.StringList.newBuilder().addAllValue(values).build();
    }

    /**
     * Copies into an ArrayList because protobuf returns an unmodifiable list, so callers may
     * change the result.
     */
    private static List<String> fromRecord(ExtraInstanceDataRecord.StringList list) {
        return new ArrayList<>(list.getValueList());
    }
}
