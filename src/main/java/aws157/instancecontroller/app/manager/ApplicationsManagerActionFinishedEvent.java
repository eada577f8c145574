/*
 * ACTION_FINISHED event that carries the instance id and the version of an action that has
 * completed.
 */
package aws157.instancecontroller.app.manager;

public class ApplicationsManagerActionFinishedEvent extends ApplicationsManagerEvent {
  private final String instanceId;
  private final long version;

  public ApplicationsManagerActionFinishedEvent(String instanceId, long version) {
    super(ApplicationsManagerEventType.ACTION_FINISHED);
    this.instanceId = instanceId;
    this.version = version;
  }

  public String getInstanceId() {
    return instanceId;
  }

  public long getVersion() {
    return version;
  }
}
