/*
 * Kinds of ApplicationsManagerEvent; each event subclass passes one of these to the base
 * constructor, and toString prints it.
 */
package aws157.instancecontroller.app.manager;

public enum ApplicationsManagerEventType {
  PASS_APPS_CONFIG,
  CONFIGURE_APPS,
  APPS_CONFIGURED,
  APPS_RUNNING,
  APPS_TIMEDOUT,
  APPS_FAILED,
  RECONFIGURE_APPS,
  APPS_RECONFIGURED,
  ACTION_FINISHED
}
