package aws157.instancecontroller.common;

/**
 * RPC settings from the user data.
 */
public class RpcConfiguration {
    // Port of the external RPC server, used instead of the one in the application properties.
    public int legacyExternalInstanceControllerServicePort;
}
