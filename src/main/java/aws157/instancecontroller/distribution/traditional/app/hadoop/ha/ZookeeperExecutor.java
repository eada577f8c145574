/*
 * Runs the ZooKeeper component using a fixed ensemble configuration built in the constructor and
 * handed to a DefaultZookeeperConfigurator. init selects the instances allocated to this
 * component, stores them and writes configuration for them; reinit only replaces the stored list;
 * reconfigure passes the stored list to the configurator's reconfigure. The instances field is the
 * shared state, so init or reinit must run before reconfigure, or its precondition fails.
 */
package aws157.instancecontroller.distribution.traditional.app.hadoop.ha;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.distribution.api.CoordinationProtocol;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopComponentType;
import aws157.instancecontroller.distribution.traditional.app.hadoop.HadoopServerComponentExecutor;
import aws157.instancecontroller.quorum.DefaultZookeeperConfigurator;
import aws157.instancecontroller.quorum.ZookeeperConfiguration;
import aws157.instancecontroller.quorum.ZookeeperConfigurator;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZookeeperExecutor extends HadoopServerComponentExecutor {
  private static Logger log = LoggerFactory.getLogger(ZookeeperExecutor.class);

  /**
   * Built once from the fixed settings and reused by init and reconfigure.
   */
  private ZookeeperConfigurator zookeeperConfigurator;

  /**
   * Latest instance list from init or reinit; null until one of them has run.
   */
  private List<Instance> instances;

  public ZookeeperExecutor(CoordinationProtocol coordinationProtocol) {
    super(HadoopComponentType.Zookeeper.getAppName(), HadoopComponentType.Zookeeper.name(),
        HadoopComponentType.Zookeeper.getAlias(), coordinationProtocol);

    // The settings take no per-cluster input; only the instance list varies between calls.
    ZookeeperConfiguration zkConfig = getDistributionZookeeperConfiguration();
    zookeeperConfigurator = new DefaultZookeeperConfigurator(zkConfig);
  }

  private ZookeeperConfiguration getDistributionZookeeperConfiguration() {
    // Session bounds are multiples of the 2000 ms tick: the minimum of 4000 ms is 2 ticks and the
    // maximum of 180000 ms is 90 ticks.
    return new ZookeeperConfiguration.Builder()
        .withTickTime(2000) // 2s tick
        .withInitLimit(10) // wait max 20s initially
        .withSyncLimit(5) // synch up with leader within 10s
        .withMinSessionTimeout(4000) // 4s
        .withMaxSessionTimeout(180000) // 180s
        .withMaxClientConnections(4000)
        .withClientPort(2181) // default client port
        .withQuorumPort(2888) // default peer communication port
        .withElectionPort(3888) // default master election port
        .withAutoPurgeIntervalHours(6) // check every 6h
        .withRetainedSnapshotCount(3) // keep 3 snapshots
        .withAdminServerEnabled(true) // enable admin server
        .withAdminServerPort(8080) // create admin server on port 8080
        .withConfigDir("/home/hadoop/zookeeper/conf")
        .withConfigFileName("zoo.cfg")
        .withDynamicConfigFileName("zoo.cfg.dynamic")
        .withDataDir("/mnt/var/lib/zookeeper/data") // data dir
        .withSelfIdentityFileName("myid") // myid file
        .build();
  }

  @Override
  public synchronized void init(Context context,
      ApplicationsAllocation allocation) throws Exception {
    // Instances are picked from the allocation by this component's name.
    instances = getInstancesForComponentInAllocation(getName(), allocation);
    log.info("Configuring zookeeper using instances: \n{}", Joiner.on(",").join(instances));
    // configure gets the same list stored above, so a later reconfigure uses this set unless
    // reinit replaces it.
    zookeeperConfigurator.configure(context, instances);
  }

  @Override
  public synchronized void reinit(Context context,
      ApplicationsAllocation allocation) throws IOException {
    // Nothing is written here; the new list takes effect only at the next reconfigure.
    instances = getInstancesForComponentInAllocation(getName(), allocation);
    log.info("Reiniting zookeeper using instances: \n{}", Joiner.on(",").join(instances));
  }

  @Override
  public void reconfigure(Context context) throws Exception {
    // Throws IllegalArgumentException when neither init nor reinit has run, or when the allocation
    // gave no instances.
    Preconditions.checkArgument(instances != null && !instances.isEmpty(),
        "Zookeeper instances cannot be empty");
    zookeeperConfigurator.reconfigure(context, instances);
  }

}
