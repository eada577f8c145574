/*
 * Builds per-classifier configuration updates (core, hdfs, yarn, mapred) for a layout with one
 * master instance per server component. Each method looks up one component in the allocation map
 * and requires exactly one instance. It derives host:port values from that instance's private DNS
 * name and returns a ConfigUpdate of keys to remove and properties to add. The yarn update also
 * adds fixed local directories and labels drawn from extra instance data. The mapred update
 * appends entries from the inherited getJHSBackup.
 */
package aws157.instancecontroller.distribution.traditional.app.hadoop.regular;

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

public class HadoopRegularConfigUpdater extends AbstractHadoopConfigUpdater {

  private static Logger log = LoggerFactory.getLogger(HadoopRegularConfigUpdater.class);

  public HadoopRegularConfigUpdater(Context context) {
    super(context);
  }

  @Override
  protected ConfigUpdate createCoreConfigUpdate(Context context,
      Map<String, ComponentAllocation> componentAllocations) {

    // One instance should be allocated to the namenode
    ComponentAllocation nnAllocation = componentAllocations.get(HadoopComponentType.NameNode.name());
    // A missing entry, a null list, or any count other than one (zero, or two) throws, so get(0)
    // below always reads the single instance.
    if (nnAllocation == null || nnAllocation.getInstances() == null
        || nnAllocation.getInstances().size() != 1) {
      throw new RuntimeException("Invalid allocation result for name node");
    }

    // The properties "fs.default.name" should be removed and overwrite
    List<String> toBeRemoved =
        Lists.newArrayList("fs.default.name");

    // Construct the properties
    List<OverwritableProperty> toBeAdded = Lists.newArrayList();
    toBeAdded.add(new OverwritableProperty("fs.default.name",
        "hdfs://"
            + nnAllocation.getInstances().get(0).getPrivateDnsName()
            + ":"
            + Integer.toString(9000)));

    return new ConfigUpdate(HadoopClassifier.core.name(), toBeRemoved, toBeAdded);
  }

  @Override
  protected ConfigUpdate createHdfsConfigUpdate(Context context,
      Map<String, ComponentAllocation> componentAllocations) {

    // One instance should be allocated to the namenode
    ComponentAllocation nnAllocation = componentAllocations.get(HadoopComponentType.NameNode.name());
    if (nnAllocation == null || nnAllocation.getInstances() == null
        || nnAllocation.getInstances().size() != 1) {
      throw new RuntimeException("Invalid allocation result for name node");
    }

    // The namenode addresses should be removed and overwritten
    List<String> toBeRemoved =
        Lists.newArrayList("dfs.namenode.rpc-address", "dfs.namenode.http-address");

    // Construct the properties
    List<OverwritableProperty> toBeAdded = Lists.newArrayList();
    // RPC port 9000 matches the port in the core update's fs.default.name. The HTTP address uses
    // 9101, so host nn1 gives nn1:9000 and nn1:9101.
    toBeAdded.add(new OverwritableProperty("dfs.namenode.rpc-address",
        nnAllocation.getInstances().get(0).getPrivateDnsName()
            + ":"
            + Integer.toString(9000)));
    toBeAdded.add(new OverwritableProperty("dfs.namenode.http-address",
        nnAllocation.getInstances().get(0).getPrivateDnsName()
            + ":"
            + Integer.toString(9101)));

    return new ConfigUpdate(HadoopClassifier.hdfs.name(), toBeRemoved, toBeAdded);
  }

  @Override
  protected ConfigUpdate createYarnConfigUpdate(Context context,
      Map<String, ComponentAllocation> componentAllocations) {

    // One instance should be allocated to the resource manager
    ComponentAllocation rmAllocation =
        componentAllocations.get(HadoopComponentType.ResourceManager.name());
    // Same one-instance rule, applied to the resource manager allocation.
    if (rmAllocation == null || rmAllocation.getInstances() == null
        || rmAllocation.getInstances().size() != 1) {
      throw new RuntimeException("Invalid allocation result for resource manager");
    }

    // The resource manager webapp address should be removed and overwritten
    List<String> toBeRemoved =
        Lists.newArrayList("yarn.resourcemanager.webapp.address");

    // Construct the properties
    List<OverwritableProperty> toBeAdded = Lists.newArrayList();
    // The URL uses the resource manager's host with port 19888, the port the mapred update sets
    // for the job history web address. It is not listed in toBeRemoved and is built with the false
    // flag.
    toBeAdded
        .add(new OverwritableProperty(
            "yarn.log.server.url", "http://"
                + rmAllocation.getInstances().get(0).getPrivateDnsName()
                + ":"
                + 19888
                + "/jobhistory/logs/", false));
    // "nm-local-dir" is the local folder where YARN puts containers/job data,
    // spread over the mounted drives
    toBeAdded.add(new OverwritableProperty(
        "yarn.nodemanager.local-dirs",
        "/mnt/var/lib/hadoop/tmp/nm-local-dir,/mnt1/var/lib/hadoop/tmp/nm-local-dir,/mnt2/var/lib/hadoop/tmp/nm-local-dir,/mnt3/var/lib/hadoop/tmp/nm-local-dir,/mnt4/var/lib/hadoop/tmp/nm-local-dir,/mnt5/var/lib/hadoop/tmp/nm-local-dir,/mnt6/var/lib/hadoop/tmp/nm-local-dir,/mnt7/var/lib/hadoop/tmp/nm-local-dir,/mnt8/var/lib/hadoop/tmp/nm-local-dir,/mnt9/var/lib/hadoop/tmp/nm-local-dir,/mnt10/var/lib/hadoop/tmp/nm-local-dir,/mnt11/var/lib/hadoop/tmp/nm-local-dir,/mnt12/var/lib/hadoop/tmp/nm-local-dir,/mnt13/var/lib/hadoop/tmp/nm-local-dir,/mnt14/var/lib/hadoop/tmp/nm-local-dir,/mnt15/var/lib/hadoop/tmp/nm-local-dir,/mnt16/var/lib/hadoop/tmp/nm-local-dir,/mnt17/var/lib/hadoop/tmp/nm-local-dir,/mnt18/var/lib/hadoop/tmp/nm-local-dir,/mnt19/var/lib/hadoop/tmp/nm-local-dir,/mnt20/var/lib/hadoop/tmp/nm-local-dir,/mnt21/var/lib/hadoop/tmp/nm-local-dir,/mnt22/var/lib/hadoop/tmp/nm-local-dir,/mnt23/var/lib/hadoop/tmp/nm-local-dir,/mnt24/var/lib/hadoop/tmp/nm-local-dir,/mnt25/var/lib/hadoop/tmp/nm-local-dir,/mnt26/var/lib/hadoop/tmp/nm-local-dir",
        false));

    // All six addresses below share this host. Ports run 9022 to 9026, plus 9046 for the web
    // proxy. Only webapp.address is listed for removal; the rest are only added.
    Instance rm = rmAllocation.getInstances().get(0);
    String rmAddress = rm.getPrivateDnsName();
    toBeAdded.add(new OverwritableProperty("yarn.resourcemanager.address",
        rmAddress + ":" + 9022));
    toBeAdded.add(new OverwritableProperty("yarn.resourcemanager.webapp.address",
        rmAddress + ":" + 9026));
    toBeAdded.add(new OverwritableProperty("yarn.resourcemanager.admin.address",
        rmAddress + ":" + 9025));
    toBeAdded.add(new OverwritableProperty("yarn.resourcemanager.resource-tracker.address",
        rmAddress + ":" + 9023));
    toBeAdded.add(new OverwritableProperty("yarn.resourcemanager.scheduler.address",
        rmAddress + ":" + 9024));
    toBeAdded.add(new OverwritableProperty("yarn.web-proxy.address",
        rmAddress + ":" + 9046));

    // add labels
    toBeAdded.addAll(getYarnLabels(context.getExtraInstanceData()));

    return new ConfigUpdate(HadoopClassifier.yarn.name(), toBeRemoved, toBeAdded);
  }

  @Override
  protected ConfigUpdate createMapredConfigUpdate(Context context,
      Map<String, ComponentAllocation> ComponentAllocations) {

    // One instance should be allocated to the job history server
    ComponentAllocation jhsAllocation =
        ComponentAllocations.get(HadoopComponentType.JobHistoryServer.name());
    // Same one-instance rule, applied to the job history server allocation.
    if (jhsAllocation == null || jhsAllocation.getInstances() == null
        || jhsAllocation.getInstances().size() != 1) {
      throw new RuntimeException("Invalid allocation result for job history server");
    }

    // The job history addresses should be removed and overwritten
    List<String> toBeRemoved =
        Lists.newArrayList("mapreduce.jobhistory.address", "mapreduce.jobhistory.webapp.address");

    // Construct the properties
    List<OverwritableProperty> toBeAdded = Lists.newArrayList();
    // One host serves both entries: port 10020 for the RPC address and 19888 for the web address.
    String host = jhsAllocation.getInstances().get(0).getPrivateDnsName();
    toBeAdded.add(new OverwritableProperty("mapreduce.jobhistory.address",
        host + ":" + 10020));
    toBeAdded.add(new OverwritableProperty("mapreduce.jobhistory.webapp.address",
        host + ":" + 19888));

    // Entries from the inherited getJHSBackup come after the two address properties.
    toBeAdded.addAll(getJHSBackup());

    return new ConfigUpdate(HadoopClassifier.mapred.name(), toBeRemoved, toBeAdded);
  }

}
