package aws157.instancecontroller;

import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The S3 stand-in for tests: s3proxy (copied by the build to target/stand-ins/s3proxy.jar) run as its
 * own process on a free loopback port, with an in-memory store and one key id and secret.
 */
public final class S3StandIn implements AutoCloseable {
  public final String endpoint;
  public final AmazonS3 client;
  private final Process process;

  private S3StandIn(String endpoint, AmazonS3 client, Process process) {
    this.endpoint = endpoint;
    this.client = client;
    this.process = process;
  }

  /** Starts s3proxy with its settings and output in dir, and waits until it has created the bucket. */
  public static S3StandIn start(File dir, String keyId, String secret, String bucket) throws Exception {
    File jar = new File(System.getProperty("basedir", "."), "target/stand-ins/s3proxy.jar");
    assertTrue(jar + " is copied by the build (mvn process-test-classes)", jar.exists());
    int port = Node.freePort();
    String endpoint = "http://127.0.0.1:" + port;
    File conf = new File(dir, "s3proxy.conf");
    Files.write(conf.toPath(), ("s3proxy.endpoint=" + endpoint + "\n"
        + "s3proxy.authorization=aws-v2-or-v4\n"
        + "s3proxy.identity=" + keyId + "\ns3proxy.credential=" + secret + "\n"
        // Uploads ask for SSE (x-amz-server-side-encryption), which s3proxy refuses otherwise.
        + "s3proxy.ignore-unknown-headers=true\n"
        + "jclouds.provider=transient\njclouds.identity=" + keyId + "\njclouds.credential=" + secret + "\n")
        .getBytes(StandardCharsets.UTF_8));
    AmazonS3 client = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
        .withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1"))
        .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(keyId, secret)))
        .build();
    Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", jar.getPath(),
        "--properties", conf.getPath()).redirectErrorStream(true).redirectOutput(new File(dir, "s3proxy.out"))
        .start();
    S3StandIn standIn = new S3StandIn(endpoint, client, process);
    try {
      while (true) {
        try {
          client.createBucket(bucket);
          return standIn;
        } catch (Exception notUpYet) {
          assertTrue("s3proxy exited", process.isAlive());
          Thread.sleep(300);
        }
      }
    } catch (Throwable e) {
      standIn.close();
      throw e;
    }
  }

  @Override
  public void close() throws Exception {
    client.shutdown();
    process.destroyForcibly().waitFor();
  }
}
