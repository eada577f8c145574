/*
 * Checks that metrics reach a connector and come back as a ClusterMetricsRecord. They can arrive
 * by an HTTP PUT to the JSON RPC transfer path, through the local REST client, forwarded by a
 * follower to the leader, or fetched from a stub ResourceManager. Each test reads the result back
 * with getMetricRecord or GetStatusActivity.getMetrics, passing the timestamp of the last record
 * taken (0 for none). A later read with a record's own timestamp must find nothing new. The
 * helpers stub an HTTP endpoint, flatten a record's key/value list into a map, back the local
 * state store with a map and send a raw PUT.
 */
package aws157.instancecontroller.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import aws157.instancecontroller.ApplicationProperties;
import aws157.instancecontroller.InstanceControllerProtos.ClusterMetricsRecord;
import aws157.instancecontroller.InstanceControllerProtos.GetStatusResponse;
import aws157.instancecontroller.InstanceControllerProtos.KeyValue;
import aws157.instancecontroller.Node;
import aws157.instancecontroller.app.client.ApplicationsClient;
import aws157.instancecontroller.app.client.ApplicationsClientService;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.config.ConfigEntry;
import aws157.instancecontroller.config.ConfigSetFactory;
import aws157.instancecontroller.config.Property;
import aws157.instancecontroller.dao.InstanceControllerDAO;
import aws157.instancecontroller.hadoop.mapred.applicationmaster.MapReduceApplicationMasterClient;
import aws157.instancecontroller.hadoop.mapred.historyserver.HistoryServerClient;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.ResourceManagerClient;
import aws157.instancecontroller.instance.collector.FollowerMetricConnectorService;
import aws157.instancecontroller.instance.collector.LeaderMetricConnectorService;
import aws157.instancecontroller.instance.rest.LocalRestServer;
import aws157.instancecontroller.instance.rest.RestClient;
import aws157.instancecontroller.master.RpcContext;
import aws157.instancecontroller.master.server.GetStatusActivity;
import aws157.instancecontroller.monitor.model.LogPusherMetrics;
import aws157.instancecontroller.rpc.AbstractJsonRpcServer;
import aws157.instancecontroller.rpc.ConcreteRpcServer;
import aws157.instancecontroller.rpc.methods.TransferMetricsMethod;
import aws157.instancecontroller.statestore.LocalStateStore;

import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Metrics pushed the way Hadoop and the log pusher push them, and those the collectors fetch, come
 * back in the metric record of the next getStatus, on the V1 master and on the V2 leader.
 */
public class MetricTransferTest {
  /**
   * Gives each test an empty folder, used here as ic.run.dir for the collector test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * JUnit 4 builds a new instance per test method, so properties set by one test are not seen by
   * the next.
   */
  private final Properties properties = new Properties();
  private final Context context = new Context(new ApplicationProperties(properties));

  @Test
  public void hadoopPushReturnsInNextGetStatusUntilPut() throws Exception {
    // Only pushes are tested, so the three clients used for fetching are null and start() is never
    // called.
    MetricConnectorImpl connector = new MetricConnectorImpl(context, null, null, null);
    // Port 0 lets the system choose a free port; getPort() then returns the one bound.
    ConcreteRpcServer server = new ConcreteRpcServer(context,
        AbstractJsonRpcServer.newDefaultConfiration().withPort(0), null, null, connector, null);
    server.start();
    try {
      String reply = put("http://127.0.0.1:" + server.getPort() + TransferMetricsMethod.getPath(),
          "{\"Counter.MapReduceFramework.NumAppsRunning\":3,\"Counter.MapReduceFramework.ContainersPendingRatio\":0.5}");
      assertTrue(reply, reply.contains("\"transferredMetrics\":true"));
    } finally {
      // The server is stopped before the read, so the values below come from the connector alone,
      // not from the server.
      server.stop(false);
    }
    GetStatusActivity activity = new GetStatusActivity(context, null, null, null, connector, null, null);

    GetStatusResponse.Builder first = GetStatusResponse.newBuilder();
    // With 0 as the last timestamp, the pending push is returned; the integer 3 comes back as "3"
    // and the double 0.5 as "0.5".
    activity.getMetrics(0, first);
    ClusterMetricsRecord record = first.getMetrics().getRecords(0);
    assertEquals(ImmutableMap.of("Counter.MapReduceFramework.NumAppsRunning", "3",
        "Counter.MapReduceFramework.ContainersPendingRatio", "0.5"), toMap(record));

    // Once the record is reported put, it is not sent again and nothing new is pending.
    GetStatusResponse.Builder second = GetStatusResponse.newBuilder();
    // Passing the record's own timestamp marks it as taken, so no metrics field is set on the
    // builder.
    activity.getMetrics(record.getTimestamp(), second);
    assertFalse(second.hasMetrics());
  }

  @Test
  public void logPusherAndHadoopRestPushesReturnFromLeaderStateStore() throws Exception {
    // The REST server listens on local.rest.port, so the property is set before restServer.init
    // reads the context.
    int port = Node.freePort();
    properties.setProperty("local.rest.port", Integer.toString(port));
    // The local state store keeps its values through inMemoryDao, so the test needs no database.
    context.setStateStore(new LocalStateStore(inMemoryDao()));
    LeaderMetricConnectorService leader =
        new LeaderMetricConnectorService(context, new ApplicationsClientService(context));
    LocalRestServer restServer = new LocalRestServer();
    RestClient client = new RestClient("127.0.0.1", port);
    leader.init(context);
    leader.start();
    restServer.init(context);
    restServer.start();
    try {
      // RpcContext holds a static connector; it is reset to null in finally so later tests do not
      // see this leader.
      RpcContext.setMetricConnector(leader);
      // The eight values include lastCycleUploadedFiles 4 and totalResendRate 0.25, as the
      // assertions below show.
      assertTrue(client.transferLogPusherMetrics(new LogPusherMetrics(4, 1, 0, 2048, 10, 3, 150, 0.25)));
      Map<String, Number> hadoop = new HashMap<>();
      hadoop.put("Counter.MapReduceFramework.NumAppsPending", 2);
      assertTrue(client.transferMetrics(hadoop));

      // What MasterInstanceManager.getMetrics hands the V2 getStatus (building that manager
      // needs the instance metadata service).
      ClusterMetricsRecord record = RpcContext.getMetricConnector().getMetricRecord(0).toProto();
      Map<String, String> values = toMap(record);
      assertEquals("4", values.get("lastCycleUploadedFiles"));
      assertEquals("0.25", values.get("totalResendRate"));
      assertEquals("2", values.get("Counter.MapReduceFramework.NumAppsPending"));
      // Nine entries fits the eight log pusher values plus the one Hadoop counter, so both pushes
      // joined one record.
      assertEquals(9, values.size());
    } finally {
      RpcContext.setMetricConnector(null);
      client.close();
      restServer.stop();
      leader.stop();
    }
  }

  @Test
  public void aFollowerForwardsACounterPastTheIntRangeToTheLeader() throws Exception {
    int port = Node.freePort();
    properties.setProperty("local.rest.port", Integer.toString(port));
    context.setStateStore(new LocalStateStore(inMemoryDao()));
    LeaderMetricConnectorService leader =
        new LeaderMetricConnectorService(context, new ApplicationsClientService(context));
    LocalRestServer restServer = new LocalRestServer();
    RestClient leaderClient = new RestClient("127.0.0.1", port);
    // The follower asks its applications client for nothing but the leader's REST client.
    ApplicationsClient applications = (ApplicationsClient) Proxy.newProxyInstance(
        ApplicationsClient.class.getClassLoader(), new Class<?>[] {ApplicationsClient.class},
        (proxy, method, args) -> leaderClient);
    FollowerMetricConnectorService follower = new FollowerMetricConnectorService(context, applications);
    // The RPC server is given the follower as its connector, so the PUT below lands on the
    // follower rather than on the leader.
    ConcreteRpcServer server = new ConcreteRpcServer(context,
        AbstractJsonRpcServer.newDefaultConfiration().withPort(0), null, null, follower, null);
    leader.init(context);
    leader.start();
    restServer.init(context);
    restServer.start();
    follower.init(context);
    follower.start();
    server.start();
    try {
      RpcContext.setMetricConnector(leader);
      // 5000000000 is larger than Integer.MAX_VALUE (2147483647); the assertion checks that it is
      // neither cut to an int nor turned into "5.0E9".
      put("http://127.0.0.1:" + server.getPort() + TransferMetricsMethod.getPath(),
          "{\"Counter.HDFS.BytesWritten\":5000000000}");
      MetricRecord record = null;
      // Forwarding does not happen within the PUT, so this polls up to 100 times at 100 ms (about
      // 10 s). If nothing arrives, record stays null and the line after the loop fails with a
      // NullPointerException.
      for (int i = 0; i < 100 && record == null; i++) {
        Thread.sleep(100);
        record = leader.getMetricRecord(0);
      }
      assertEquals("5000000000", toMap(record.toProto()).get("Counter.HDFS.BytesWritten"));
    } finally {
      RpcContext.setMetricConnector(null);
      server.stop(false);
      follower.stop();
      leaderClient.close();
      restServer.stop();
      leader.stop();
    }
  }

  @Test
  public void collectedClusterMetricsJoinOneRecordOnly() throws Exception {
    // Port 0 picks a free port; a backlog of 0 uses the system default.
    HttpServer resourceManager = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Stub ResourceManager REST answers: 3 running apps, 8192 MB total, 2048 MB available. The
    // apps list is null, so there are no applications to follow up.
    serve(resourceManager, "/ws/v1/cluster/metrics",
        "{\"clusterMetrics\":{\"appsRunning\":3,\"totalMB\":8192,\"availableMB\":2048}}");
    serve(resourceManager, "/ws/v1/cluster/apps", "{\"apps\":null}");
    resourceManager.start();
    properties.setProperty("ic.run.dir", tmp.newFolder("run").getPath());
    // Points the ResourceManagerClient at the stub through the yarn-site webapp address.
    context.setConfigSet(ConfigSetFactory.create(new ConfigEntry("yarn-site", new Property(
        "yarn.resourcemanager.webapp.address", "127.0.0.1:" + resourceManager.getAddress().getPort()))));
    MetricConnectorImpl connector = new MetricConnectorImpl(context, new ResourceManagerClient(context),
        new HistoryServerClient(context), new MapReduceApplicationMasterClient(context));
    // start() begins collecting without waiting, so the loop below polls for the first record.
    connector.start();
    try {
      MetricRecord record = null;
      for (int i = 0; i < 100 && record == null; i++) {
        Thread.sleep(100);
        record = connector.getMetricRecord(0);
      }
      assertEquals(3L, record.getMetricMap().get(CloudWatchCounters.COUNTER_MR_APPS_RUNNING));
      // 2048 of 8192 MB is 25% available.
      assertEquals(25.0, record.getMetricMap().get(CloudWatchCounters.COUNTER_MR_MEM_AVAILABLE_PERCENTAGE));
      // The same fetch result is not cut into a second record.
      assertNull(connector.getMetricRecord(record.getTimeStamp()));
    } finally {
      connector.stop();
      resourceManager.stop(0);
    }
  }

  /**
   * sendResponseHeaders with the body length sets a fixed Content-Length; closing the body stream
   * completes the exchange.
   */
  private static void serve(HttpServer server, String path, String json) {
    server.createContext(path, exchange -> {
      byte[] body = json.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
  }

  /**
   * If a key occurs twice, the later value overwrites the earlier one.
   */
  private static Map<String, String> toMap(ClusterMetricsRecord record) {
    Map<String, String> values = new HashMap<>();
    for (KeyValue keyValue : record.getMetricList()) {
      values.put(keyValue.getKey(), keyValue.getValue());
    }
    return values;
  }

  /**
   * Keeps the local state store values in a map; the store reads and writes nothing else.
   */
  private static InstanceControllerDAO inMemoryDao() {
    Map<String, byte[]> values = new HashMap<>();
    // Only the two local-state-store calls are answered; any other DAO method throws, so a test
    // fails if the store uses one.
    return (InstanceControllerDAO) Proxy.newProxyInstance(InstanceControllerDAO.class.getClassLoader(),
        new Class<?>[] {InstanceControllerDAO.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "setLocalStateStoreValue":
              values.put((String) args[0], (byte[]) args[1]);
              return null;
            case "getLocalStateStoreValue":
              return values.get(args[0]);
            default:
              throw new UnsupportedOperationException(method.getName());
          }
        });
  }

  /**
   * setDoOutput is needed before a body can be written. getInputStream throws on an error status,
   * so a failed PUT fails the test instead of returning a body.
   */
  private static String put(String url, String body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod("PUT");
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(body.getBytes(StandardCharsets.UTF_8));
    }
    try (InputStream in = connection.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
