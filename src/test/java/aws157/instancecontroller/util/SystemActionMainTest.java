/*
 * Runs SystemActionMain in child JVMs through ProgramRun and checks exit codes, written files, and
 * the error code in the last output line. That line is parsed with
 * SystemAction.getSystemActionOutputFromLog after stdout is copied to a temporary file. The tests
 * cover an unknown action type, DOWNLOAD from S3 with credentials from a local HTTP server
 * answering metadata paths, INSTALL_CERTS from a zip of PEM files, and VERIFY_DISK_ENCRYPTION
 * reading a result file at a fixed system path. Finally blocks stop the servers and put back any
 * file a test touched.
 */
package aws157.instancecontroller.util;

import static org.junit.Assert.assertEquals;

import aws157.instancecontroller.S3StandIn;
import aws157.instancecontroller.TestCertificates;
import aws157.instancecontroller.util.systemaction.SystemAction;
import aws157.instancecontroller.util.systemaction.SystemActionOutput;
import aws157.instancecontroller.util.systemaction.SystemActionOutput.ErrorCode;

import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs SystemActionMain as the instance controller does and reads its last stdout line as IC does. */
public class SystemActionMainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The parser reads from a file, so stdout is written to a fresh temporary file on each call.
     */
    private SystemActionOutput lastLine(ProgramRun run) throws Exception {
        File stdout = tmp.newFile();
        Files.write(stdout.toPath(), run.out.getBytes(StandardCharsets.UTF_8));
        return SystemAction.getSystemActionOutputFromLog(stdout);
    }

    @Test
    public void unknownTypeEndsWithJsonErrorLineAndExitOne() throws Exception {
        // REBOOT is not an accepted action type, so the child exits 1 and still ends its output
        // with an error line that names the invalid type.
        ProgramRun run = ProgramRun.run(SystemActionMain.class, "REBOOT");
        assertEquals(run.toString(), 1, run.exit);
        assertEquals(ErrorCode.INVALID_SYSTEM_ACTION_TYPE, lastLine(run).getErrorCode());
    }

    /**
     * DOWNLOAD as a node runs it: settings from the node's properties file, the S3 endpoint from the
     * extra instance data there, and the instance profile's credentials from the metadata service.
     */
    @Test(timeout = 120000)
    public void downloadFetchesAnS3ObjectWithTheInstanceProfileCredentials() throws Exception {
        String keyId = "AKIDNODEROLE";
        String secret = "node-role-secret";
        // Maps request paths to bodies: a token, the role name listed under security-credentials,
        // and that role's credentials, whose key id and secret the S3 server below also requires.
        Map<String, String> paths = ImmutableMap.of(
                "/latest/api/token", "metadata-token",
                "/latest/meta-data/iam/security-credentials/", "node-role",
                "/latest/meta-data/iam/security-credentials/node-role", "{\"Code\":\"Success\",\"AccessKeyId\":\""
                        + keyId + "\",\"SecretAccessKey\":\"" + secret + "\",\"Token\":\"session-token\","
                        + "\"Expiration\":\"2099-01-01T00:00:00Z\"}");
        // Port 0 lets the OS choose a free port, which is read back below for the endpoint
        // override.
        HttpServer metadata = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        metadata.createContext("/latest/", exchange -> {
            // An unknown path gets 404 and a length of -1, which tells HttpServer there is no
            // body; the empty array written next adds nothing.
            String body = paths.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        metadata.start();
        // extraInstanceData.json is written into this folder once the S3 endpoint is known.
        File info = tmp.newFolder("info");
        // The node's own instance-controller.properties, ahead of the bundled one on the class path
        // (this -cp comes after ProgramRun's, and java takes the last).
        File settings = tmp.newFolder("settings");
        Files.write(new File(settings, "instance-controller.properties").toPath(),
                ("ic.extra-instance-data.path=" + info + "\n").getBytes(StandardCharsets.UTF_8));
        // This filters the class path as ProgramRun.runtimeClassPath does, but puts the settings
        // folder first so that its properties file is found before the bundled one.
        String classPath = settings + File.pathSeparator + Arrays.stream(
                System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> !entry.endsWith("test-classes")).collect(Collectors.joining(File.pathSeparator));
        List<String> jvmOptions = Arrays.asList("-cp", classPath,
                "-Dcom.amazonaws.sdk.ec2MetadataServiceEndpointOverride=http://127.0.0.1:" + metadata.getAddress().getPort());
        Map<String, String> noEnv = ImmutableMap.of();
        // S3StandIn.start takes the same key id and secret and the bucket node-files;
        // try-with-resources closes it before finally stops the metadata server.
        try (S3StandIn s3 = S3StandIn.start(tmp.getRoot(), keyId, secret, "node-files")) {
            // The child finds this file through ic.extra-instance-data.path and reads the S3
            // endpoint from it.
            Files.write(new File(info, "extraInstanceData.json").toPath(),
                    ("{\"s3Endpoint\":\"" + s3.endpoint + "\"}").getBytes(StandardCharsets.UTF_8));
            s3.client.putObject("node-files", "conf/app.conf", "key=value\n");
            // The node/conf parent directories are not made by the test.
            File output = new File(tmp.getRoot(), "node/conf/app.conf");

            ProgramRun run = ProgramRun.run(noEnv, jvmOptions, SystemActionMain.class, "DOWNLOAD",
                    "--url", "s3://node-files/conf/app.conf", "--output", output.getPath());
            assertEquals(run.toString(), 0, run.exit);
            assertEquals("key=value\n", new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));

            // The same output path with a missing key must give exit 1 and S3_KEY_NOT_FOUND.
            run = ProgramRun.run(noEnv, jvmOptions, SystemActionMain.class, "DOWNLOAD",
                    "--url", "s3://node-files/conf/missing.conf", "--output", output.getPath());
            assertEquals(run.toString(), 1, run.exit);
            assertEquals(ErrorCode.S3_KEY_NOT_FOUND, lastLine(run).getErrorCode());
        } finally {
            metadata.stop(0);
        }
    }

    @Test
    public void installCertsFromS3ZipWritesKeyStoreAndTrustStore() throws Exception {
        KeyPair pair = TestCertificates.newKeyPair();
        X509Certificate cert = TestCertificates.selfSigned(pair, "node.local");
        File zip = tmp.newFile("certs.zip");
        // The zip holds exactly two entries, privateKey.pem and certificateChain.pem.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("privateKey.pem"));
            out.write(TestCertificates.pem("PRIVATE KEY", pair.getPrivate().getEncoded()).getBytes(StandardCharsets.US_ASCII));
            out.putNextEntry(new ZipEntry("certificateChain.pem"));
            out.write(TestCertificates.pem("CERTIFICATE", cert.getEncoded()).getBytes(StandardCharsets.US_ASCII));
        }
        String keyStore = new File(tmp.getRoot(), "tls/keystore.jks").getPath();
        String trustStore = new File(tmp.getRoot(), "tls/truststore.jks").getPath();

        // The provider is a local zip path with --type S3. The three passwords differ, so each
        // load below shows which password protects which part.
        ProgramRun run = ProgramRun.run(SystemActionMain.class, "INSTALL_CERTS", "--type", "S3",
                "--provider", zip.getPath(), "--key-pwd", "keypass", "--keystore-pwd", "storepass",
                "--truststore-pwd", "trustpass", "--keystore-file", keyStore, "--truststore-file", trustStore);

        assertEquals(run.toString(), 0, run.exit);
        KeyStore keys = KeyStore.getInstance("jks");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "storepass".toCharArray());
        }
        // Key and certificate sit under the alias emr-encryption-key-store, with the key protected
        // by --key-pwd and the store by --keystore-pwd.
        assertEquals(pair.getPrivate(), keys.getKey("emr-encryption-key-store", "keypass".toCharArray()));
        assertEquals(cert, keys.getCertificate("emr-encryption-key-store"));
        KeyStore trusted = KeyStore.getInstance("jks");
        try (FileInputStream in = new FileInputStream(trustStore)) {
            trusted.load(in, "trustpass".toCharArray());
        }
        // The zip has no trustedCertificates.pem, so the trust store is written empty.
        assertEquals(0, trusted.size());
    }

    /** The action reads the encryptor's result at a fixed path; the test puts its own there and removes it. */
    @Test
    public void verifyDiskEncryptionReportsTheEncryptorsResult() throws Exception {
        // The path lies outside tmp, so the state before the test is recorded and finally can
        // restore it.
        Path result = Paths.get("/var/setup-devices/diskEncryptionResult.json");
        boolean dirExisted = Files.exists(result.getParent());
        byte[] saved = Files.exists(result) ? Files.readAllBytes(result) : null;
        try {
            // First case: without a result file, the action exits 1 with
            // DISK_ENCRYPTION_RESULT_NOT_FOUND.
            Files.deleteIfExists(result);
            ProgramRun run = ProgramRun.run(SystemActionMain.class, "VERIFY_DISK_ENCRYPTION");
            assertEquals(run.toString(), 1, run.exit);
            assertEquals(ErrorCode.DISK_ENCRYPTION_RESULT_NOT_FOUND, lastLine(run).getErrorCode());

            Files.createDirectories(result.getParent());
            Files.write(result, "{\"result\":\"SUCCEEDED\"}".getBytes(StandardCharsets.UTF_8));
            // Second case: a SUCCEEDED result gives exit 0 and no stdout at all.
            run = ProgramRun.run(SystemActionMain.class, "VERIFY_DISK_ENCRYPTION");
            assertEquals(run.toString(), 0, run.exit);
            assertEquals("", run.out);

            // A KMS key the user named but that does not exist is the user's fault.
            Files.write(result, ("{\"result\":\"FAILED\",\"errorCode\":\"KMS_KEY_NOT_FOUND\","
                    + "\"errorDetail\":\"KMS key k-1 could not be found\"}").getBytes(StandardCharsets.UTF_8));
            // Third case: a FAILED result with KMS_KEY_NOT_FOUND maps to
            // DISK_ENCRYPTION_FAILED_USER, and that error code becomes the summary.
            run = ProgramRun.run(SystemActionMain.class, "VERIFY_DISK_ENCRYPTION");
            assertEquals(run.toString(), 1, run.exit);
            SystemActionOutput output = lastLine(run);
            assertEquals(ErrorCode.DISK_ENCRYPTION_FAILED_USER, output.getErrorCode());
            assertEquals("KMS_KEY_NOT_FOUND", output.getErrorSummary());
        } finally {
            // A saved file is written back; otherwise the directory is removed if this test
            // created it, or else only the result file is removed.
            if (saved != null) {
                Files.write(result, saved);
            } else if (!dirExisted) {
                FileUtils.deleteDirectory(result.getParent().toFile());
            } else {
                Files.deleteIfExists(result);
            }
        }
    }
}
