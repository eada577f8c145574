/*
 * Holds the command-line options for the certificate-install action, each field bound to its
 * option by the annotation. The action uses type, provider and classname to obtain TLS artifacts,
 * then writes a key store and a trust store to the two output paths, using the three passwords.
 */
package aws157.instancecontroller.util.systemaction;

/**
 * The argument type for {@link InstallCertsSystemAction}.
 */
public class InstallCertsSystemActionInput extends SystemActionInput {
    /**
     * The value is matched exactly against the action's provider enum names, Custom and S3; any
     * other value is rejected as an illegal argument.
     */
    @SystemActionOption(
            option = "--type",
            required = true,
            description = "Type of the certs provider. Can be either CUSTOM or S3PROVIDER.")
    String type;

    @SystemActionOption(
            option = "--provider",
            required = true,
            description = "Path to the provider file.")
    String provider;

    /**
     * Read only for the Custom type, and then required: a null value fails with
     * ILLEGAL_SYSTEM_ACTION_ARGUMENT before any class loading.
     */
    @SystemActionOption(
            option = "--classname",
            description = "Class name for the provider.")
    String classname;

    @SystemActionOption(
            option = "--key-pwd",
            required = true,
            description = "Password to use for the private key.")
    String keyPwd;

    @SystemActionOption(
            option = "--keystore-pwd",
            required = true,
            description = "Password to use for the key store.")
    String keyStorePwd;

    @SystemActionOption(
            option = "--truststore-pwd",
            required = true,
            description = "Password to use for the trust store")
    String trustStorePwd;

    @SystemActionOption(
            option = "--keystore-file",
            required = true,
            description = "Output file for the key store.")
    String keyStoreFile;

    @SystemActionOption(
            option = "--truststore-file",
            required = true,
            description = "Output file for the trust store.")
    String trustStoreFile;
}
