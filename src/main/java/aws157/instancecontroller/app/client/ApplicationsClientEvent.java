/*
 * Event of an ApplicationsClientEventType; toString prints that type together with the timestamp
 * from AbstractEvent.
 */
package aws157.instancecontroller.app.client;

import aws157.instancecontroller.event.AbstractEvent;

public class ApplicationsClientEvent extends AbstractEvent<ApplicationsClientEventType> {

  public ApplicationsClientEvent(ApplicationsClientEventType applicationsClientEventType) {
    super(applicationsClientEventType);
  }
  
  @Override
  public String toString() {
    return String.format("ApplicationsClientEvent: { type: %s, timestamp: %d }",
        getType(), getTimestamp());
  }
}
