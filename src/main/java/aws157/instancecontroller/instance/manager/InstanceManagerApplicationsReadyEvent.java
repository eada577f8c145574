package aws157.instancecontroller.instance.manager;

/**
 * Indicates Externally that the InstanceManager has become ready.
 */
public class InstanceManagerApplicationsReadyEvent extends InstanceManagerEvent {

  /**
   * Carries no data; the APPLICATIONS_READY type alone signals readiness.
   */
  public InstanceManagerApplicationsReadyEvent() {
    super(InstanceManagerEventType.APPLICATIONS_READY);
  }

}
