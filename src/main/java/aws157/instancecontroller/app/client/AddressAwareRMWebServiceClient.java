/*
 * ResourceManagerClient whose base URL is always built from its own scheme, host and port, ending
 * in /ws/v1/cluster. Unlike the history client, it has no fallback to the parent's URL. The
 * setters change the target for later URL builds, and close is overridden to do nothing.
 */
package aws157.instancecontroller.app.client;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.hadoop.http.RMAwareJsonHttpClient;
import aws157.instancecontroller.hadoop.yarn.resourcemanager.ResourceManagerClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddressAwareRMWebServiceClient extends ResourceManagerClient {
  private static final Logger log = LoggerFactory.getLogger(AddressAwareRMWebServiceClient.class);
  private String uriScheme;
  private String rmHost;
  private int rmPort;

  public AddressAwareRMWebServiceClient(Context context,
                                        String uriScheme,
                                        String rmHost,
                                        int rmPort,
                                        RMAwareJsonHttpClient httpClient) {
    super(context, httpClient);
    this.uriScheme = uriScheme;
    this.rmHost = rmHost;
    this.rmPort = rmPort;
  }

  public AddressAwareRMWebServiceClient(Context context,
                                        String rmHost) {
    // Defaults to scheme "http", port 8088 and a new RMAwareJsonHttpClient.
    this(context, "http", rmHost, 8088, new RMAwareJsonHttpClient());
  }

  public int getRmPort() {
    return rmPort;
  }

  public String getUriScheme() {
    return uriScheme;
  }

  public void setUriScheme(String uriScheme) {
    this.uriScheme = uriScheme;
  }

  public String getRmHost() {
    return rmHost;
  }

  public void setRmHost(String rmHost) {
    this.rmHost = rmHost;
  }

  public void setRmPort(int rmPort) {
    this.rmPort = rmPort;
  }

  @Override
  protected String getBaseUrl() {
    // Nothing is checked, so a null host is formatted into the URL as the text "null".
    return this.buildBaseUrl(this.uriScheme, this.rmHost, this.rmPort);
  }

  private String buildBaseUrl(String uriScheme, String rmHost, int rmPort) {
    return String.format("%s://%s:%s/ws/v1/cluster",
        uriScheme,
        rmHost,
        rmPort);
  }

  /**
   * The parent's close is replaced by a no-op.
   */
  @Override
  public void close() {
    // Nothing to do
  }
}
