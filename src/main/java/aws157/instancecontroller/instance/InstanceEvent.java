/*
 * Base instance event that binds AbstractEvent to InstanceEventType. Its text shows type and
 * timestamp, and subclasses may add their own fields to it.
 */
package aws157.instancecontroller.instance;

import aws157.instancecontroller.event.AbstractEvent;

public class InstanceEvent extends AbstractEvent<InstanceEventType> {

  public InstanceEvent(
      InstanceEventType instanceEventType) {
    super(instanceEventType);
  }

  @Override
  public String toString() {
    return String.format("InstanceEvent: { type: %s, timestamp: %d }", getType(), getTimestamp());
  }
}
