package aws157.instancecontroller.coordinator;

/**
 * A high availability service
 */
public interface HAService {

  /**
   * Transition to the leader state
   *
   * @throws Exception
   */
  void transitionToLeader() throws Exception;

  /**
   * Transition to the follower state
   *
   * @throws Exception
   */
  void transitionToFollower() throws Exception;
}
