/*
 * Counts a quorum component as running when a strict majority of instanceNum runs.
 * cloneIfNecessary returns a new checker sized to the expected count.
 */
package aws157.instancecontroller.app.component;

import aws157.instancecontroller.common.record.ComponentType;

public class QuorumComponentStateChecker extends AbstractComponentStateChecker {
  private final int instanceNum;

  public QuorumComponentStateChecker(int instanceNum) {
    super(ComponentType.QUORUM);
    this.instanceNum = instanceNum;
  }

  public int getInstanceNum() {
    return instanceNum;
  }

  @Override
  public boolean isRunning(int numRunningInstances) {
    // Integer division sets the majority: 3 needs 2, 4 needs 3, 5 needs 3, and 0 needs 1.
    return numRunningInstances >= (instanceNum / 2) + 1;
  }

  @Override
  public ComponentStateChecker cloneIfNecessary(int expectedNum) {
    return new QuorumComponentStateChecker(expectedNum);
  }
}
