package aws157.instancecontroller.instance.manager;

/**
 * The event is used to notify the first provision has failed
 */
public class InstanceManagerApplicationsFailedEvent extends InstanceManagerEvent {
  private String failureReason;

  public InstanceManagerApplicationsFailedEvent(String failureReason) {
    super(InstanceManagerEventType.APPLICATIONS_FAILED);
    // Stored as given, with no check, so the reason may be null.
    this.failureReason = failureReason;
  }

  public String getFailureReason() {
    return failureReason;
  }


}
