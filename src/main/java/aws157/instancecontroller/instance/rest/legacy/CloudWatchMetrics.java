/*
 * Accepts a JSON map of metric names to numbers over HTTP PUT at /transferMetrics and hands it to
 * the MetricConnector held by RpcContext, answering true only when the push completed.
 */
package aws157.instancecontroller.instance.rest.legacy;

import aws157.instancecontroller.collector.MetricConnector;
import aws157.instancecontroller.master.RpcContext;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST endpoint to implement pushing metrics to the instance controller.
 * 
 */
@Path("/transferMetrics")
public class CloudWatchMetrics {
  private static final Logger log = LoggerFactory.getLogger(CloudWatchMetrics.class);

  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.TEXT_PLAIN)
  public boolean transferMetrics(Map<String, Number> filteredMetrics) {
    MetricConnector metricConnector =
        RpcContext.getMetricConnector();

    // Until the connector exists, requests are refused with false rather than queued.
    if (metricConnector == null) {
      log.info("Not ready to handle Hadoop metrics because MetricConnector is not yet "
          + "available.");

      return false;
    }

    // Null or empty input and any exception from the push all return false with a log entry, so
    // the caller never sees an HTTP error from here.
    try {
      if (filteredMetrics == null || filteredMetrics.isEmpty()) {
        log.error("Received no metrics from Hadoop");
        return false;
      } else {
        metricConnector.pushMetrics(filteredMetrics);
        return true;
      }
    } catch (Exception e) {
      log.error("Exception caught while pushing metrics.", e);
      return false;
    }
  }
}
