package aws157.instancecontroller.encryptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aws157.instancecontroller.util.ProgramRun;

import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the disk encryptor as the node's device setup does. User data comes from a loopback
 * metadata service; cryptsetup and sudo are the stand-ins in stubs/bin, put first on PATH.
 */
public class DiskEncryptorMainTest {
    private static final Path RESULT = Paths.get(EncryptedDiskConstants.ENCRYPTION_RESULT_PATH);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer metadata;
    private volatile String userData;
    private boolean setupDirExisted;

    @Before
    public void startMetadataService() throws Exception {
        setupDirExisted = Files.exists(RESULT.getParent());
        metadata = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        metadata.createContext("/latest/user-data", exchange -> {
            byte[] body = userData.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        metadata.start();
    }

    @After
    public void stop() throws Exception {
        metadata.stop(0);
        // The encryptor logs and writes its result under /var/setup-devices, a fixed path.
        if (!setupDirExisted) {
            FileUtils.deleteDirectory(RESULT.getParent().toFile());
        }
    }

    private ProgramRun encrypt(String... devices) throws Exception {
        Map<String, String> env = ImmutableMap.of(
                "PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"),
                "CRYPTSETUP_STUB_MAPPER_DIR", new File(tmp.getRoot(), "mapper").getPath());
        List<String> jvm = Collections.singletonList("-Dcom.amazonaws.sdk.ec2MetadataServiceEndpointOverride=http://"
                + metadata.getAddress().getHostString() + ":" + metadata.getAddress().getPort());
        return ProgramRun.run(env, jvm, DiskEncryptorMain.class, devices);
    }

    @Test
    public void withoutEncryptionConfigTheDevicesAreEchoed() throws Exception {
        Files.deleteIfExists(RESULT);
        userData = "{\"isMaster\":false}";
        ProgramRun run = encrypt("/dev/xvdb", "/dev/xvdc");
        assertEquals(run.toString(), 0, run.exit);
        assertEquals("/dev/xvdb\n/dev/xvdc\n", run.out);
        assertFalse(Files.exists(RESULT));
    }

    @Test
    public void randomKeyFormatsAndOpensOnceAndCannotReopenOnANewRun() throws Exception {
        userData = "{\"diskEncryptionConfiguration\":{\"encryptionEnabled\":true,\"encryptionMode\":\"RandomKey\"}}";
        File device = tmp.newFile("xvdb");
        Files.write(device.toPath(), new byte[4096]);

        ProgramRun run = encrypt(device.getPath());
        assertEquals(run.toString(), "/dev/mapper/xvdb\n", run.out);
        assertEquals("{\"result\":\"SUCCEEDED\"}", new String(Files.readAllBytes(RESULT), StandardCharsets.UTF_8));
        assertTrue(new String(Files.readAllBytes(device.toPath()), StandardCharsets.ISO_8859_1).startsWith("LUKS"));
        File mapping = new File(tmp.getRoot(), "mapper/xvdb");
        assertTrue(mapping.exists());
        assertFalse("the plain key is removed", Files.exists(Paths.get(EncryptedDiskConstants.LUKS_PASSPHRASE_PATH)));

        // After a reboot (the mapping gone) a new random key cannot open the LUKS device, as the
        // key is never stored; the device is still listed by its mapper path.
        assertTrue(mapping.delete());
        run = encrypt(device.getPath());
        assertEquals(run.toString(), "/dev/mapper/xvdb\n", run.out);
        assertTrue(new String(Files.readAllBytes(RESULT), StandardCharsets.UTF_8)
                .startsWith("{\"result\":\"FAILED\",\"errorCode\":\"OPEN_DEVICE_FAILED\""));
    }
}
