package aws157.protocolbuffersclient;

/**
 * Paths of a JKS key store and trust store and the password that opens both, used for mutual TLS
 * by the RPC servers and clients.
 */
public interface SSLCredentialsInterface {

    /**
     * Path of the key store holding this side's private key and certificate.
     */
    String getKeyStore();

    /**
     * Path of the trust store holding the certificates of the accepted peers.
     */
    String getTrustStore();

    /**
     * Password of both stores and of the private key.
     */
    String getPassword();
}
