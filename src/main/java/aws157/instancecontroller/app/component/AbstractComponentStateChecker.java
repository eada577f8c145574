/*
 * Base for component state checkers: it stores the ComponentType each subclass passes in and
 * returns it from getType.
 */
package aws157.instancecontroller.app.component;

import aws157.instancecontroller.common.record.ComponentType;

public abstract class AbstractComponentStateChecker implements ComponentStateChecker {
  private final ComponentType type;

  public AbstractComponentStateChecker(ComponentType type) {
    this.type = type;
  }

  @Override
  public ComponentType getType() {
    return type;
  }
}
