/*
 * Runs DefaultInstanceConfigurator.provision on one instance whose components form a dependency
 * chain, with every collaborator replaced by a dynamic proxy. It checks the DistributionProtocol
 * calls recorded in protocolCalls. The provision helper builds the allocation, the applications
 * and the configurator. proxy gives each interface a handler that returns a fixed result and logs
 * only DistributionProtocol methods. A valid chain must reach the protocol as setup followed by
 * one provision call in dependency order, and a cycle must throw IllegalArgumentException before
 * any protocol call.
 */
package aws157.instancecontroller.instance.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import aws157.instancecontroller.app.BaseApplications;
import aws157.instancecontroller.app.component.AnyComponentStateChecker;
import aws157.instancecontroller.app.component.ComponentStateChecker;
import aws157.instancecontroller.common.record.Applications;
import aws157.instancecontroller.common.record.ApplicationsAllocation;
import aws157.instancecontroller.common.record.Component;
import aws157.instancecontroller.common.record.ComponentInstance;
import aws157.instancecontroller.common.record.ComponentRole;
import aws157.instancecontroller.common.record.ComponentType;
import aws157.instancecontroller.common.record.Instance;
import aws157.instancecontroller.common.record.InstanceAllocation;
import aws157.instancecontroller.distribution.api.CoordinationProtocol;
import aws157.instancecontroller.distribution.api.DistributionProtocol;
import aws157.instancecontroller.event.Dispatcher;
import aws157.instancecontroller.event.EventHandler;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DefaultInstanceConfiguratorTest {
  /**
   * The DistributionProtocol proxy fills this in call order; JUnit makes a new test object per
   * test, so it starts empty each time.
   */
  private final List<String> protocolCalls = new ArrayList<>();

  @Test
  public void provisionsDependenciesFirst() throws Exception {
    // ZK depends on a component of the applications that is not on this instance; the
    // coordination protocol reports every dependency running, so all three go in one batch, in
    // dependency order.
    provision(component("YARN", "HDFS"), component("HDFS", "ZK"), component("ZK", "Remote"));
    // The chain YARN->HDFS->ZK->Remote is passed top first; Remote is not allocated here, so the
    // batch runs ZK, HDFS, YARN, the reverse of the argument order.
    assertEquals(Arrays.asList("setup", "provision[ZK, HDFS, YARN]"), protocolCalls);
  }

  @Test
  public void refusesCyclicDependencies() throws Exception {
    try {
      // In A->B->C->A every component waits on another, so no order exists.
      provision(component("A", "B"), component("B", "C"), component("C", "A"));
      fail("a dependency cycle was provisioned");
    } catch (IllegalArgumentException expected) {
      // The cycle is found before setup, so not even setup was recorded.
      assertEquals(Collections.emptyList(), protocolCalls);
    }
  }

  private static Component component(String name, String... dependencies) {
    // Every component has type ANY and role SERVER, so the single AnyComponentStateChecker covers
    // them all; only the dependency list varies.
    return Component.newInstance(name, "app", ComponentType.ANY, ComponentRole.SERVER, 1, null,
        Arrays.asList(dependencies), null);
  }

  private void provision(Component... components) throws Exception {
    Instance instance = Instance.newInstance("i-1", 1, "host-1", "127.0.0.1", "MASTER");
    List<ComponentInstance> componentInstances = new ArrayList<>();
    for (Component component : components) {
      componentInstances.add(ComponentInstance.newInstance(component.getName(), "app", "1"));
    }
    ApplicationsAllocation allocation = ApplicationsAllocation.newInstance(
        Arrays.asList(InstanceAllocation.newInstance(instance, componentInstances)),
        new ArrayList<InstanceAllocation>());
    List<Component> all = new ArrayList<>(Arrays.asList(components));
    // Remote belongs to the applications but is not allocated to i-1, so ZK's dependency has to be
    // answered through the coordination protocol.
    all.add(component("Remote"));
    BaseApplications applications = new BaseApplications(
        Applications.newInstance("apps", "id", all, new ArrayList<Component>()),
        proxy(DistributionProtocol.class, null), null,
        Arrays.<ComponentStateChecker>asList(new AnyComponentStateChecker()));
    // Every dispatcher method returns an EventHandler proxy whose methods return null, so events
    // posted through it go nowhere.
    Dispatcher dispatcher = proxy(Dispatcher.class, proxy(EventHandler.class, null));
    new DefaultInstanceConfigurator(null, instance, applications,
        proxy(CoordinationProtocol.class, 1), dispatcher).provision(1L, allocation, null);
  }

  /** Every method returns the given result; calls to the distribution protocol are recorded. */
  @SuppressWarnings("unchecked")
  private <T> T proxy(final Class<T> type, final Object result) {
    // A null result only fits methods returning an object or void; for a primitive return type the
    // proxy would throw NullPointerException.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (self, method, args) -> {
          if (type == DistributionProtocol.class) {
            // A call with more than three arguments has its fourth appended, which gives
            // "provision[ZK, HDFS, YARN]" in the first test; other calls log only their name, such
            // as "setup".
            protocolCalls.add(method.getName() + (args.length > 3 ? args[3].toString() : ""));
          }
          return result;
        });
  }
}
