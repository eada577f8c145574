/*
 * Holds the --diskEncryptionResultPath option parsed for the disk encryption verification action.
 */
package aws157.instancecontroller.util.systemaction;

public class DiskEncryptionSystemActionInput extends SystemActionInput {

  @SystemActionOption(option = "--diskEncryptionResultPath", description = "Local disk encryption result path")
  String diskEncryptionResultPath;

}
