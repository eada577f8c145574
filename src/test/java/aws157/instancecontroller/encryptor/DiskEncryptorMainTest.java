/*
 * Each test sets the user data and, if needed, the node's settings, then runs DiskEncryptorMain in
 * a separate JVM through ProgramRun. It checks the device paths the program prints and the JSON
 * result file it writes. encrypt builds that run: PATH with stubs/bin first, the mapper directory
 * under the temporary folder, a settings directory ahead on the classpath, and the SDK's metadata
 * endpoint pointed at the loopback server started before each test. Setup notes whether the
 * result's directory already existed, so cleanup removes it only when a test created it. The cases
 * cover no encryption config, a random key, a missing device, KMS keys that are enabled, unknown
 * or disabled, and a custom key provider loaded from S3.
 */
package aws157.instancecontroller.encryptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aws157.instancecontroller.Node;
import aws157.instancecontroller.S3StandIn;
import aws157.instancecontroller.util.ProgramRun;

import com.amazonaws.services.elasticmapreduce.spi.security.EncryptionContext;
import com.amazonaws.services.elasticmapreduce.spi.security.EncryptionMaterials;
import com.amazonaws.services.elasticmapreduce.spi.security.EncryptionMaterialsProvider;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the disk encryptor as the node's device setup does. User data, the region and the instance
 * profile's credentials come from a loopback metadata service; cryptsetup and sudo are the
 * stand-ins in stubs/bin, put first on PATH; KMS is the stand-in stubs/kms/serve.sh and S3 s3proxy.
 */
public class DiskEncryptorMainTest {
    /**
     * A fixed absolute path shared by every run and test, read after each run.
     */
    private static final Path RESULT = Paths.get(EncryptedDiskConstants.ENCRYPTION_RESULT_PATH);
    private static final String KEY_ID = "AKIDNODEROLE";
    private static final String SECRET = "node-role-secret";
    /** The metadata paths served besides the user data. */
    private static final Map<String, String> METADATA = ImmutableMap.of(
            "/latest/api/token", "metadata-token",
            "/latest/dynamic/instance-identity/document", "{\"region\":\"us-east-1\"}",
            "/latest/meta-data/iam/security-credentials/", "node-role",
            "/latest/meta-data/iam/security-credentials/node-role", "{\"Code\":\"Success\",\"AccessKeyId\":\""
                    + KEY_ID + "\",\"SecretAccessKey\":\"" + SECRET + "\",\"Token\":\"session-token\","
                    + "\"Expiration\":\"2099-01-01T00:00:00Z\"}");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer metadata;
    /**
     * volatile because the metadata server's handler thread reads it while the test thread changes
     * it between runs.
     */
    private volatile String userData;
    /** The node's own instance-controller.properties. */
    private String settings = "";
    private Process kms;
    private boolean setupDirExisted;

    @Before
    public void startMetadataService() throws Exception {
        setupDirExisted = Files.exists(RESULT.getParent());
        // Port 0 takes any free loopback port, which encrypt reads back to build the endpoint
        // override.
        metadata = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        metadata.createContext("/latest/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The user data path is served from the field so a test can change it between runs;
            // any other path is looked up in METADATA.
            String body = path.equals("/latest/user-data") ? userData : METADATA.get(path);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A path with no body gets 404 and length -1, meaning no response body, and the empty
            // array is written.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        metadata.start();
    }

    @After
    public void stop() throws Exception {
        metadata.stop(0);
        if (kms != null) {
            kms.destroy();
            // Waiting after destroy ensures the KMS process has ended before cleanup goes on.
            kms.waitFor();
        }
        // The encryptor logs and writes its result and stored key under /var/setup-devices, a
        // fixed path.
        for (String path : new String[] {EncryptedDiskConstants.LUKS_ENCRYPTED_PASSWD_FILE,
                EncryptedDiskConstants.CUSTOM_PROVIDER_MATERIAL_PATH, EncryptedDiskConstants.CUSTOM_PROVIDER_LIB_PATH}) {
            FileUtils.deleteQuietly(new File(path));
        }
        // The result file is removed together with its directory, but only when the directory was
        // absent before the test.
        if (!setupDirExisted) {
            FileUtils.deleteDirectory(RESULT.getParent().toFile());
        }
    }

    private ProgramRun encrypt(String... devices) throws Exception {
        Map<String, String> env = ImmutableMap.of(
                "PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"),
                "CRYPTSETUP_STUB_MAPPER_DIR", new File(tmp.getRoot(), "mapper").getPath());
        // The node's settings ahead of the bundled ones (this -cp comes after ProgramRun's, and java
        // takes the last).
        File conf = new File(tmp.getRoot(), "settings");
        // On a second run in the same test the folder already exists; mkdirs then returns false,
        // which is ignored.
        conf.mkdirs();
        // Rewritten on every run, so settings changed between runs reach the next process.
        Files.write(new File(conf, "instance-controller.properties").toPath(), settings.getBytes(StandardCharsets.UTF_8));
        List<String> jvm = Arrays.asList("-cp", conf + File.pathSeparator + ProgramRun.runtimeClassPath(),
                "-Dcom.amazonaws.sdk.ec2MetadataServiceEndpointOverride=http://"
                + metadata.getAddress().getHostString() + ":" + metadata.getAddress().getPort());
        return ProgramRun.run(env, jvm, DiskEncryptorMain.class, devices);
    }

    private String result() throws Exception {
        return new String(Files.readAllBytes(RESULT), StandardCharsets.UTF_8);
    }

    /**
     * The first run formats and opens a device with the key from the user data's key source and
     * stores that key encrypted; after a reboot (the mapping gone) the next run opens it again
     * with the stored key.
     */
    private void formatsThenReopensWithTheStoredKey() throws Exception {
        File device = tmp.newFile("xvdb");
        // A 4096-byte zero-filled file serves as the device.
        Files.write(device.toPath(), new byte[4096]);
        ProgramRun run = encrypt(device.getPath());
        assertEquals("{\"result\":\"SUCCEEDED\"}", result());
        assertEquals(run.toString(), "/dev/mapper/xvdb\n", run.out);
        assertTrue(Files.exists(Paths.get(EncryptedDiskConstants.LUKS_ENCRYPTED_PASSWD_FILE)));

        File mapping = new File(tmp.getRoot(), "mapper/xvdb");
        // Deleting the mapping file stands for the reboot; assertTrue first proves the first run
        // created it.
        assertTrue(mapping.delete());
        run = encrypt(device.getPath());
        assertEquals("{\"result\":\"SUCCEEDED\"}", result());
        assertEquals(run.toString(), "/dev/mapper/xvdb\n", run.out);
        // The second run recreates the mapping using only the stored key.
        assertTrue(mapping.exists());
    }

    /** Starts the KMS stand-in with an enabled key disk-key and a disabled key old-key. */
    private void startKms() throws Exception {
        File keys = tmp.newFolder("kms");
        Files.write(new File(keys, "disk-key").toPath(), "Enabled".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(keys, "old-key").toPath(), "Disabled".getBytes(StandardCharsets.UTF_8));
        int port = Node.freePort();
        kms = new ProcessBuilder("stubs/kms/serve.sh", String.valueOf(port), keys.getPath())
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "kms.log")).start();
        // Points the encryptor's KMS client at the chosen port; it is written to the settings file
        // on the next encrypt.
        settings = "kms.endpoint=http://127.0.0.1:" + port + "\n";
        // Polls until the port accepts a connection; if the process has exited the assertion fails
        // at once rather than looping until the test's 120 s timeout.
        while (true) {
            try (Socket up = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notUpYet) {
                assertTrue("the KMS stand-in exited", kms.isAlive());
                Thread.sleep(200);
            }
        }
    }

    private static String kmsUserData(String keyArn) {
        return "{\"diskEncryptionConfiguration\":{\"encryptionEnabled\":true,\"encryptionMode\":\"AwsKms\","
                + "\"kmsKeyArn\":\"" + keyArn + "\"}}";
    }

    /** The custom key provider put in S3: one AES key, named in its material description. */
    public static class FixedKeyProvider extends EncryptionMaterialsProvider {
        @Override
        public EncryptionMaterials getEncryptionMaterials(EncryptionContext context) {
            // Lookup by context delegates with the fixed name disk-key-1, so a later lookup by
            // that description gives the same key.
            return getEncryptionMaterials(Collections.singletonMap("keyName", "disk-key-1"));
        }

        @Override
        public EncryptionMaterials getEncryptionMaterials(Map<String, String> description) {
            // The name's UTF-8 bytes padded with zeros to 32 bytes make a 256-bit key: disk-key-1
            // is 10 bytes, followed by 22 zeros. Longer names are cut to 32 bytes, and a
            // description without keyName throws NullPointerException.
            byte[] key = Arrays.copyOf(description.get("keyName").getBytes(StandardCharsets.UTF_8), 32);
            return new EncryptionMaterials(new SecretKeySpec(key, "AES/GCM/NoPadding")).withDescriptions(description);
        }
    }

    @Test
    public void withoutEncryptionConfigTheDevicesAreEchoed() throws Exception {
        // Deleted first because an earlier test may have left a result at this fixed path; the
        // final assertion then shows this run wrote none.
        Files.deleteIfExists(RESULT);
        userData = "{\"isMaster\":false}";
        ProgramRun run = encrypt("/dev/xvdb", "/dev/xvdc");
        assertEquals(run.toString(), 0, run.exit);
        // The devices come back unchanged, in order, one per line, and the exit code is 0.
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
        // ISO-8859-1 maps each byte to one char, so the file's first bytes can be matched as text.
        assertTrue(new String(Files.readAllBytes(device.toPath()), StandardCharsets.ISO_8859_1).startsWith("LUKS"));
        File mapping = new File(tmp.getRoot(), "mapper/xvdb");
        assertTrue(mapping.exists());
        assertFalse("the plain key is removed", Files.exists(Paths.get(EncryptedDiskConstants.LUKS_PASSPHRASE_PATH)));

        // After a reboot (the mapping gone) a new random key cannot open the LUKS device, as the
        // key is never stored; the device is still listed by its mapper path.
        assertTrue(mapping.delete());
        // Even though opening fails, the device is still printed by its mapper path.
        run = encrypt(device.getPath());
        assertEquals(run.toString(), "/dev/mapper/xvdb\n", run.out);
        assertTrue(new String(Files.readAllBytes(RESULT), StandardCharsets.UTF_8)
                .startsWith("{\"result\":\"FAILED\",\"errorCode\":\"OPEN_DEVICE_FAILED\""));
    }

    @Test
    public void aMissingDeviceFailsTheRunButIsStillListed() throws Exception {
        userData = "{\"diskEncryptionConfiguration\":{\"encryptionEnabled\":true,\"encryptionMode\":\"RandomKey\"}}";
        // The path is never created, so the device does not exist.
        String device = new File(tmp.getRoot(), "xvdb").getPath();

        ProgramRun run = encrypt(device);
        // The exit code stays 0 even though encryption fails, and the plain device path is printed
        // instead of a mapper path.
        assertEquals(run.toString(), 0, run.exit);
        assertEquals(run.toString(), device + "\n", run.out);
        assertTrue(result(), result().startsWith("{\"result\":\"FAILED\",\"errorCode\":\"DETERMINE_DEVICE_ENCRYPTION_FAILED\""));
    }

    @Test(timeout = 120000)
    public void kmsKeyFormatsAndOpensThenReopensWithTheStoredKey() throws Exception {
        startKms();
        // The ARN's last segment names disk-key, the key the KMS server marks Enabled.
        userData = kmsUserData("arn:aws:kms:us-east-1:111122223333:key/disk-key");
        formatsThenReopensWithTheStoredKey();
    }

    @Test(timeout = 120000)
    public void unknownOrDisabledKmsKeyFailsWithItsErrorCode() throws Exception {
        startKms();
        File device = tmp.newFile("xvdb");
        // A key name the KMS server does not hold; the device is then printed unchanged.
        userData = kmsUserData("no-such-key");
        ProgramRun run = encrypt(device.getPath());
        assertEquals(run.toString(), device.getPath() + "\n", run.out);
        assertTrue(result(), result().startsWith("{\"result\":\"FAILED\",\"errorCode\":\"KMS_KEY_NOT_FOUND\""));

        // old-key is marked Disabled; only the result file is checked on this run.
        userData = kmsUserData("old-key");
        encrypt(device.getPath());
        assertTrue(result(), result().startsWith("{\"result\":\"FAILED\",\"errorCode\":\"KMS_KEY_DISABLED\""));
    }

    /** The provider class, packed in a jar in S3, is loaded from there and returns an AES-GCM key. */
    @Test(timeout = 120000)
    public void customProviderFormatsAndOpensThenReopensWithTheStoredKey() throws Exception {
        File jar = tmp.newFile("key-provider.jar");
        // getName gives the nested class with a $, so the entry is
        // DiskEncryptorMainTest$FixedKeyProvider.class under the package path, where a class
        // loader will look for it.
        String entry = FixedKeyProvider.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
                InputStream in = getClass().getResourceAsStream("/" + entry)) {
            out.putNextEntry(new JarEntry(entry));
            out.write(in.readAllBytes());
        }
        // S3 accepts the same key pair that the metadata service hands out as the instance
        // profile's credentials.
        try (S3StandIn s3 = S3StandIn.start(tmp.getRoot(), KEY_ID, SECRET, "key-providers")) {
            s3.client.putObject("key-providers", "lib/key-provider.jar", jar);
            settings = "s3.endpoint=" + s3.endpoint + "\n";
            // The S3 URI matches the bucket and key written above, and the class name matches the
            // jar entry.
            userData = "{\"clusterId\":\"j-TEST\",\"diskEncryptionConfiguration\":{\"encryptionEnabled\":true,"
                    + "\"encryptionMode\":\"Custom\",\"customEncryptionKeyProvider\":\"s3://key-providers/lib/key-provider.jar\","
                    + "\"customEncryptionKeyProviderClass\":\"" + FixedKeyProvider.class.getName() + "\"}}";
            formatsThenReopensWithTheStoredKey();
        }
    }
}
