/*
 * Starts a full master process through the Node rule, configures it over port 8443, and drives
 * steps through addSteps, cancelSteps and cleanupSteps. Results are read back with getStatus and
 * from the log and state files on disk. startConfiguredMaster prepares a provision-node script, a
 * small HTTP server that answers the JobHistory jobs query with an empty list, and a PATH with
 * stubs/bin first. It then waits until the master reports startup COMPLETED. Every step runs
 * StepMain from a jar built once per node root. Polling goes through await, which gives up after
 * 60 s and prints the daemon's output.
 */
package aws157.instancecontroller.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.httpclient.protocol.DefaultProtocolSocketFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import aws157.instancecontroller.InstanceControllerProtos.AddStepsRequest;
import aws157.instancecontroller.InstanceControllerProtos.CancelStepsRequest;
import aws157.instancecontroller.InstanceControllerProtos.CleanupStepsRequest;
import aws157.instancecontroller.InstanceControllerProtos.ClusterConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.ComponentConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.ConfigureMasterRequest;
import aws157.instancecontroller.InstanceControllerProtos.GetStatusRequest;
import aws157.instancecontroller.InstanceControllerProtos.GetStatusResponse;
import aws157.instancecontroller.InstanceControllerProtos.InstanceGroupConfiguration;
import aws157.instancecontroller.InstanceControllerProtos.KeyValue;
import aws157.instancecontroller.InstanceControllerProtos.LocalStartupState;
import aws157.instancecontroller.InstanceControllerProtos.Step;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord;
import aws157.instancecontroller.InstanceControllerProtos.StepRecord.StepState;
import aws157.instancecontroller.Main;
import aws157.instancecontroller.Node;
import aws157.instancecontroller.client.InstanceControllerExternalClient;
import aws157.protocolbuffersclient.HttpRpcChannel;

/**
 * A V1 master as the control service drives it: configureMaster (bootstrap action, node
 * provisioning), then steps run through `hadoop jar` (the stubs/bin stand-in), read back by
 * getStatus, with their logs and job-flow state files.
 */
public class MasterStepsTest {
  /** V1 keeps its job-flow state files at this fixed place (Node removes them after each test). */
  private static final File INFO = new File("/emr/instance-controller/lib/info");

  /**
   * The rule supplies the node root and starts and stops the master process.
   */
  @Rule
  public Node node = new Node();
  /** Stand-in of the JobHistory REST API: the steps here start no MapReduce job. */
  private HttpServer jobHistory;
  /**
   * Set by startConfiguredMaster, so every test must call that first.
   */
  private InstanceControllerExternalClient client;

  /** The step's program: prints its arguments; "fail <x>" makes it throw. */
  public static class StepMain {
    /**
     * The first argument is either a sleep in milliseconds or "fail"; both streams are read back
     * from the step's log folder.
     */
    public static void main(String[] args) throws Exception {
      System.out.println("args: " + String.join(" ", args));
      // Goes to stderr so the test can check that the runner gives each step its own temp folder.
      System.err.println("tmpdir: " + System.getProperty("java.io.tmpdir"));
      // The message carries args[1], and the test expects it back, class name included, as the
      // step's failure reason.
      if (args[0].equals("fail")) {
        throw new IllegalStateException("no input at " + args[1]);
      }
      // "3000" keeps the step running long enough for cancelSteps to find it running; "0" ends at
      // once.
      Thread.sleep(Long.parseLong(args[0]));
    }
  }

  @After
  public void stopJobHistory() {
    // Null when the test failed before the server was created.
    if (jobHistory != null) {
      jobHistory.stop(0);
    }
  }

  @Test
  public void configuredMasterRunsAHadoopJarStep() throws Exception {
    // The bootstrap action echoes its first argument and its working folder.
    File ba = script("ba.sh", "echo \"bootstrap $1 in $(pwd)\"");
    // The extra JSON is spliced in after the last field of the instance data, so it must start
    // with a comma.
    startConfiguredMaster(",\"startupScripts\":[{\"name\":\"" + ba + "\",\"args\":[\"one\"]}]");

    String root = node.root();
    assertEquals(1, status().getMasterInstanceStatus().getCommon().getLastCompletedBootstrapAction());
    // Bootstrap action number 1 runs in lib/bootstrap-actions/1 under the node root, and its
    // stdout lands in log/bootstrap-actions/1.
    assertEquals("bootstrap one in " + root + "/emr/instance-controller/lib/bootstrap-actions/1\n",
        read(new File(root + "/emr/instance-controller/log/bootstrap-actions/1/stdout")));
    File[] provisionLogs = new File(root + "/mnt/var/log/provision-node").listFiles();
    // provision-node got no arguments: $* expands to nothing, leaving "provisioned " with its
    // trailing space; listFiles has no set order, so this relies on there being one run folder.
    assertEquals("provisioned \n", read(new File(provisionLogs[0], "stdout")));

    client.addSteps(AddStepsRequest.newBuilder().addStep(step("s-1", "0", "x")).build());
    awaitStep("s-1", s -> s.getState() == StepState.COMPLETED);
    File logs = new File(root + "/mnt/var/log/hadoop/steps/s-1");
    assertEquals("args: 0 x\n", read(new File(logs, "stdout")));
    // Each step's temp folder is mnt/var/lib/hadoop/steps/<id>/tmp under the root, here for s-1.
    assertEquals("tmpdir: " + root + "/mnt/var/lib/hadoop/steps/s-1/tmp\n", read(new File(logs, "stderr")));
    // The state file is 1.json although the step id is s-1.
    assertTrue(read(new File(INFO, "steps/1.json")).contains("\"state\": \"COMPLETED\""));
    assertTrue(read(new File(INFO, "job-flow.json")).contains("\"instanceGroupId\": \"ig-MASTER\""));

    // cleanupSteps drops the record, so getStatus no longer lists it.
    assertFalse(client.cleanupSteps(CleanupStepsRequest.newBuilder().addEncryptedStepId("s-1").build()).hasErrorReason());
    assertEquals(0, status().getStepQueue().getStepCount());
  }

  @Test
  public void failedStepGivesItsReasonAndCancelsTheStepsQueuedBehindIt() throws Exception {
    // Failure analysis is switched on so the failed record carries the exception text as its
    // reason.
    startConfiguredMaster(",\"debuggingInfo\":{\"stepFailureAnalysisEnabled\":true}");
    // Queue order matters: s-long runs first and holds the rest back, s-cancel waits behind it,
    // s-fail behind s-cancel and s-after behind s-fail.
    client.addSteps(AddStepsRequest.newBuilder().addStep(step("s-long", "3000")).addStep(step("s-cancel", "0"))
        .addStep(step("s-fail", "fail", "x")).addStep(step("s-after", "0")).build());
    // Waiting until s-long runs makes sure it is past pending when the cancel arrives, so it goes
    // on to complete.
    awaitStep("s-long", s -> s.getState() == StepState.RUNNING);
    // Only pending steps are cancelled; an unknown one is recorded as cancelled.
    assertFalse(client.cancelSteps(CancelStepsRequest.newBuilder()
        .addStep(step("s-long", "0")).addStep(step("s-cancel", "0")).addStep(step("s-new", "0")).build()).hasErrorReason());

    StepRecord failed = awaitStep("s-fail", s -> s.getState() == StepState.FAILED);
    // The reason is the exception's toString: class name, a colon, then the message.
    assertEquals("java.lang.IllegalStateException: no input at x", failed.getStepFailureReason());
    GetStatusResponse status = status();
    assertEquals(StepState.COMPLETED, find(status, "s-long").getState());
    assertEquals(StepState.CANCELLED, find(status, "s-cancel").getState());
    assertEquals(StepState.CANCELLED, find(status, "s-new").getState());
    // s-after was never named in the cancel request; it ends cancelled because s-fail failed ahead
    // of it.
    assertEquals(StepState.CANCELLED, find(status, "s-after").getState());
  }

  private void startConfiguredMaster(String extraInstanceData) throws Exception {
    // Written to var/lib/aws/emr/provision-node under the node root, whose output later appears
    // under mnt/var/log/provision-node.
    script("var/lib/aws/emr/provision-node", "echo \"provisioned $*\"");
    // Port 0 lets the system pick a free port; the port it picks goes into mapred-site below.
    jobHistory = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    jobHistory.createContext("/ws/v1/history/mapreduce/jobs", exchange -> {
      byte[] body = "{\"jobs\":{\"job\":[]}}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    jobHistory.start();
    Map<String, String> env = new HashMap<>();
    // stubs/bin comes first, so its hadoop command is found before any other on the inherited
    // PATH.
    env.put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
    // ig-MASTER here is the group id that job-flow.json is later checked for.
    node.start(env, "{\"jobFlowId\":\"j-TEST\",\"masterHost\":\"localhost\",\"numCandidates\":1,\"instanceCount\":1,"
        + "\"instanceGroupId\":\"ig-MASTER\",\"instanceRole\":\"master\"" + extraInstanceData + "}", Main.class);
    // The client below talks to the master's external service on 8443.
    node.waitForPort(8443);
    client = new InstanceControllerExternalClient("127.0.0.1", 8443, new DefaultProtocolSocketFactory(),
        HttpRpcChannel.createMultiThreadedConnectionManager(5000, 90000));
    // The port opens before the master is ready; until then getStatus answers with an error.
    await(() -> !client.getStatus(GetStatusRequest.newBuilder().build()).hasErrorReason());

    // mapreduce.jobhistory.webapp.address points the master's job lookups at the local server,
    // which always answers with an empty job list.
    ComponentConfiguration mapredSite = ComponentConfiguration.newBuilder().setClassification("mapred-site")
        .addProperty(KeyValue.newBuilder().setKey("mapreduce.jobhistory.webapp.address")
            .setValue("127.0.0.1:" + jobHistory.getAddress().getPort())).build();
    ConfigureMasterRequest request = ConfigureMasterRequest.newBuilder()
        .setClusterConfig(ClusterConfiguration.newBuilder().addInstanceGroupConfig(InstanceGroupConfiguration.newBuilder()
            .setInstanceGroupId("ig-MASTER").setInstanceGroupRole("MASTER").setInstanceCount(1).addConfigurations(mapredSite)))
        .build();
    // An empty error reason means the request was accepted.
    assertEquals("", client.configureMaster(request).getErrorReason());
    await(() -> {
      GetStatusResponse status = status();
      // Failing at once on FAILED saves waiting out the full 60 s, and the status text becomes the
      // failure message.
      assertTrue(status.toString(), status.getMasterInstanceStatus().getCommon().getLocalStartupState() != LocalStartupState.FAILED);
      return status.getMasterInstanceStatus().getCommon().getLocalStartupState() == LocalStartupState.COMPLETED;
    });
  }

  private Step step(String id, String... args) throws Exception {
    // One jar per node root, shared by every step of a test.
    File jar = new File(node.root(), "step.jar");
    if (!jar.exists()) {
      // StepMain is nested, so its resource name ends in MasterStepsTest$StepMain.class, and that
      // one class is the only entry the jar gets.
      String name = StepMain.class.getName().replace('.', '/') + ".class";
      try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
          InputStream in = StepMain.class.getClassLoader().getResourceAsStream(name)) {
        out.putNextEntry(new JarEntry(name));
        in.transferTo(out);
      }
    }
    return Step.newBuilder().setId(id).setJar(jar.getPath()).setMainClass(StepMain.class.getName())
        .addAllArg(java.util.Arrays.asList(args)).build();
  }

  private File script(String path, String line) throws Exception {
    File file = new File(node.root(), path);
    file.getParentFile().mkdirs();
    // Adds a /bin/sh shebang and a closing newline, so line is the whole script body.
    Files.write(file.toPath(), ("#!/bin/sh\n" + line + "\n").getBytes(StandardCharsets.UTF_8));
    file.setExecutable(true);
    return file;
  }

  private GetStatusResponse status() {
    GetStatusResponse status = client.getStatus(GetStatusRequest.newBuilder().build());
    // An error reply fails the test with its reason as the message; inside await this stops
    // polling at once instead of retrying.
    assertFalse(status.getErrorReason(), status.hasErrorReason());
    return status;
  }

  private static StepRecord find(GetStatusResponse status, String id) {
    // Returns null when the id is not listed, which awaitStep treats as not there yet.
    return status.getStepQueue().getStepList().stream().filter(s -> s.getId().equals(id)).findFirst().orElse(null);
  }

  private StepRecord awaitStep(String id, Predicate<StepRecord> condition) throws Exception {
    // The one-element array lets the lambda keep the last record it saw, so awaitStep can return
    // it.
    StepRecord[] found = new StepRecord[1];
    await(() -> (found[0] = find(status(), id)) != null && condition.test(found[0]));
    return found[0];
  }

  private void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
    // The deadline is 60 s after the first check, with checks 500 ms apart.
    long deadline = System.currentTimeMillis() + 60000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > deadline) {
        // daemon.out in the node root holds the master's output, so a timeout shows what the
        // master logged.
        throw new AssertionError("timed out; daemon output:\n" + read(new File(node.root(), "daemon.out")));
      }
      Thread.sleep(500);
    }
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
