/*
 * Event handler that passes each ApplicationsEvent to a forwarder set later through setForwarder.
 * While no forwarder is set, it logs the event type and drops the event.
 */
package aws157.instancecontroller.app.manager;

import aws157.instancecontroller.app.ApplicationsEvent;
import aws157.instancecontroller.event.EventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationsEventForwardingHandler implements EventHandler<ApplicationsEvent> {
  private static Logger log = LoggerFactory.getLogger(ApplicationsEventForwardingHandler.class);
  private ApplicationsEventForwarder forwarder;

  public synchronized void setForwarder(ApplicationsEventForwarder forwarder) {
    this.forwarder = forwarder;
  }

  /**
   * Both methods share the object lock, so a forwarder cannot be replaced partway through a
   * forward call. forward also runs while that lock is held.
   */
  @Override
  public synchronized void handle(ApplicationsEvent event) {
    if (forwarder != null) {
      forwarder.forward(event);
    } else {
      log.warn("No ApplicationsEventForwarder is available to handle event: {}", event.getType());
    }
  }
}
