/*
 * HistoryServerClient whose base URL comes from a settable scheme, host and port, ending in the
 * /ws/v1/history path. If the scheme or host is null, or the port is -1, getBaseUrl falls back to
 * the parent's URL. The setters let a caller repoint the client at a different host after
 * construction.
 */
package aws157.instancecontroller.app.client;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.hadoop.mapred.historyserver.HistoryServerClient;

public class AddressAwareHistoryServerClient extends HistoryServerClient {
  private String uriScheme;
  private String jhsHost;
  private int jhsPort;

  public AddressAwareHistoryServerClient(Context context,
                                         String jhsHost) {
    // Defaults to scheme "http" and port 19888.
    this(context, "http", jhsHost, 19888);
  }

  public AddressAwareHistoryServerClient(Context context,
                                         String uriScheme,
                                         String jhsHost,
                                         int jhsPort) {
    super(context);
    this.uriScheme = uriScheme;
    this.jhsHost = jhsHost;
    this.jhsPort = jhsPort;
  }

  public String getUriScheme() {
    return uriScheme;
  }

  public void setUriScheme(String uriScheme) {
    this.uriScheme = uriScheme;
  }

  public int getJhsPort() {
    return jhsPort;
  }

  public void setJhsPort(int jhsPort) {
    this.jhsPort = jhsPort;
  }

  public String getJhsHost() {
    return jhsHost;
  }

  public void setJhsHost(String jhsHost) {
    this.jhsHost = jhsHost;
  }

  @Override
  protected String getBaseUrl() {
    // A port of -1 counts as unset.
    if (uriScheme != null && jhsHost != null && jhsPort != -1) {
      return this.buildBaseUrl(uriScheme, jhsHost, jhsPort);
    } else {
      return super.getBaseUrl();
    }
  }
  
  String buildBaseUrl(String uriScheme, String jhsHost, int jhsPort) {
    return String.format("%s://%s:%s/ws/v1/history", uriScheme, jhsHost, jhsPort);
  }
}
