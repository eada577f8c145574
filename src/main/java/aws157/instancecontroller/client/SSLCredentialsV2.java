package aws157.instancecontroller.client;

import aws157.protocolbuffersclient.SSLCredentialsInterface;

/**
 * Paths of a key store and a trust store on disk and the one password that opens both.
 */
public class SSLCredentialsV2 implements SSLCredentialsInterface {
    private final String keyStore;
    private final String trustStore;
    private final String password;

    public SSLCredentialsV2(String keyStore, String trustStore, String password) {
        this.keyStore = keyStore;
        this.trustStore = trustStore;
        this.password = password;
    }

    @Override
    public String getKeyStore() {
        return keyStore;
    }

    @Override
    public String getTrustStore() {
        return trustStore;
    }

    @Override
    public String getPassword() {
        return password;
    }
}
