package aws157.instancecontroller.common.record;

/**
 * Chooses the order in which an action starts on member instances.
 */
public enum ActionStrategy {
	FCFS, // The actions on member Instances will start executing in the order that the Instances come online
	SEQUENTIAL, // The actions on member Instances will start executing on each instance one by one, using the ApplicationsConfiguration.topology to compute the order
	ROLLING // The actions on member Instances will start executing on a rolling basis
}
