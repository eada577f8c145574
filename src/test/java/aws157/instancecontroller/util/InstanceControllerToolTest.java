package aws157.instancecontroller.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aws157.instancecontroller.ApplicationProperties;
import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.rpc.ConcreteRpcServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs ictool as a user does; it logs to stdout and to the fixed /emr/instance-controller/log/ictool.log. */
public class InstanceControllerToolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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
}
