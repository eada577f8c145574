/*
 * High-availability roles; LocalCoordinator starts in NEUTRAL and moves only to LEADER.
 */
package aws157.instancecontroller.coordinator;

public enum HAState {
  FOLLOWER,
  LEADER,
  NEUTRAL
}
