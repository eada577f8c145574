/*
 * Builds the core, hdfs, yarn and mapred configuration updates for a Hadoop layout with two
 * NameNodes and two ResourceManagers, using the hosts in the component allocations. Each create
 * method first checks the allocation it depends on and throws RuntimeException on a missing or
 * wrongly sized one. It then lists keys to remove and properties to add, and wraps both in a
 * ConfigUpdate tagged with the HadoopClassifier name. The id "emr-cluster" is repeated across
 * fs.defaultFS, dfs.nameservices, the journal URI and the yarn cluster-id, so all of these must
 * change together. Allocation order matters: instance 0 becomes nn1/rm1 and instance 1 becomes
 * nn2/rm2.
 */
package aws157.instancecontroller.distribution.traditional.app.hadoop.ha;

import aws157.instancecontroller.app.ConfigUpdate;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.ComponentAllocation;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.config.OverwritableProperty;
import aws157.instancecontroller.distribution.traditional.app.hadoop.AbstractHadoopConfigUpdater;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopClassifier;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopComponentType;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HadoopHAConfigUpdater extends AbstractHadoopConfigUpdater {

    private static Logger log = LoggerFactory.getLogger(HadoopHAConfigUpdater.class);

    public HadoopHAConfigUpdater(Context context) {
        super(context);
    }

    /**
     * Needs at least one ZooKeeper instance. The single-host fs.default.name is replaced by
     * fs.defaultFS, which points at the logical nameservice instead of a host, and the ZooKeeper
     * quorum is added.
     */
    @Override
    protected ConfigUpdate createCoreConfigUpdate(Context context,
            Map<String, ComponentAllocation> componentAllocations) {
        ComponentAllocation zkAllocation = componentAllocations.get(HadoopComponentType.Zookeeper.name());
        if (zkAllocation == null || zkAllocation.getInstances() == null || zkAllocation.getInstances().isEmpty()) {
            throw new RuntimeException("Invalid allocation result for zookeeper");
        }

        List<String> toBeRemoved = Lists.newArrayList("fs.default.name");
        List<OverwritableProperty> toBeAdded = Lists.newArrayList();

        // The authority "emr-cluster" is not a host name. It must equal the dfs.nameservices value
        // set in createHdfsConfigUpdate.
        toBeAdded.add(new OverwritableProperty("fs.defaultFS", "hdfs://emr-cluster"));

        String zkQuorum = getHaZookeeperQuorum(zkAllocation.getInstances());
        toBeAdded.add(new OverwritableProperty("ha.zookeeper.quorum", zkQuorum));

        return new ConfigUpdate(HadoopClassifier.core.name(), toBeRemoved, toBeAdded);
    }

    /**
     * Needs exactly two NameNode instances; one or three throw. JournalNodes are optional here.
     */
    @Override
    protected ConfigUpdate createHdfsConfigUpdate(Context context,
            Map<String, ComponentAllocation> componentAllocations) {
        ComponentAllocation nnAllocation = componentAllocations.get(HadoopComponentType.NameNode.name());
        if (nnAllocation == null || nnAllocation.getInstances() == null || nnAllocation.getInstances().size() != 2) {
            throw new RuntimeException("Invalid allocation result for name node");
        }

        // The single-address keys are removed because the per-NameNode keys added below take their
        // place.
        List<String> toBeRemoved = Lists.newArrayList("dfs.namenode.rpc-address",
                "dfs.namenode.http-address");
        List<OverwritableProperty> toBeAdded = Lists.newArrayList();

        toBeAdded.add(new OverwritableProperty("dfs.nameservices", "emr-cluster"));
        // The ids "nn1,nn2" must match the suffixes used in the rpc and http address keys below.
        toBeAdded.add(new OverwritableProperty(getHANameNodeIdKey("emr-cluster"), "nn1,nn2"));

        List<Instance> nns = nnAllocation.getInstances();
        // List order decides the roles. For hosts [a, b], dfs.namenode.rpc-address.emr-cluster.nn1
        // becomes "a:9000" and nn2 becomes "b:9000".
        toBeAdded.add(new OverwritableProperty(getNameNodeRPCAddressKey("emr-cluster", "nn1"), nns.get(0).getPrivateDnsName() + ":9000"));
        toBeAdded.add(new OverwritableProperty(getNameNodeRPCAddressKey("emr-cluster", "nn2"), nns.get(1).getPrivateDnsName() + ":9000"));

        toBeAdded.add(new OverwritableProperty(getDfsNamenodeHttpAddressKey("emr-cluster", "nn1"), nns.get(0).getPrivateDnsName() + ":9101"));
        toBeAdded.add(new OverwritableProperty(getDfsNamenodeHttpAddressKey("emr-cluster", "nn2"), nns.get(1).getPrivateDnsName() + ":9101"));

        // With no JournalNode allocation, or an empty one, neither edits property is set and no
        // exception is thrown.
        ComponentAllocation jnAllocation = componentAllocations.get(HadoopComponentType.JournalNode.name());
        if (jnAllocation != null && jnAllocation.getInstances() != null && !jnAllocation.getInstances().isEmpty()) {
            String dfsSharedEditsDir = getDfsNamenodeSharedEditsDir(jnAllocation.getInstances());
            toBeAdded.add(new OverwritableProperty("dfs.namenode.shared.edits.dir", dfsSharedEditsDir));
            toBeAdded.add(new OverwritableProperty("dfs.journalnode.edits.dir", "/mnt/var/lib/hadoop/journal/local/data"));
        }

        toBeAdded.add(new OverwritableProperty(getDfsClientFailoverProxyProviderKey("emr-cluster"),
                "org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider"));
        // The fencing step runs /bin/true through the shell.
        toBeAdded.add(new OverwritableProperty("dfs.ha.fencing.methods", "shell(/bin/true)"));
        toBeAdded.add(new OverwritableProperty("dfs.ha.automatic-failover.enabled", "true"));

        return new ConfigUpdate(HadoopClassifier.hdfs.name(), toBeRemoved, toBeAdded);
    }

    /**
     * Needs exactly two ResourceManager instances and at least one ZooKeeper instance. The
     * JobHistoryServer is optional here, although createMapredConfigUpdate requires exactly one.
     */
    @Override
    protected ConfigUpdate createYarnConfigUpdate(Context context,
                                             Map<String, ComponentAllocation> componentAllocations) {
        ComponentAllocation rmAllocation = componentAllocations.get(HadoopComponentType.ResourceManager.name());
        ComponentAllocation zkAllocation = componentAllocations.get(HadoopComponentType.Zookeeper.name());

        if (rmAllocation == null || rmAllocation.getInstances() == null ||
                rmAllocation.getInstances().size() != 2) {
            throw new RuntimeException("Invalid allocation result for resource manager");
        }
        if (zkAllocation == null || zkAllocation.getInstances() == null || zkAllocation.getInstances().isEmpty()) {
            throw new RuntimeException("Invalid allocation result for zookeeper");
        }
        // These single-address ResourceManager and web-proxy keys are removed; the per-rm hostname
        // and webapp keys below take their place.
        List<String> toBeRemoved = Lists.newArrayList("yarn.resourcemanager.address",
                "yarn.resourcemanager.webapp.address",
                "yarn.resourcemanager.resource-tracker.address",
                "yarn.resourcemanager.scheduler.address",
                "yarn.resourcemanager.admin.address",
                "yarn.web-proxy.address");

        List<OverwritableProperty> toBeAdded = Lists.newArrayList();

        ComponentAllocation jhsAllocation = componentAllocations.get(HadoopComponentType.JobHistoryServer.name());
        if (jhsAllocation != null && jhsAllocation.getInstances() != null && !jhsAllocation.getInstances().isEmpty()) {
            toBeAdded.add(new OverwritableProperty("yarn.log.server.url", "http://" +
                    jhsAllocation.getInstances().get(0).getPrivateDnsName() + ":" + 19888 +
                    "/jobhistory/logs/", false));
        }

        // Lists 27 directories, /mnt and /mnt1 through /mnt26, each ending in
        // var/lib/hadoop/tmp/nm-local-dir. It is passed with the same false flag as
        // yarn.log.server.url.
        OverwritableProperty localDirs = new OverwritableProperty("yarn.nodemanager.local-dirs",
                "/mnt/var/lib/hadoop/tmp/nm-local-dir,/mnt1/var/lib/hadoop/tmp/nm-local-dir,/mnt2/var/lib/hadoop/tmp/" +
                        "nm-local-dir,/mnt3/var/lib/hadoop/tmp/nm-local-dir,/mnt4/var/lib/hadoop/tmp/nm-local-dir," +
                        "/mnt5/var/lib/hadoop/tmp/nm-local-dir,/mnt6/var/lib/hadoop/tmp/nm-local-dir,/mnt7/var/lib/" +
                        "hadoop/tmp/nm-local-dir,/mnt8/var/lib/hadoop/tmp/nm-local-dir,/mnt9/var/lib/hadoop/tmp/" +
                        "nm-local-dir,/mnt10/var/lib/hadoop/tmp/nm-local-dir,/mnt11/var/lib/hadoop/tmp/nm-local-dir," +
                        "/mnt12/var/lib/hadoop/tmp/nm-local-dir,/mnt13/var/lib/hadoop/tmp/nm-local-dir,/mnt14/var/" +
                        "lib/hadoop/tmp/nm-local-dir,/mnt15/var/lib/hadoop/tmp/nm-local-dir,/mnt16/var/lib/hadoop/" +
                        "tmp/nm-local-dir,/mnt17/var/lib/hadoop/tmp/nm-local-dir,/mnt18/var/lib/hadoop/tmp/nm-local-dir," +
                        "/mnt19/var/lib/hadoop/tmp/nm-local-dir,/mnt20/var/lib/hadoop/tmp/nm-local-dir,/mnt21/var/" +
                        "lib/hadoop/tmp/nm-local-dir,/mnt22/var/lib/hadoop/tmp/nm-local-dir,/mnt23/var/lib/hadoop/" +
                        "tmp/nm-local-dir,/mnt24/var/lib/hadoop/tmp/nm-local-dir,/mnt25/var/lib/hadoop/tmp/nm-local-dir," +
                        "/mnt26/var/lib/hadoop/tmp/nm-local-dir", false);
        toBeAdded.add(localDirs);

        toBeAdded.add(new OverwritableProperty("yarn.resourcemanager.ha.enabled", "true"));
        toBeAdded.add(new OverwritableProperty("yarn.resourcemanager.cluster-id", "emr-cluster"));
        // The ids "rm1,rm2" must match the .rm1 and .rm2 suffixes of the hostname and webapp keys
        // below.
        toBeAdded.add(new OverwritableProperty("yarn.resourcemanager.ha.rm-ids", "rm1,rm2"));

        // Instance 0 is rm1 and instance 1 is rm2, the same index-to-id rule used for the
        // NameNodes.
        List<Instance> rms = rmAllocation.getInstances();
        toBeAdded.add(new OverwritableProperty("yarn.resourcemanager.hostname.rm1", rms.get(0).getPrivateDnsName()));
        toBeAdded.add(new OverwritableProperty("yarn.resourcemanager.hostname.rm2", rms.get(1).getPrivateDnsName()));

        // Built by the same helper as ha.zookeeper.quorum in the core update, so both services see
        // an identical quorum string.
        String zkQuorum = getHaZookeeperQuorum(zkAllocation.getInstances());
        toBeAdded.add(new OverwritableProperty("yarn.resourcemanager.zk-address", zkQuorum));

        toBeAdded.add(new OverwritableProperty("yarn.resourcemanager.webapp.address.rm1", rms.get(0).getPrivateDnsName() + ":" + 9026));
        toBeAdded.add(new OverwritableProperty("yarn.resourcemanager.webapp.address.rm2", rms.get(1).getPrivateDnsName() + ":" + 9026));

        toBeAdded.add(new OverwritableProperty("yarn.resourcemanager.recovery.enabled", "true"));
        toBeAdded.add(new OverwritableProperty("yarn.resourcemanager.store.class", "org.apache.hadoop.yarn.server.resourcemanager.recovery.ZKRMStateStore"));

        toBeAdded.add(new OverwritableProperty("yarn.client.failover-proxy-provider", "org.apache.hadoop.yarn.client.ConfiguredRMFailoverProxyProvider"));
        // Appends whatever properties the inherited getYarnLabels derives from the instance's
        // extra data.
        toBeAdded.addAll(getYarnLabels(context.getExtraInstanceData()));

        return new ConfigUpdate(HadoopClassifier.yarn.name(), toBeRemoved, toBeAdded);
    }

    /**
     * Needs exactly one JobHistoryServer; zero or two throw.
     */
    @Override
    protected ConfigUpdate createMapredConfigUpdate(Context context,
                                               Map<String, ComponentAllocation> componentAllocations) {
        ComponentAllocation jhsAllocation = componentAllocations.get(HadoopComponentType.JobHistoryServer.name());
        if (jhsAllocation == null || jhsAllocation.getInstances() == null || jhsAllocation.getInstances().size() != 1) {
            throw new RuntimeException("Invalid allocation result for job history server");
        }

        // Both keys are listed for removal and also re-added below, with values built from the
        // allocated JobHistoryServer host.
        List<String> toBeRemoved = Lists.newArrayList("mapreduce.jobhistory.address",
                "mapreduce.jobhistory.webapp.address");
        List<OverwritableProperty> toBeAdded = Lists.newArrayList();

        String jhsHost = jhsAllocation.getInstances().get(0).getPrivateDnsName();
        toBeAdded.add(new OverwritableProperty("mapreduce.jobhistory.address", jhsHost + ":" + 10020));
        toBeAdded.add(new OverwritableProperty("mapreduce.jobhistory.webapp.address", jhsHost + ":" + 19888));
        // Appends the properties returned by the inherited getJHSBackup.
        toBeAdded.addAll(getJHSBackup());

        return new ConfigUpdate(HadoopClassifier.mapred.name(), toBeRemoved, toBeAdded);
    }

    /**
     * Joins every host as host:2181, separated by commas with no trailing comma. For [a, b] it
     * returns "a:2181,b:2181"; an empty list gives "". The callers reject empty lists beforehand.
     */
    protected String getHaZookeeperQuorum(List<Instance> instances) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Instance instance : instances) {
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            sb.append(instance.getPrivateDnsName()).append(":").append(2181);
        }
        return sb.toString();
    }

    protected String getDfsNamenodeSharedEditsDir(List<Instance> journalNodes) {
        StringBuilder sb = new StringBuilder();
        sb.append("qjournal://");
        boolean first = true;
        for (Instance node : journalNodes) {
            if (first) {
                first = false;
            } else {
                sb.append(";");
            }
            sb.append(node.getPrivateDnsName()).append(":").append(8485);
        }
        sb.append("/").append("emr-cluster");
        return sb.toString();
    }

    /**
     * Appends the nameservice id, e.g. "dfs.ha.namenodes.emr-cluster", whose value lists the
     * NameNode ids.
     */
    private String getHANameNodeIdKey(String cluster) {
        return "dfs.ha.namenodes." + cluster;
    }

    /**
     * For ("emr-cluster", "nn1") it returns "dfs.namenode.rpc-address.emr-cluster.nn1".
     */
    private String getNameNodeRPCAddressKey(String nameserviceId, String namenodeId) {
        return "dfs.namenode.rpc-address." + nameserviceId + "." + namenodeId;
    }

    private String getDfsNamenodeHttpAddressKey(String nameserviceId, String namenodeId) {
        return "dfs.namenode.http-address." + nameserviceId + "." + namenodeId;
    }

    /**
     * Per-nameservice key naming the class HDFS clients use to pick the active NameNode.
     */
    private String getDfsClientFailoverProxyProviderKey(String nameserviceId) {
        return "dfs.client.failover.proxy.provider." + nameserviceId;
    }
}
