/*
 * Base for events handled by an ApplicationsManager: it tags each event with an
 * ApplicationsManagerEventType, and AbstractEvent supplies the timestamp.
 */
package aws157.instancecontroller.app.manager;

import aws157.instancecontroller.event.AbstractEvent;

public class ApplicationsManagerEvent extends AbstractEvent<ApplicationsManagerEventType> {

  public ApplicationsManagerEvent(ApplicationsManagerEventType applicationsManagerEventType) {
    super(applicationsManagerEventType);
  }

  /**
   * Prints only the type and timestamp; subclasses do not override this, so their payloads do not
   * appear.
   */
  @Override
  public String toString() {
    return String.format("ApplicationsManagerEvent{type: %s, timestamp: %d}",
                         getType(), getTimestamp());
  }
}
