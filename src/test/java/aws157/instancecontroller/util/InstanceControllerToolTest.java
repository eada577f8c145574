package aws157.instancecontroller.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aws157.instancecontroller.ApplicationProperties;
import aws157.instancecontroller.Node;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.common.HadoopConfigurator;
import aws157.instancecontroller.rpc.ConcreteRpcServer;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs ictool as a user does; it logs to stdout and to the fixed /emr/instance-controller/log/ictool.log.
 * The flags that run until stopped run as the node's program (daemon.out), with the Hadoop stand-ins
 * of stubs/ on the PATH of ictool and of its login shell.
 */
public class InstanceControllerToolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public Node node = new Node();

    @BeforeClass
    public static void logDir() {
        new File("/emr/instance-controller/log").mkdirs();
    }

    @Test
    public void usageAndListDisk() throws Exception {
        ProgramRun run = ProgramRun.run(InstanceControllerTool.class);
        assertEquals(run.toString(), 0, run.exit);
        assertTrue(run.toString(), run.out.contains("1. ictool --list_disk"));

        run = ProgramRun.run(InstanceControllerTool.class, "--list_disk");
        assertEquals(run.toString(), 0, run.exit);
        assertTrue(run.toString(), run.out.matches("(?s).* : /\\s+total\\s+\\d+ MB free\\s+\\d+ MB used\\s+\\d+ MB\n.*"));
    }

    /**
     * One DiskSpaceManager pass acts only on a disk less than half free whose dir holds over 20 GB:
     * a 16 MB tmpfs, 10 MB filled, with a sparse 21 GB file gives both.
     */
    @Test
    public void cleanDeletesOldFilesOnlyWithoutDryrun() throws Exception {
        File disk = tmp.newFolder("disk");
        Process mount = new ProcessBuilder("mount", "-t", "tmpfs", "-o", "size=16m", "tmpfs", disk.getPath())
                .inheritIO().start();
        Assume.assumeTrue("needs root to mount a tmpfs", mount.waitFor() == 0);
        try {
            File old = new File(disk, "old.log");
            Files.write(old.toPath(), new byte[10 << 20]);
            File oldSparse = new File(disk, "old-sparse.log");
            try (RandomAccessFile file = new RandomAccessFile(oldSparse, "rw")) {
                file.setLength(21L << 30);
            }
            long threeHoursAgo = System.currentTimeMillis() - 3 * 3600 * 1000L;
            assertTrue(old.setLastModified(threeHoursAgo) && oldSparse.setLastModified(threeHoursAgo));
            File recent = new File(disk, "new.log");
            Files.write(recent.toPath(), "now".getBytes());

            ProgramRun run = ProgramRun.run(InstanceControllerTool.class, "--clean", disk.getPath());
            assertEquals(run.toString(), 0, run.exit);
            assertTrue(run.toString(), run.out.contains("About to delete  2 files"));
            assertTrue(old.exists() && oldSparse.exists());

            run = ProgramRun.run(InstanceControllerTool.class, "--clean", disk.getPath(), "--dryrun", "false");
            assertEquals(run.toString(), 0, run.exit);
            assertTrue(run.toString(), run.out.contains("deleted 2 files"));
            assertFalse(old.exists() || oldSparse.exists());
            assertTrue(recent.exists());
        } finally {
            new ProcessBuilder("umount", disk.getPath()).inheritIO().start().waitFor();
        }
    }

    /**
     * A log dir of 1200 MB, between 1% and 5% of a 32 GB disk that is over 90% full, is cleaned.
     * The disk is a sparse ext4 image on a loop device, filled with an fallocate'd file.
     */
    @Test
    public void cleanDeletesFromASmallLogDirOnANearlyFullDisk() throws Exception {
        File disk = tmp.newFolder("disk");
        File image = new File(tmp.getRoot(), "disk.img");
        Process mount = new ProcessBuilder("sh", "-c", "truncate -s 32G " + image + " && mkfs.ext4 -q -F -O ^has_journal "
                + image + " && mount -o loop " + image + " " + disk + " && fallocate -l 29G " + disk + "/filler").inheritIO().start();
        try {
            assertEquals(0, mount.waitFor());
            File logs = new File(disk, "logs");
            File old = new File(logs, "old.log");
            assertTrue(logs.mkdir());
            try (RandomAccessFile file = new RandomAccessFile(old, "rw")) {
                file.setLength(1200L << 20);
            }
            assertTrue(old.setLastModified(System.currentTimeMillis() - 3 * 3600 * 1000L));

            ProgramRun run = ProgramRun.run(InstanceControllerTool.class, "--clean", logs.getPath(), "--dryrun", "false");
            assertEquals(run.toString(), 0, run.exit);
            assertTrue(run.toString(), run.out.contains("deleted 1 files"));
            assertFalse(old.exists());
        } finally {
            new ProcessBuilder("umount", disk.getPath()).inheritIO().start().waitFor();
        }
    }

    /** The node-local JSON-RPC server on 8321, made as InstanceController makes it. */
    @Test
    public void snsTopicsAndDeepCleanGoToTheDaemon() throws Exception {
        Context context = new Context(new ApplicationProperties(new Properties()));
        ConcreteRpcServer server = new ConcreteRpcServer(context, ConcreteRpcServer.newDefaultConfiration(),
                null, null, null, null);
        try {
            server.start();
        } catch (RuntimeException e) {
            Assume.assumeNoException("port 8321 is taken", e);
        }
        try {
            String topic = "arn:aws:sns:us-east-1:123456789012:Alarm";
            ProgramRun run = ProgramRun.run(InstanceControllerTool.class, "--sns_topics", topic, topic + "2");
            assertEquals(run.toString(), 0, run.exit);
            assertTrue(run.toString(), run.out.contains("Updated 2 SNS Topics to IC."));
            assertEquals(Arrays.asList(topic, topic + "2"), context.getSnsTopicArns());

            // The daemon cleans only the node's data mounts (/mnt, /mnt1, ...).
            run = ProgramRun.run(InstanceControllerTool.class, "--deep-clean", tmp.getRoot().getPath());
            assertEquals(run.toString(), 1, run.exit);
            assertTrue(run.toString(), run.err.contains("Unknown mount: " + tmp.getRoot().getPath()));
        } finally {
            server.stop(true);
        }
    }

    @Test
    public void getCountersListsTheJobsAndPollsTheNamedCountersOfOne() throws Exception {
        File jobs = tmp.newFolder("jobs");
        String job = "job_1700000000000_0001";
        write(new File(jobs, job), "RUNNING\n\tFileSystemCounters\n\t\tHDFS_BYTES_READ=1024\n\t\tS3_BYTES_WRITTEN=2048\n"
                + "\tJob Counters \n\t\tLaunched map tasks=2\n");
        Map<String, String> env = hadoopCommands();
        env.put("MAPRED_JOBS_DIR", jobs.getPath());
        ProgramRun run = ProgramRun.run(env, Collections.<String>emptyList(), InstanceControllerTool.class, "--get_counters");
        assertEquals(run.toString(), 0, run.exit);
        assertTrue(run.toString(), run.out.contains(job + "\tRUNNING\t"));

        // With a job id it reads the job's counters every 10 s and logs the file system ones it names.
        node.start(env, null, InstanceControllerTool.class, "--get_counters", job);
        String out = waitForOutput("Done get_counters");
        assertTrue(out, out.contains(" HDFS_BYTES_READ 1024\n") && out.contains(" S3_BYTES_WRITTEN 2048\n"));
        assertFalse(out, out.contains("Launched map tasks 2"));
    }

    /**
     * A job-flow state asking for two of three live core nodes: the plan takes one, writes it to the
     * exclude files (under /emr/instance-controller/lib, named in yarn-site and hdfs-site of the Hadoop
     * conf dir) and refreshes YARN and HDFS, whose stand-ins then show it decommissioning. The DataNodes
     * are on a tmpfs, whose free space covers the shrink's capacity check.
     */
    @Test
    public void gracefulShrinkDecommissionsTheCoreNodesOverTheRequestedCount() throws Exception {
        File dataNodes = tmp.newFolder("datanodes");
        File yarnNodes = tmp.newFolder("nodes");
        Process mount = new ProcessBuilder("mount", "-t", "tmpfs", "-o", "size=16m", "tmpfs", dataNodes.getPath())
                .inheritIO().start();
        Assume.assumeTrue("needs root to mount a tmpfs", mount.waitFor() == 0);
        String conf = HadoopConfigurator.confFiles.confDir;
        File lib = new File("/emr/instance-controller/lib");
        StringBuilder state = new StringBuilder("instance_group_config { instance_group_id: \"ig-CORE\" "
                + "instance_group_name: \"Core\" instance_group_role: \"core\" instance_count: 2 }\n");
        for (int i = 1; i <= 3; i++) {
            state.append("remote_instances { instance_id: \"i-core" + i + "\" private_dns_name: \"core-" + i
                    + "\" common { instance_group_id: \"ig-CORE\" } }\n");
            write(new File(yarnNodes, "core-" + i), "");
            write(new File(dataNodes, "core-" + i), "");
        }
        int port = Node.freePort();
        Process resourceManager = null, tool = null;
        try {
            write(new File(lib, "info/job-flow-state.txt"), state.toString());
            write(new File(conf, "yarn-site.xml"), "<configuration/>");
            write(new File(conf, "hdfs-site.xml"), "<configuration/>");
            Map<String, String> env = hadoopCommands();
            env.put("YARN_NODES_DIR", yarnNodes.getPath());
            env.put("HDFS_DATANODES_DIR", dataNodes.getPath());
            env.put("HADOOP_CONF_DIR", conf);
            ProcessBuilder rm = new ProcessBuilder("stubs/resourcemanager/serve.sh", String.valueOf(port)).inheritIO();
            rm.environment().putAll(env);
            resourceManager = rm.start();
            // ictool finds the ResourceManager through the yarn-site.xml on its class path.
            write(new File(node.root(), "conf/yarn-site.xml"), "<configuration><property><name>yarn.resourcemanager.webapp.address"
                    + "</name><value>127.0.0.1:" + port + "</value></property></configuration>");
            tool = node.start(env, "{\"jobFlowId\":\"j-TEST\",\"masterHost\":\"127.0.0.1\"}", InstanceControllerTool.class,
                    "--graceful_shrink", "--dryrun", "false");
            waitForOutput("hdfs dfsadmin -refreshNodes returned");

            // The node files' first lines are the states; one node has left each service.
            String yarnStates = "", hdfsStates = "", host = "";
            for (int i = 1; i <= 3; i++) {
                yarnStates += read(new File(yarnNodes, "core-" + i));
                hdfsStates += read(new File(dataNodes, "core-" + i));
                host = read(new File(yarnNodes, "core-" + i)).isEmpty() ? host : "core-" + i;
            }
            assertEquals("DECOMMISSIONING\n", yarnStates);
            assertEquals("Decommission in progress\n", hdfsStates);
            assertEquals("Decommission in progress\n", read(new File(dataNodes, host)));
            assertTrue(read(new File(lib, "yarn.nodes.exclude")), read(new File(lib, "yarn.nodes.exclude")).endsWith("\n" + host + "\n"));
            assertTrue(read(new File(lib, "dfs.hosts.exclude")).endsWith("\n" + host + "\n"));
            assertTrue(read(new File(conf, "yarn-site.xml")).contains("<value>" + lib + "/yarn.nodes.exclude</value>"));
            assertTrue(read(new File(conf, "hdfs-site.xml")).contains("<value>" + lib + "/dfs.hosts.exclude</value>"));
        } finally {
            for (Process process : new Process[] {tool, resourceManager}) {
                if (process != null) {
                    process.destroyForcibly().waitFor();
                }
            }
            new ProcessBuilder("umount", dataNodes.getPath()).inheritIO().start().waitFor();
            for (String name : new String[] {"yarn.nodes.exclude", "dfs.hosts.exclude"}) {
                new File(lib, name).delete();
            }
            new File(conf, "yarn-site.xml").delete();
            new File(conf, "hdfs-site.xml").delete();
            FileUtils.deleteQuietly(new File(InstanceControllerTool.ICTOOL_DIR));
        }
    }

    /** HDFS is the stand-in's one-node HDFS, the default file system of the core-site.xml it writes in the node's conf. */
    @Test
    public void generateJhLogFilesCopiesFilesIntoTheHistoryDoneDirOfHdfs() throws Exception {
        int port = Node.freePort();
        String hdfsUri = "hdfs://127.0.0.1:" + port;
        File hdfsOut = new File(tmp.getRoot(), "hdfs.out");
        Process hdfs = new ProcessBuilder("stubs/hdfs/serve.sh", node.root(), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(hdfsOut).start();
        try {
            // The first start resolves the HDFS jars with Maven.
            for (long deadline = System.currentTimeMillis() + 180000; !read(hdfsOut).contains("HDFS ready"); Thread.sleep(500)) {
                assertTrue(read(hdfsOut), hdfs.isAlive() && System.currentTimeMillis() < deadline);
            }
            node.start(Collections.<String, String>emptyMap(), null, InstanceControllerTool.class, "--generate_jh_log_files", "100");
            // The files go to the JobHistory server's done dir, one folder a day.
            Path done = new Path("/tmp/hadoop-yarn/staging/history/done/"
                    + new SimpleDateFormat("yyyy/MM/dd").format(new Date()));
            try (FileSystem fs = FileSystem.get(URI.create(hdfsUri), new Configuration())) {
                // Copied one after the other: log-1 is complete once log-2 is there.
                String sample = "sample-*-0/log-%d.log." + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                for (long deadline = System.currentTimeMillis() + 60000;
                     fs.globStatus(new Path(done, String.format(sample, 2))).length == 0; Thread.sleep(500)) {
                    assertTrue(read(new File(node.root(), "daemon.out")), System.currentTimeMillis() < deadline);
                }
                try (InputStream in = fs.open(fs.globStatus(new Path(done, String.format(sample, 1)))[0].getPath())) {
                    assertEquals("Hello " + InstanceControllerTool.class.getName(), IOUtils.toString(in, StandardCharsets.UTF_8));
                }
            }
        } finally {
            hdfs.destroy();
            hdfs.waitFor();
        }
    }

    /**
     * The Hadoop commands' environment: stubs/bin first on the PATH, also in the login shell that
     * runs some of them, and INFO logs in the node program's output.
     */
    private Map<String, String> hadoopCommands() throws Exception {
        String stubs = new File("stubs/bin").getAbsolutePath();
        File home = tmp.newFolder("home");
        write(new File(home, ".profile"), "PATH=" + stubs + ":$PATH\n");
        write(new File(node.root(), "conf/log4j.properties"), "log4j.rootLogger=INFO\n");
        Map<String, String> env = new HashMap<>();
        env.put("HOME", home.getPath());
        env.put("PATH", stubs + ":" + System.getenv("PATH"));
        return env;
    }

    private String waitForOutput(String text) throws Exception {
        File out = new File(node.root(), "daemon.out");
        for (long deadline = System.currentTimeMillis() + 60000; !read(out).contains(text); Thread.sleep(500)) {
            assertTrue(read(out), System.currentTimeMillis() < deadline);
        }
        return read(out);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
