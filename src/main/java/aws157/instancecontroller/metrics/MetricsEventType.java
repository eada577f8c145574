package aws157.instancecontroller.metrics;

/**
 * Constant names are printed as-is by toString and MetricsService logging, so renaming one changes
 * the logged text.
 */
public enum MetricsEventType {
  //Instance events
  INSTANCE_INIT,
  INSTANCE_READY,
  INSTANCE_PROVISIONED,
  INSTANCE_PROVISION_FAILED,
  INSTANCE_REPROVISIONED,
  INSTANCE_REPROVISION_FAILED,

  //Coordinator Events
  STATE_STORE_READY,
  COORDINATOR_READY,

  //Leader Transition Events
  LEADER_TRANSITION_START,
  LEADER_TRANSITION_END,

  //Follower Transition Events
  FOLLOWER_TRANSITION_START,
  FOLLOWER_TRANSITION_END,

  //Become Leader Event
  BECOME_LEADER,

  //Become Follower Event
  BECOME_FOLLOWER,

  //Applications Events
  APPLICATIONS_READY,
  APPLICATIONS_FAILED,

  //Shutdown Events
  IC_SHUTDOWN_STARTED,
  CLUSTER_SHUTDOWN_STARTED,

  //Error Event
  BOOSTRAPACTION_FAILED,
  PROVISION_COMPONENTS_FAILED
}
