/*
 * Base metrics event that passes its MetricsEventType to AbstractEvent and prints the type and the
 * inherited timestamp in toString.
 */
package aws157.instancecontroller.metrics;

import aws157.instancecontroller.event.AbstractEvent;

public class MetricsEvent extends AbstractEvent<MetricsEventType> {

  public MetricsEvent(MetricsEventType type) {
    super(type);
  }

  @Override
  public String toString() {
    return String.format("MetricsEvent: { type: %s, timestamp: %d }", this.getType(), this.getTimestamp());
  }
}
