/*
 * Names each system action and binds it to the SystemActionInput subclass that parses its
 * arguments.
 */
package aws157.instancecontroller.util.systemaction;

/**
 * All system action types.
 */
public enum SystemActionType {
  DOWNLOAD(DownloadSystemActionInput.class),
  INSTALL_CERTS(InstallCertsSystemActionInput.class),
  VERIFY_DISK_ENCRYPTION(DiskEncryptionSystemActionInput.class),
  ;

  /**
   * A caller can pass this to SystemActionInput.build to get the parsed input for the action.
   */
  private Class<? extends SystemActionInput> inputClass;

  SystemActionType(Class<? extends SystemActionInput> inputClass) {
    this.inputClass = inputClass;
  }

  public Class<? extends SystemActionInput> getInputClass() {
    return inputClass;
  }
}
