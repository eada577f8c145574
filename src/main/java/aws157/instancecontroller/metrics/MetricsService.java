/*
 * Service that handles MetricsEvent instances by logging their type and timestamp at info level,
 * holding no state beyond the context it hands to its service base.
 */
package aws157.instancecontroller.metrics;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.event.EventHandler;
import aws157.instancecontroller.service.AbstractService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsService extends AbstractService implements EventHandler<MetricsEvent> {
  private static Logger log = LoggerFactory.getLogger(MetricsService.class);

  public MetricsService(Context context) {
    super("MetricsService");
    this.setContext(context);
  }

  @Override
  public void handle(MetricsEvent event) {
    // Handling only logs, so no counters or stored values change and every event is treated
    // independently of earlier ones.
    log.info("Received MetricsEvent: [type: {}, timestamp: {}]",
              event.getType(),
              event.getTimestamp());
  }
}
