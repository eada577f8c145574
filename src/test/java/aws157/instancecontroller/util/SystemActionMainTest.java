package aws157.instancecontroller.util;

import static org.junit.Assert.assertEquals;

import aws157.instancecontroller.util.systemaction.SystemAction;
import aws157.instancecontroller.util.systemaction.SystemActionOutput;
import aws157.instancecontroller.util.systemaction.SystemActionOutput.ErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs SystemActionMain as the instance controller does and reads its last stdout line as IC does. */
public class SystemActionMainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SystemActionOutput lastLine(ProgramRun run) throws Exception {
        File stdout = tmp.newFile();
        Files.write(stdout.toPath(), run.out.getBytes(StandardCharsets.UTF_8));
        return SystemAction.getSystemActionOutputFromLog(stdout);
    }

    @Test
    public void unknownTypeEndsWithJsonErrorLineAndExitOne() throws Exception {
        ProgramRun run = ProgramRun.run(SystemActionMain.class, "REBOOT");
        assertEquals(run.toString(), 1, run.exit);
        assertEquals(ErrorCode.INVALID_SYSTEM_ACTION_TYPE, lastLine(run).getErrorCode());
    }

    @Test
    public void installCertsFromS3ZipWritesKeyStoreAndTrustStore() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=node.local");
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name,
                pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        File zip = tmp.newFile("certs.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Object[] entry : new Object[][] {{"privateKey.pem", pair.getPrivate()}, {"certificateChain.pem", cert}}) {
                out.putNextEntry(new ZipEntry((String) entry[0]));
                JcaPEMWriter pem = new JcaPEMWriter(new OutputStreamWriter(out, StandardCharsets.US_ASCII));
                pem.writeObject(entry[1]);
                pem.flush();
                out.closeEntry();
            }
        }
        String keyStore = new File(tmp.getRoot(), "tls/keystore.jks").getPath();
        String trustStore = new File(tmp.getRoot(), "tls/truststore.jks").getPath();

        ProgramRun run = ProgramRun.run(SystemActionMain.class, "INSTALL_CERTS", "--type", "S3",
                "--provider", zip.getPath(), "--key-pwd", "keypass", "--keystore-pwd", "storepass",
                "--truststore-pwd", "trustpass", "--keystore-file", keyStore, "--truststore-file", trustStore);

        assertEquals(run.toString(), 0, run.exit);
        KeyStore keys = KeyStore.getInstance("jks");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "storepass".toCharArray());
        }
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
        Path result = Paths.get("/var/setup-devices/diskEncryptionResult.json");
        boolean dirExisted = Files.exists(result.getParent());
        byte[] saved = Files.exists(result) ? Files.readAllBytes(result) : null;
        try {
            Files.deleteIfExists(result);
            ProgramRun run = ProgramRun.run(SystemActionMain.class, "VERIFY_DISK_ENCRYPTION");
            assertEquals(run.toString(), 1, run.exit);
            assertEquals(ErrorCode.DISK_ENCRYPTION_RESULT_NOT_FOUND, lastLine(run).getErrorCode());

            Files.createDirectories(result.getParent());
            Files.write(result, "{\"result\":\"SUCCEEDED\"}".getBytes(StandardCharsets.UTF_8));
            run = ProgramRun.run(SystemActionMain.class, "VERIFY_DISK_ENCRYPTION");
            assertEquals(run.toString(), 0, run.exit);
            assertEquals("", run.out);

            // A KMS key the user named but that does not exist is the user's fault.
            Files.write(result, ("{\"result\":\"FAILED\",\"errorCode\":\"KMS_KEY_NOT_FOUND\","
                    + "\"errorDetail\":\"KMS key k-1 could not be found\"}").getBytes(StandardCharsets.UTF_8));
            run = ProgramRun.run(SystemActionMain.class, "VERIFY_DISK_ENCRYPTION");
            assertEquals(run.toString(), 1, run.exit);
            SystemActionOutput output = lastLine(run);
            assertEquals(ErrorCode.DISK_ENCRYPTION_FAILED_USER, output.getErrorCode());
            assertEquals("KMS_KEY_NOT_FOUND", output.getErrorSummary());
        } finally {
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
