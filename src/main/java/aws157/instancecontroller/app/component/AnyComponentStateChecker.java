/*
 * Counts a component as running when at least one instance runs, whatever count is expected. The
 * checker is stateless, so cloneIfNecessary returns itself.
 */
package aws157.instancecontroller.app.component;

import aws157.instancecontroller.common.record.ComponentType;

public class AnyComponentStateChecker extends AbstractComponentStateChecker {

  public AnyComponentStateChecker() {
    super(ComponentType.ANY);
  }

  @Override
  public boolean isRunning(int numRunningInstances) {
    return numRunningInstances >= 1;
  }

  @Override
  public ComponentStateChecker cloneIfNecessary(int expectedNum) {
    return this;
  }
}
