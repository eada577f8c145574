/*
 * Lifecycle event kinds that tag InstanceEvent objects, from initialization through bootstrap,
 * provisioning and reboot to termination.
 */
package aws157.instancecontroller.instance;

public enum InstanceEventType {
  INITIALIZE,
  JOIN,
  JOINED,
  BOOTSTRAP,
  PROVISION,
  PROVISIONED,
  PROVISION_FAILED,
  BOOTSTRAPPED,
  BOOTSTRAPACTION_FAILED,
  REPROVISION,
  REPROVISIONED,
  REPROVISION_FAILED,
  REBOOT,
  REBOOTED,
  RECOVERED,
  TERMINATE
}
