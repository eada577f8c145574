/*
 * Builds an AWS SDK ClientConfiguration for S3 clients, starting from the SDK's default retry
 * policy and overlaying optional settings read from the classpath resource s3Client.properties.
 * Each call reads the file again, and S3Wrapper calls this every time it builds a client, so a
 * changed file affects only clients created afterwards. A missing resource, a read error or a
 * value that is not a valid integer is logged and rethrown as a RuntimeException, so callers never
 * receive a partly configured object.
 */
package aws157.instancecontroller.util;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.retry.PredefinedRetryPolicies;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3ClientConfiguration
{
  private static final String CONNECTION_TIMEOUT = "connection_timeout";
  private static final String MAX_CONNECTIONS = "max_connections";
  private static final String MAX_ERROR_RETRY = "max_error_retry";
  private static final String PROTOCOL = "protocol";
  private static final String PROXY_HOST = "proxy_host";
  private static final String PROXY_PASSWORD = "proxy_password";
  private static final String PROXY_USERNAME = "proxy_username";
  private static final String SOCKET_SEND_BUF_SZ_HINT = "socket_send_buf_sz_hint";
  private static final String SOCKET_RECV_BUF_SZ_HINT = "socket_recv_buf_sz_hint";
  private static final String SOCKET_TIMEOUT = "socket_timeout";
  private static final String USER_AGENT = "user_agent";

  private static final String S3CLIENT_PROP_FILE = "s3Client.properties";

  private static final Logger log = LoggerFactory.getLogger(S3ClientConfiguration.class);

  public static ClientConfiguration createConfiguration()
  {
    // The default retry policy is set first; the properties file can change only the retry count,
    // through max_error_retry, and not the policy itself.
    ClientConfiguration clientConfiguration = new ClientConfiguration().withRetryPolicy(
      PredefinedRetryPolicies.getDefaultRetryPolicy());

    try {
      Properties properties = new Properties();
      // The leading slash makes the lookup start at the classpath root rather than this class's
      // package; a null stream is thrown and then wrapped by the catch at the bottom.
      InputStream input = S3ClientConfiguration.class.getResourceAsStream("/" + S3CLIENT_PROP_FILE);
      if (input == null) {
        throw new RuntimeException("Couldn't getResourceAsStream /" + S3CLIENT_PROP_FILE);
      }
      try {
        properties.load(input);
      } finally {
        input.close();
      }

      // Every key is optional and an absent key leaves the SDK default in place; numbers go
      // through Integer.parseInt, so a value such as "30s" fails the whole configuration.
      if (properties.containsKey(CONNECTION_TIMEOUT)) {
        clientConfiguration.setConnectionTimeout(Integer.parseInt(properties.get(CONNECTION_TIMEOUT).toString()));
      }

      if (properties.containsKey(MAX_CONNECTIONS)) {
        clientConfiguration.setMaxConnections(Integer.parseInt(properties.get(MAX_CONNECTIONS).toString()));
      }

      if (properties.containsKey(MAX_ERROR_RETRY)) {
        clientConfiguration.setMaxErrorRetry(Integer.parseInt(properties.get(MAX_ERROR_RETRY).toString()));
      }

      if (properties.containsKey(PROTOCOL)) {
        String protocol = properties.get(PROTOCOL).toString();
        // The match is exact and case-sensitive, so "https" or any other value is ignored and the
        // SDK's default protocol stays.
        if (protocol.equals("HTTP")) {
          clientConfiguration.setProtocol(Protocol.HTTP);
        } else if (protocol.equals("HTTPS")) {
          clientConfiguration.setProtocol(Protocol.HTTPS);
        }
      }

      if (properties.containsKey(PROXY_HOST)) {
        clientConfiguration.setProxyHost(properties.get(PROXY_HOST).toString());
      }

      if (properties.containsKey(PROXY_PASSWORD)) {
        clientConfiguration.setProxyPassword(properties.get(PROXY_PASSWORD).toString());
      }

      if (properties.containsKey(PROXY_USERNAME)) {
        clientConfiguration.setProxyUsername(properties.get(PROXY_USERNAME).toString());
      }

      // Buffer size hints are applied only as a pair; if only one of the two keys is present,
      // neither is used.
      if (properties.containsKey(SOCKET_SEND_BUF_SZ_HINT) && properties.containsKey(SOCKET_RECV_BUF_SZ_HINT)) {
        String send_buf_size_hint = properties.get(SOCKET_SEND_BUF_SZ_HINT).toString();
        String recv_buf_size_hint = properties.get(SOCKET_RECV_BUF_SZ_HINT).toString();
        clientConfiguration
          .setSocketBufferSizeHints(Integer.parseInt(send_buf_size_hint), Integer.parseInt(recv_buf_size_hint));
      }

      if (properties.containsKey(SOCKET_TIMEOUT)) {
        clientConfiguration.setSocketTimeout(Integer.parseInt(properties.get(SOCKET_TIMEOUT).toString()));
      }

      if (properties.containsKey(USER_AGENT)) {
        clientConfiguration.setUserAgent(properties.get(USER_AGENT).toString());
      }
    } catch (Exception ex) {
      // Every failure in this block ends here, including the missing resource and number parse
      // errors, and is logged before being rethrown unchecked.
      log.info("Exception in S3ClientConfigurator", ex);
      throw new RuntimeException("Exception in S3ClientConfigurator: ", ex);
    }

    return clientConfiguration;
  }
}
