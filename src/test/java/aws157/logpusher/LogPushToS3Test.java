/*
 * Exercises the log pusher at three levels: a separate JVM running Main that must upload a gzipped
 * log to S3, an in-process LogPusher that must keep running through idle cycles, and the upload
 * rules in LogsUtils.fileNeedsUpload. The end-to-end test serves instance metadata and user data
 * from a loopback HttpServer and points the child JVM at it with a system property. It places a
 * test logs.json ahead of the bundled one so every path stays in the temporary folder. It then
 * polls S3 until the object appears, the child exits or a minute passes.
 */
package aws157.logpusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aws157.instancecontroller.InstanceControllerProtos.SignedPolicy;
import aws157.instancecontroller.S3StandIn;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.GsonFactory;
import aws157.instancecontroller.common.HeartbeatFileCreator;
import aws157.instancecontroller.common.model.LogFile;
import aws157.instancecontroller.util.Ec2Metadata;
import aws157.instancecontroller.util.HibernateDb;

import com.amazonaws.services.s3.AmazonS3;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogPushToS3Test {
  /**
   * The same key pair goes into the signed policy and into S3StandIn.start, so both sides agree on
   * credentials.
   */
  private static final String KEY_ID = "AKIDLOGPUSHER";
  private static final String SECRET = "logpusher-secret";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Missing parent directories are created first, so names such as log/x.log work; an existing
   * file is overwritten.
   */
  private File write(String name, String text) throws Exception {
    File file = new File(tmp.getRoot(), name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /** Instance metadata stand-in: serves what the log pusher reads from the metadata service. */
  private HttpServer metadata(Map<String, String> paths) throws Exception {
    // Port 0 picks a free port, which callers read back through getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/latest/", exchange -> {
      // The map key is the path after /latest/, so a request for /latest/meta-data/instance-id
      // looks up meta-data/instance-id.
      String body = paths.get(exchange.getRequestURI().getPath().substring("/latest/".length()));
      byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
      // An unknown path answers 404 with length -1, meaning no body; the empty array written next
      // adds nothing.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    return server;
  }

  /**
   * Stdout and stderr go together to a file, so the child never blocks on a full pipe and its
   * output can be shown when no upload appears.
   */
  private static Process start(File log, String... command) throws Exception {
    return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
  }

  private static void stop(Process process) throws Exception {
    if (process != null) {
      // waitFor makes sure the child is gone before the temporary folder is removed; the null
      // check covers a start that threw.
      process.destroyForcibly().waitFor();
    }
  }

  @Test(timeout = 120000)
  public void logPusherPushesALogToS3WithThePolicyFromUserData() throws Exception {
    // The child runs on the same Java installation as the test.
    String java = System.getProperty("java.home") + "/bin/java";
    // The SYSTEM_LOG policy reaches the log pusher the way a new node gets it: in user data.
    SignedPolicy policy = SignedPolicy.newBuilder().setType(SignedPolicy.Type.SYSTEM_LOG)
        .setBucket("cluster-logs").setKeyPrefix("j-1TEST").setAccessKeyId(KEY_ID)
        .setSecretAccessKey(SECRET).setSessionToken("session-token")
        .setEffectiveEndInstant(System.currentTimeMillis() + 3600000L).build();
    // The policy stays valid for 3600000 ms, one hour, which is well past the test's two-minute
    // timeout.
    HttpServer metadata = metadata(ImmutableMap.of(
        "meta-data/instance-id", "i-0123test",
        "meta-data/local-hostname", "localhost",
        "user-data", "{\"systemLogSignedPolicy\":\""
            + Base64.getEncoder().encodeToString(policy.toByteArray()) + "\"}"));

    // Started with the policy's key pair and the cluster-logs bucket; its endpoint reaches the log
    // pusher through extraInstanceData.json.
    S3StandIn s3StandIn = S3StandIn.start(tmp.getRoot(), KEY_ID, SECRET, "cluster-logs");
    String s3Endpoint = s3StandIn.endpoint;
    // Written in the info directory that logpusher.properties names below, it gives the job flow
    // id and the S3 endpoint to use.
    write("info/extraInstanceData.json", "{\"jobFlowId\":\"j-1TEST\",\"hasIAMInstanceProfile\":true,"
        + "\"numCandidates\":1,\"s3Endpoint\":\"" + s3Endpoint + "\"}");
    String root = tmp.getRoot().getPath();
    // logs.json is a classpath resource: this one, ahead of the bundled one, keeps every path in
    // the temporary folder.
    write("classpath/logs.json", "{\"tmpDir\":\"" + root + "/tmp\",\"configDir\":\"" + root + "/conf\","
        + "\"logInactivityBeforePush\":\"5m\",\"delayBetweenCycles\":\"1m\",\"threadpoolSize\":2,"
        + "\"configuration\":{\"" + root + "/log\":{\"includes\":[\"(.*)\"],"
        + "\"s3Path\":\"node/$instance-id/daemons/$0\",\"logType\":[\"SYSTEM_LOG\"],\"priority\":1}}}");
    // The only log under root/log; its text is compared byte for byte after the upload.
    write("log/instance-controller.log", "2024-01-01 INFO started\n");
    // Created up front because the test logs.json names it as configDir.
    new File(root, "conf").mkdirs();
    // The database, heartbeat and info directories and the lock file all point into the temporary
    // folder, so a run touches nothing outside it.
    File properties = write("logpusher.properties", "logpusher.db.dir=" + root + "/db\n"
        + "heartbeat.dir=" + root + "/heartbeat\n"
        + "ic.extra-instance-data.path=" + root + "/info\n"
        + "process.lock.file=" + root + "/logpusher.pid\n");

    AmazonS3 s3 = s3StandIn.client;
    Process logPusher = null;
    try {
      File logPusherOut = new File(root, "logpusher.out");
      // The endpoint override sends the AWS SDK's metadata calls to the loopback server instead of
      // the instance metadata address.
      logPusher = start(logPusherOut, java,
          "-Dcom.amazonaws.sdk.ec2MetadataServiceEndpointOverride=http://127.0.0.1:"
              + metadata.getAddress().getPort(),
          "-cp", root + "/classpath" + File.pathSeparator + System.getProperty("java.class.path"),
          Main.class.getName(), properties.getPath());

      // The key is the policy prefix j-1TEST followed by the s3Path template, with $instance-id
      // taken from metadata and $0 the captured file name, plus .gz for the compressed upload.
      String key = "j-1TEST/node/i-0123test/daemons/instance-controller.log.gz";
      // Polling ends at the first of three outcomes: the object exists, the child has exited, or
      // 60 s have passed. Either failure prints the child's output.
      long deadline = System.currentTimeMillis() + 60000;
      while (!s3.doesObjectExist("cluster-logs", key)) {
        if (!logPusher.isAlive() || System.currentTimeMillis() > deadline) {
          throw new AssertionError("no " + key + " in S3; log pusher output:\n"
              + new String(Files.readAllBytes(logPusherOut.toPath()), StandardCharsets.UTF_8));
        }
        Thread.sleep(500);
      }
      // The object is gzip-compressed, so it is decompressed before being compared with the log's
      // text.
      try (InputStream in = new GZIPInputStream(s3.getObject("cluster-logs", key).getObjectContent())) {
        assertEquals("2024-01-01 INFO started\n", IOUtils.toString(in, StandardCharsets.UTF_8));
      }
    } finally {
      // The child is stopped first, so it stops calling the servers before they close.
      stop(logPusher);
      s3StandIn.close();
      metadata.stop(0);
    }
  }

  @Test(timeout = 60000)
  public void anIdleLogPusherKeepsRunningPastTenCycles() throws Exception {
    String root = tmp.getRoot().getPath();
    new File(root, "log").mkdirs();
    new File(root, "conf").mkdirs();
    // The same logs.json shape as the end-to-end test, parsed straight into LogPusherConfig with
    // no child process.
    LogPusherConfig config = GsonFactory.createConfiguredGson().fromJson("{\"tmpDir\":\"" + root
        + "/tmp\",\"configDir\":\"" + root + "/conf\",\"logInactivityBeforePush\":\"5m\","
        + "\"delayBetweenCycles\":\"1m\",\"threadpoolSize\":2,\"configuration\":{\"" + root
        + "/log\":{\"includes\":[\"(.*)\"],\"s3Path\":\"node/$instance-id/daemons/$0\","
        + "\"logType\":[\"SYSTEM_LOG\"],\"priority\":1}}}", LogPusherConfig.class);
    // logs.json counts in minutes; one-second cycles put ten idle cycles within ten seconds.
    config.delayBetweenCycles = Duration.standardSeconds(1);
    // The instance id and host name come from an anonymous Ec2Metadata override, so no metadata
    // server is needed.
    Context context = new Context(null).withEc2Metadata(new Ec2Metadata() {
      @Override
      public String getInstanceId() {
        return "i-0123test";
      }

      @Override
      public String getPrivateDnsName() {
        return "localhost";
      }
    });
    // Set in memory, because no extraInstanceData.json is written for this test.
    context.getExtraInstanceData().hasIAMInstanceProfile = true;
    // A database under root/db, closed in finally after the pusher has stopped.
    HibernateDb db = new HibernateDb(root + "/db", false);
    LogPusher logPusher = new LogPusher(GsonFactory.createConfiguredGson(), context,
        db.getHibernateConnector(), new HeartbeatFileCreator(root + "/heartbeat").createLogFileWatcher(),
        config);
    try {
      logPusher.start();
      // Cycles start at 0, 1, 2, ... s: eleven of them, none with anything to push, start by now.
      Thread.sleep(10500);
      // The pusher is still running after about ten idle cycles, and the last cycle uploaded
      // nothing because root/log is empty.
      assertFalse(logPusher.isStopped());
      assertEquals(0, logPusher.getLogPusherMetrics().getLastCycleUploadedFiles().intValue());
    } finally {
      // stopNow comes before db.close, so no cycle runs against a closed database.
      logPusher.stopNow();
      db.close();
    }
  }

  @Test
  public void aLogIsPushedOnlyWhenChangedSinceItsLastUploadAndDaemonLogsWaitForInactivity() throws Exception {
    File log = write("log/hadoop-daemon.log", "line\n");
    // A file written a moment ago is far from five minutes inactive.
    Duration inactivity = Duration.standardMinutes(5);
    // This log has priority 2, while the step log below has priority 1 and is not held back by
    // inactivity.
    LogFile daemonLog = new LogFile("SYSTEM_LOG", log.getPath(), "daemons/hadoop-daemon.log", 2);
    // A priority 2 log still being written waits, except once the node shuts down.
    assertFalse(LogsUtils.fileNeedsUpload(log, daemonLog, inactivity, false, false));
    assertTrue(LogsUtils.fileNeedsUpload(log, daemonLog, inactivity, true, false));

    LogFile stepLog = new LogFile("USER_LOG", log.getPath(), "steps/s-1/stderr", 1);
    // With no recorded upload time, the priority 1 log is due even though it was just written.
    assertTrue(LogsUtils.fileNeedsUpload(log, stepLog, inactivity, false, false));
    // Recording the file's current modification time as the last upload makes it unchanged, so it
    // is no longer due.
    stepLog.setLastUploadedModifiedTime(new DateTime(log.lastModified()));
    assertFalse(LogsUtils.fileNeedsUpload(log, stepLog, inactivity, false, false));
    // Moving the modification time 2000 ms later counts as a change since the recorded upload.
    // assertTrue fails if the filesystem refuses setLastModified.
    assertTrue(log.setLastModified(log.lastModified() + 2000));
    assertTrue(LogsUtils.fileNeedsUpload(log, stepLog, inactivity, false, false));
  }
}
