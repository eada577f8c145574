/*
 * Event kinds for the applications client; UPDATE_CONFIG is the only one.
 */
package aws157.instancecontroller.app.client;

public enum ApplicationsClientEventType {
  UPDATE_CONFIG,
}
