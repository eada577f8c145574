/*
 * Counts a peer component as running only when the running count reaches instanceNum.
 * cloneIfNecessary returns a new checker whose threshold is the expected count and leaves this one
 * unchanged.
 */
package aws157.instancecontroller.app.component;

import aws157.instancecontroller.common.record.ComponentType;

public class PeerComponentStateChecker extends AbstractComponentStateChecker {
  private final int instanceNum;

  public PeerComponentStateChecker(int instanceNum) {
    super(ComponentType.PEER);
    this.instanceNum = instanceNum;
  }

  @Override
  public boolean isRunning(int numRunningInstances) {
    return numRunningInstances >= instanceNum;
  }

  @Override
  public ComponentStateChecker cloneIfNecessary(int expectedNum) {
    return new PeerComponentStateChecker(expectedNum);
  }
}
