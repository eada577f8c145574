/*
 * LeaderElector calls becomeLeader on gaining leadership and becomeFollower when its leadership
 * loop ends.
 */
package aws157.instancecontroller.quorum;

public interface LeaderElectorCallback {

    void becomeLeader() throws Exception;

    void becomeFollower() throws Exception;
}
