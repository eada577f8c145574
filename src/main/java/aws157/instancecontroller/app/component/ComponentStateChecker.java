/*
 * Contract for deciding, from a count of running instances, whether a component of a given
 * ComponentType is running.
 */
package aws157.instancecontroller.app.component;

import aws157.instancecontroller.common.record.ComponentType;

public interface ComponentStateChecker {
  ComponentType getType();

  boolean isRunning(int numRunningInstances);

  ComponentStateChecker cloneIfNecessary(int expectedNum);
}
