/*
 * Counts an active/standby component as running only when one or two instances run; zero, or three
 * or more, count as not running. The checker is stateless, so cloneIfNecessary returns itself.
 */
package aws157.instancecontroller.app.component;

import aws157.instancecontroller.common.record.ComponentType;

public class ActiveStandbyComponentStateChecker extends AbstractComponentStateChecker {

  public ActiveStandbyComponentStateChecker() {
    super(ComponentType.ACTIVE_STANDBY);
  }

  @Override
  public boolean isRunning(int numRunningInstances) {
    return numRunningInstances == 1 || numRunningInstances == 2;
  }

  @Override
  public ComponentStateChecker cloneIfNecessary(int expectedNum) {
    return this;
  }
}
