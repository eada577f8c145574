/*
 * Counts a standalone component as running only when exactly one instance runs; zero, or two or
 * more, count as not running. cloneIfNecessary returns the same stateless checker.
 */
package aws157.instancecontroller.app.component;

import aws157.instancecontroller.common.record.ComponentType;

public class StandaloneComponentStateChecker extends AbstractComponentStateChecker {

  public StandaloneComponentStateChecker() {
    super(ComponentType.STANDALONE);
  }

  @Override
  public boolean isRunning(int numRunningInstances) {
    return numRunningInstances == 1;
  }

  @Override
  public ComponentStateChecker cloneIfNecessary(int expectedNum) {
    return this;
  }
}
