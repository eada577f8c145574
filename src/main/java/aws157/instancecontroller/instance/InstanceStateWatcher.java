package aws157.instancecontroller.instance;

import aws157.instancecontroller.common.record.InstanceState;

/**
 * This interface can be used to observe the instance state transitions.
 */
public interface InstanceStateWatcher {
  /**
   * This method is called when instance state changes.
   * @param oldState the instance state before the state change
   * @param newState the instance state after the state change
   * @throws Exception
   */
  void onStateTransition(final InstanceState oldState, final InstanceState newState) throws Exception;
}
