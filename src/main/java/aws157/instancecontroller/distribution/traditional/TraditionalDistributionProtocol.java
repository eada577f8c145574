/*
 * Drives component lifecycles by name through two executor maps, one for regular setups and one
 * for HA. Both maps are built once in the constructor, and every executor in them shares the same
 * coordination protocol. On each call, context.isHAEnabled() selects which map is used. setup and
 * update go to a TraditionalApplicationsInitializer instead of the executors. provision runs init,
 * prepare and start for each component in list order, and reprovision runs reinit and then
 * reconfigure.
 */
package aws157.instancecontroller.distribution.traditional;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.distribution.api.CoordinationProtocol;
import aws157.instancecontroller.distribution.api.DistributionProtocol;
import aws157.instancecontroller.distribution.traditional.app.TraditionalApplicationsInitializer;
import aws157.instancecontroller.distribution.traditional.app.dummy.DummyComponentType;
import aws157.instancecontroller.distribution.traditional.app.dummy.NoOpExecutor;
import aws157.instancecontroller.distribution.traditional.app.hadoop.ha.JournalNodeExecutor;
import aws157.instancecontroller.distribution.traditional.app.hadoop.ha.ZkfcExecutor;
import aws157.instancecontroller.distribution.traditional.app.hadoop.ha.ZookeeperExecutor;
import aws157.instancecontroller.distribution.traditional.app.hadoop.regular.DataNodeExecutor;
import aws157.instancecontroller.distribution.traditional.app.hadoop.regular.JobHistoryServerExecutor;
import aws157.instancecontroller.distribution.traditional.app.hadoop.regular.NameNodeExecutor;
import aws157.instancecontroller.distribution.traditional.app.hadoop.regular.NodeManagerExecutor;
import aws157.instancecontroller.distribution.traditional.app.hadoop.regular.ResourceManagerExecutor;
import aws157.instancecontroller.distribution.traditional.common.ApplicationsInitializer;
import aws157.instancecontroller.distribution.traditional.common.ComponentExecutor;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Runs the component executors, choosing the HA or the regular set based on the context.
 */
public class TraditionalDistributionProtocol implements DistributionProtocol {
  /**
   * Shared by every executor in both maps. It is read by the populate methods, so it must be
   * assigned before they run.
   */
  private final CoordinationProtocol coordinationProtocol;
  private final ApplicationsInitializer initializer;
  private final Map<String, ComponentExecutor> regularExecutors;
  private final Map<String, ComponentExecutor> haExecutors;

  /**
   * The assignment order matters: coordinationProtocol is set first because both populate calls
   * pass the field to each new executor.
   */
  public TraditionalDistributionProtocol(CoordinationProtocol coordinationProtocol) {
    this.coordinationProtocol = coordinationProtocol;
    this.initializer = new TraditionalApplicationsInitializer();
    regularExecutors = Maps.newHashMap();
    populateRegularComponentExecutors(regularExecutors);
    haExecutors = Maps.newHashMap();
    populateHAComponentExecutors(haExecutors);
  }

  /**
   * Each executor is keyed by its own getName(), except NoOp, which is keyed by
   * DummyComponentType.NoOp.name(). If two executors returned the same name, the later put would
   * replace the earlier one.
   */
  private void populateRegularComponentExecutors(Map<String, ComponentExecutor> executors) {
    NameNodeExecutor nameNodeExecutor = new NameNodeExecutor(coordinationProtocol);
    executors.put(nameNodeExecutor.getName(), nameNodeExecutor);

    DataNodeExecutor dataNodeExecutor = new DataNodeExecutor(coordinationProtocol);
    executors.put(dataNodeExecutor.getName(), dataNodeExecutor);

    ResourceManagerExecutor resourceManagerExecutor = new ResourceManagerExecutor(coordinationProtocol);
    executors.put(resourceManagerExecutor.getName(), resourceManagerExecutor);

    NodeManagerExecutor nodeManagerExecutor = new NodeManagerExecutor(coordinationProtocol);
    executors.put(nodeManagerExecutor.getName(), nodeManagerExecutor);

    JobHistoryServerExecutor jobHistoryExecutor = new JobHistoryServerExecutor(coordinationProtocol);
    executors.put(jobHistoryExecutor.getName(), jobHistoryExecutor);

    NoOpExecutor noOpExecutor = new NoOpExecutor(coordinationProtocol);
    // NoOp is registered in both maps, so a no-op component resolves whether or not HA is enabled.
    executors.put(DummyComponentType.NoOp.name(), noOpExecutor);
  }

  /**
   * Uses the HA-package ResourceManager and NameNode executors and adds the Zookeeper, JournalNode
   * and Zkfc executors. It reuses the regular DataNode, NodeManager and JobHistoryServer classes,
   * but as instances separate from those in the regular map.
   */
  private void populateHAComponentExecutors(Map<String, ComponentExecutor> executors) {
    ZookeeperExecutor zookeeperExecutor = new ZookeeperExecutor(coordinationProtocol);
    executors.put(zookeeperExecutor.getName(), zookeeperExecutor);

    JournalNodeExecutor journalNodeExecutor = new JournalNodeExecutor(coordinationProtocol);
    executors.put(journalNodeExecutor.getName(), journalNodeExecutor);

    ZkfcExecutor zkfcExecutor = new ZkfcExecutor(coordinationProtocol);
    executors.put(zkfcExecutor.getName(), zkfcExecutor);

    // Fully qualified because the regular ResourceManagerExecutor is already imported under the
    // same simple name. The NameNodeExecutor below is qualified for the same reason.
    aws157.instancecontroller.distribution.traditional.app.hadoop.ha.ResourceManagerExecutor resourceManagerExecutor =
        new aws157.instancecontroller.distribution.traditional.app.hadoop.ha.ResourceManagerExecutor(coordinationProtocol);
    executors.put(resourceManagerExecutor.getName(), resourceManagerExecutor);

    aws157.instancecontroller.distribution.traditional.app.hadoop.ha.NameNodeExecutor nameNodeExecutor =
        new aws157.instancecontroller.distribution.traditional.app.hadoop.ha.NameNodeExecutor(coordinationProtocol);
    executors.put(nameNodeExecutor.getName(), nameNodeExecutor);

    DataNodeExecutor dataNodeExecutor = new DataNodeExecutor(coordinationProtocol);
    executors.put(dataNodeExecutor.getName(), dataNodeExecutor);

    NodeManagerExecutor nodeManagerExecutor = new NodeManagerExecutor(coordinationProtocol);
    executors.put(nodeManagerExecutor.getName(), nodeManagerExecutor);

    JobHistoryServerExecutor jobHistoryExecutor = new JobHistoryServerExecutor(coordinationProtocol);
    executors.put(jobHistoryExecutor.getName(), jobHistoryExecutor);

    NoOpExecutor noOpExecutor = new NoOpExecutor(coordinationProtocol);
    executors.put(DummyComponentType.NoOp.name(), noOpExecutor);
  }

  /**
   * Looks the name up only in the map matching the current HA flag. For example, the
   * ZkfcExecutor's name is found only in the HA map, so with HA disabled the lookup for it throws.
   */
  ComponentExecutor getExecutor(Context context, String componentName) {
    Map<String, ComponentExecutor> executors;
    if (context.isHAEnabled()) {
      executors =  haExecutors;
    } else {
      executors = regularExecutors;
    }

    // HashMap.get returns null for an absent key, which is turned into an exception naming the
    // component.
    ComponentExecutor executor = executors.get(componentName);
    if (executor == null) {
      throw new RuntimeException("Cannot find executor " + componentName);
    }
    return executor;
  }

  @Override
  public void setup(Context context, ApplicationsAllocation applicationsAllocation,
                    InstanceControllerProtos.InstanceGroupConfiguration configuration) throws IOException {
     // Setup and update bypass the executor maps entirely and go only to the initializer.
     initializer.setup(context, applicationsAllocation, configuration);
  }

  @Override
  public void update(Context context, ApplicationsAllocation applicationsAllocation,
                     InstanceControllerProtos.InstanceGroupConfiguration configuration) throws IOException {
     initializer.update(context, applicationsAllocation, configuration);
  }

  @Override
  public void provision(Context context, ApplicationsAllocation applicationsAllocation,
      String attemptId, List<String> componentNames) throws IOException, Exception {
    // Each component completes init, prepare and start before the next begins. An exception stops
    // the loop, leaving earlier components already started and later ones untouched.
    for (String componentName: componentNames) {
      init(context, componentName, applicationsAllocation);
      prepare(context, componentName);
      start(context, componentName);
    }
  }
  
  @Override
  public void reprovision(Context context, ApplicationsAllocation applicationsAllocation,
      String attemptId, List<String> componentNames) throws IOException, Exception {
    for (String componentName: componentNames) {
      // reinit is called on the executor directly, and then reconfigure goes through the public
      // method, which looks the same executor up again.
      getExecutor(context, componentName).reinit(context, applicationsAllocation);
      reconfigure(context, componentName);
    }
  }

  private void init(Context context, String componentName, ApplicationsAllocation applicationsAllocation) throws IOException, Exception {
     getExecutor(context, componentName).init(context, applicationsAllocation);
  }

  private void prepare(Context context, String componentName) throws Exception {
     getExecutor(context, componentName).prepare(context);
  }

  @Override
  public void start(Context context, String componentName) throws Exception {
     // Every public lifecycle call resolves the executor afresh, so the HA flag in the given
     // context decides which instance handles it.
     getExecutor(context, componentName).start(context);
  }

  @Override
  public void stop(Context context, String componentName) throws Exception {
     getExecutor(context, componentName).stop(context);
  }

  @Override
  public void restart(Context context, String componentName) throws Exception {
     getExecutor(context, componentName).restart(context);
  }

  @Override
  public void reconfigure(Context context, String componentName) throws Exception {
     getExecutor(context, componentName).reconfigure(context);
  }
}
