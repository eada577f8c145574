/*
 * Base event carrying an InstanceControllerEventType. Its toString prints the type and timestamp;
 * the %d format needs an integral timestamp from AbstractEvent.
 */
package aws157.instancecontroller.server;

import aws157.instancecontroller.event.AbstractEvent;

public class InstanceControllerEvent extends AbstractEvent<InstanceControllerEventType> {

  public InstanceControllerEvent(InstanceControllerEventType instanceControllerEventType) {
    super(instanceControllerEventType);
  }

  @Override
  public String toString() {
    return String.format("InstanceControllerEvent: { type: %s, timestamp: %d }",
        getType(), getTimestamp());
  }
}
