package aws157.instancecontroller.instance.rest;

import aws157.instancecontroller.instance.rest.model.Configuration;
import aws157.instancecontroller.instance.rest.model.NodeStatus;
import aws157.instancecontroller.instance.rest.model.NodeTopology;
import aws157.instancecontroller.monitor.model.LogPusherMetrics;

import java.io.Closeable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client to access IC API provided by {@link LocalRestServer}
 *
 */
public class RestClient implements Closeable {
  private static final Logger log = LoggerFactory.getLogger(RestClient.class);
  /**
   * Values are in milliseconds: 5 s to connect and 90 s to wait for a read.
   */
  private static final int CONNECTION_TIMEOUT = 5000;
  private static final int SOCKET_READ_TIMEOUT = 90000;

  private Client client;
  private WebTarget webTarget;
  private String restVersion;

  public RestClient(String hostname, int port) {
    this(hostname, port, "v1");
  }

  /**
   * restVersion becomes the first path segment of versioned calls; for example, v1 gives
   * /v1/cluster/configuration.
   */
  public RestClient(String hostname, int port, String restVersion) {
    this.client = ClientBuilder.newClient();
    this.restVersion = restVersion;
    // Config WebClient timeout
    client.property("jersey.config.client.connectTimeout", CONNECTION_TIMEOUT);
    client.property("jersey.config.client.readTimeout", SOCKET_READ_TIMEOUT);
    // Config target host
    this.webTarget = client.target("http://" + hostname + ":" + port);
  }

  @Override
  public void close() {
    // If closing fails, the error is logged and client stays set, but webTarget is still cleared,
    // so any later request throws a NullPointerException.
    if (client != null) {
      try {
        client.close();
        client = null;
      } catch (Exception e) {
        log.error("Exception caught while closing RestClient.", e);
      }
    }
    webTarget = null;
  }

  /**
   * Push metrics to IC
   * Different from {@link #transferLogPusherMetrics}, it is a generic message Map.
   */
  public boolean transferMetrics(Map<String, Number> metrics) {
    // PUT of the map as JSON to /transferMetrics, expecting a plain-text boolean reply.
    return webTarget.path("transferMetrics")
        .request(MediaType.TEXT_PLAIN)
        .put(Entity.entity(metrics, MediaType.APPLICATION_JSON_TYPE), Boolean.class);
  }

  /**
   * Fetch cluster configuration from IC
   */
  public Configuration getConfiguration() {
    return webTarget.path(restVersion)
        .path("cluster").path("configuration")
        .request(MediaType.APPLICATION_JSON_TYPE)
        .get(Configuration.class);
  }

  /**
   * Push LogPusher status to IC
   *
   * @return IC status
   */
  public NodeStatus updateStatus(boolean logpusherDone) {
    // Sends logpusherDone as a form field, as the string true or false.
    Form form = new Form();
    form.param("logpusherDone", String.valueOf(logpusherDone));
    return webTarget.path(restVersion)
        .path("node").path("status")
        .request(MediaType.APPLICATION_JSON_TYPE)
        .post(Entity.form(form), NodeStatus.class);
  }

  /**
   * Put data onto the shared data store in IC
   */
  public void putData(String key ,String data) {
    Form form = new Form();
    form.param("key", key);
    form.param("data", data);
    final Response putResponse = webTarget.path(restVersion)
        .path("cluster").path("data")
        .request(MediaType.APPLICATION_JSON_TYPE)
        .put(Entity.form(form));
    // Any status other than 200 throws, with the response body in the message. A 200 response is
    // closed here because its body is not read.
    if (putResponse.getStatus() != 200) {
      throw new RuntimeException("Request for putData failed: "
          + putResponse.readEntity(String.class));
    }
    putResponse.close();
  }

  /**
   * Fetch the cluster topology from IC
   */
  public List<NodeTopology> getClusterTopology(String nodeId) {
    WebTarget target = webTarget.path(restVersion)
        .path("cluster").path("topology");
    // A null, empty or whitespace-only node id sends no node filter.
    if (!StringUtils.isBlank(nodeId)) {
      target = target.queryParam("node", nodeId);
    }
    // The anonymous GenericType subclass keeps the List<NodeTopology> element type available at
    // runtime for deserialization.
    return target.request(MediaType.APPLICATION_JSON_TYPE).get(new GenericType<List<NodeTopology>>() {});
  }

  /**
   * Fetch the cluster topology from IC
   */
  public List<NodeTopology> getClusterTopology(Collection<String> components) {
    WebTarget target = webTarget.path(restVersion)
        .path("cluster").path("topology");
    if (components != null) {
      for (String component : components) {
        // Each component adds another componentName parameter, so [A, B] yields
        // ?componentName=A&componentName=B. A null collection adds none.
        target = target.queryParam("componentName", component);
      }
    }
    return target.request(MediaType.APPLICATION_JSON_TYPE).get(new GenericType<List<NodeTopology>>() {});
  }

  /**
   * Fetch the shared data from IC
   */
  public String getData(String key) {
    // The key is appended as the last path segment under cluster/data, and the body is returned as
    // a raw string.
    return webTarget.path(restVersion)
        .path("cluster").path("data").path(key)
        .request(MediaType.APPLICATION_JSON_TYPE)
        .get(String.class);
  }

  /**
   * Same endpoint and boolean reply as transferMetrics, but the body is a typed LogPusherMetrics
   * sent as JSON.
   */
  public boolean transferLogPusherMetrics(LogPusherMetrics logPusherMetrics) {
    return webTarget.path("transferMetrics")
        .request(MediaType.TEXT_PLAIN)
        .put(Entity.entity(logPusherMetrics, MediaType.APPLICATION_JSON_TYPE), Boolean.class);
  }
}
