/*
 * Read-only holder of proxy host, port, credentials, domain and workstation; with no setters or
 * constructor arguments, its private fields are filled from outside the class, and an unset port
 * reads 0 while unset strings read null.
 */
package aws157.instancecontroller.client;

/**
 * Proxy settings for the AWS clients an instance creates, from the user data.
 */
public class AwsClientConfiguration {
    private String proxyHost;
    private int proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    private String proxyDomain;
    private String proxyWorkstation;

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public String getProxyDomain() {
        return proxyDomain;
    }

    public String getProxyWorkstation() {
        return proxyWorkstation;
    }
}
