/*
 * Base instance manager event typed by InstanceManagerEventType, adding only a readable string
 * form.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.event.AbstractEvent;

/**
 * A base class for InstanceManager events
 */
public class InstanceManagerEvent extends AbstractEvent<InstanceManagerEventType> {

  public InstanceManagerEvent(InstanceManagerEventType instanceManagerEventType) {
    super(instanceManagerEventType);
  }

  @Override
  public String toString() {
    // Formats type and timestamp, e.g. "InstanceManagerEvent: { type: APPLICATIONS_READY,
    // timestamp: 123 }".
    return String.format("InstanceManagerEvent: { type: %s, timestamp: %d }", getType(),
        getTimestamp());
  }

}
