/*
 * Tells a full configuration action apart from a reconfiguration action.
 */
package aws157.instancecontroller.common.record;

public enum ActionType {
	CONFIGURE,
	RECONFIGURE
}
