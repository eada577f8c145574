/*
 * Makes 2048-bit RSA key pairs and self-signed X.509 certificates with Bouncy Castle, and encodes
 * them as PEM text. node feeds such a certificate through UserData JSON into SslConfigurer, which
 * writes a node's key and trust stores. Node and the client tests build their TLS material from
 * these methods.
 */
package aws157.instancecontroller;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.google.gson.Gson;

import aws157.instancecontroller.client.UserData;
import aws157.instancecontroller.util.SslConfigurer;

/** Self-signed RSA certificates for tests, and their PEM text. */
public final class TestCertificates {
  private TestCertificates() {
  }

  public static KeyPair newKeyPair() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    return generator.generateKeyPair();
  }

  public static X509Certificate selfSigned(KeyPair key, String name) throws Exception {
    X500Name subject = new X500Name("CN=" + name);
    long now = System.currentTimeMillis();
    // The serial number is the current time in milliseconds, so two certificates made in the same
    // millisecond share it. Validity starts a minute in the past, so a peer whose clock is
    // slightly behind still accepts it, and ends an hour later. Subject and issuer are the same
    // name, which makes the certificate self-signed.
    return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
        BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 3600000), subject, key.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
  }

  public static String pem(String type, byte[] der) {
    // The MIME encoder wraps the base64 body into lines of 76 characters, as PEM text is laid out.
    return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
  }

  /** The stores of a node whose certificate is its own CA (SslConfigurer as InstanceController runs it), written in dir. */
  public static SslConfigurer node(boolean isMaster, File dir) throws Exception {
    KeyPair key = newKeyPair();
    String certPem = pem("CERTIFICATE", selfSigned(key, "node").getEncoded());
    Gson gson = new Gson();
    // The one certificate serves as both CA and node certificate, so the node trusts only itself.
    // gson.toJson quotes each PEM string and escapes its line breaks, so the JSON stays valid.
    UserData userData = UserData.deserialize("{\"isMaster\":" + isMaster + ",\"nodeTlsContext\":{\"caCertificatePem\":"
        + gson.toJson(certPem) + ",\"certificatePem\":" + gson.toJson(certPem) + ",\"privateKeyPem\":"
        + gson.toJson(pem("PRIVATE KEY", key.getPrivate().getEncoded())) + "}}");
    // The base path is set before configure, so the stores are written under dir.
    SslConfigurer configurer = new SslConfigurer(userData);
    configurer.setSslKeyStoreBasePath(dir.getPath() + "/");
    configurer.configure();
    return configurer;
  }
}
