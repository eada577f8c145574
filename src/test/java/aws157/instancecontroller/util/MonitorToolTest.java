/*
 * Runs MonitorTool in child JVMs through ProgramRun and checks what it prints. Without arguments
 * it prints usage and exits 0. A ConcreteRpcServer is then built from a Context whose instance
 * metric profile holds a heartbeat metric of value 3. The tool queries that server for policies
 * and local metrics, and the server is stopped in finally.
 */
package aws157.instancecontroller.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import aws157.instancecontroller.ApplicationProperties;
import aws157.instancecontroller.InstanceControllerProtos.MonitorMetric;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.rpc.ConcreteRpcServer;

import java.io.File;
import java.util.Properties;

import org.junit.Assume;
import org.junit.Test;

/** Runs mon-tool as a user does, against the node-local JSON-RPC server made as InstanceController makes it. */
public class MonitorToolTest {
    @Test
    public void usageThenPoliciesAndLocalMetricsFromTheDaemon() throws Exception {
        // The log directory is made before the first run, so no child run starts without it.
        new File("/emr/instance-controller/log").mkdirs();
        ProgramRun run = ProgramRun.run(MonitorTool.class);
        assertEquals(run.toString(), 0, run.exit);
        assertTrue(run.toString(), run.out.contains("5. mon-tool --local_metrics"));

        Context context = new Context(new ApplicationProperties(new Properties()));
        context.getMetricsContext().getInstanceMetricProfile().setHeartBeat(
                MonitorMetric.newBuilder().setName("IC-Heartbeat-Age").setValue(3).setUnit("Seconds").build());
        ConcreteRpcServer server = new ConcreteRpcServer(context, ConcreteRpcServer.newDefaultConfiration(),
                null, null, null, null);
        try {
            server.start();
        } catch (RuntimeException e) {
            // If the server cannot start, for example because its port is in use, the rest of the
            // test is skipped rather than failed.
            Assume.assumeNoException("port 8321 is taken", e);
        }
        try {
            // The policies bundled in monitor/reaction-policies.json, as the daemon loaded them.
            run = ProgramRun.run(MonitorTool.class, "--show_policies");
            assertEquals(run.toString(), 0, run.exit);
            assertTrue(run.toString(), run.out.contains("\"policyName\": \"ClearDiskMnt\""));

            run = ProgramRun.run(MonitorTool.class, "--local_metrics");
            assertEquals(run.toString(), 0, run.exit);
            // (?s) lets .* cross line breaks, so the metric name and its value may sit on
            // different lines of the pretty-printed JSON; the value 3 set above is printed as 3.0.
            assertTrue(run.toString(), run.out.matches("(?s).*\"IC-Heartbeat-Age\": \\{.*\"value\": 3\\.0.*"));
        } finally {
            server.stop(true);
        }
    }
}
