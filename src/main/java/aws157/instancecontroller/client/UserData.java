package aws157.instancecontroller.client;

import aws157.instancecontroller.common.KeyStoreContainer;
import aws157.instancecontroller.common.RpcConfiguration;

import com.google.gson.Gson;

import java.util.List;

/**
 * The user data an instance is started with (userData.json or the instance metadata user data),
 * as JSON with the field names as keys. A key store container given here carries its stores
 * inline (see KeyStoreHolder).
 */
public class UserData {
    public boolean isMaster;
    public boolean isSlave;
    public boolean isPrivateSubnetCluster;
    // Null means the node provisioner provisions the applications repository.
    public Boolean appsRepoProvisionedByNodeProvisioner;
    public String clusterId;
    // Base64 of the serialized SignedPolicy and DebuggingSignedPolicy protos.
    public String systemLogSignedPolicy;
    public String systemLogDebuggingSignedPolicy;
    public List<String> extraInstanceDataPresignedUrls;
    public List<String> serializedKeyStoreContainerPresigneUrl;
    public RpcConfiguration rpcConfiguration;
    public KeyStoreContainer instanceKeyStoreContainer;
    public DiskEncryptionConfiguration diskEncryptionConfiguration;
    public AwsClientConfiguration instanceAwsClientConfiguration;
    public NodeTlsContext nodeTlsContext;

    /**
     * PEM certificates and key from which this node builds its key and trust stores.
     */
    public static class NodeTlsContext {
        private String caCertificatePem;
        private String certificatePem;
        // PKCS#8 ("BEGIN PRIVATE KEY").
        private String privateKeyPem;

        public String getCaCertificatePem() {
            return caCertificatePem;
        }

        public String getCertificatePem() {
            return certificatePem;
        }

        public String getPrivateKeyPem() {
            return privateKeyPem;
        }
    }

    public static UserData deserialize(String json) {
        return new Gson().fromJson(json, UserData.class);
    }
}
