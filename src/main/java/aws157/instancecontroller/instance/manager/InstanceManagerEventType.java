package aws157.instancecontroller.instance.manager;

/**
 * Defines all possible InstanceManager Events. Events transform the state machine.
 */
public enum InstanceManagerEventType {
  /** IC receives the event if it receives a PrepareRegisterInstance request */
  PREPARE_REGISTER_INSTANCE,
  /** IC receives the event if it receives a RegisterInstance request */
  REGISTER_INSTANCE,
  /** Filled in when return value of call made to RegisterInstance comes in */
  REGISTERED_INSTANCE,
  /** IC receives the event if it receives a BootstrapInstance request */
  BOOTSTRAP_INSTANCE,
  // The PROVISION and REPROVISION event is not used yet, could be useful later
  PROVISION_INSTANCE,
  /**
   * Each event subclass fixes its type in its constructor, e.g.
   * InstanceManagerApplicationsTimeoutEvent always uses APPLICATIONS_TIMEOUT. A handler can
   * therefore cast by type, and renaming a constant means updating those constructors.
   */
  REPROVISION_INSTANCE,
  /** IC receives the event if first allocation and provision is successful */
  PROVISIONED_INSTANCE,
  /** IC receives the event if receive second (or more) new allocation and successfully reprovision */
  REPROVISIONED_INSTANCE,
  /** IC receives the event if startup monitoring detects that the Application has become available */
  APPLICATIONS_READY,
  /** IC receives the event if startup monitoring detects that the Application has timed out */
  APPLICATIONS_TIMEOUT,
  /** IC receives the event if first allocated component can not be configured */
  APPLICATIONS_FAILED,
  /** IC receives the event if Bootstrap actions fail to execute */
  BOOTSTRAPACTION_FAILED,
  /** IC receives the event if components can not be provisioned simultaneously */
  PROVISION_COMPONENTS_FAILED,
  /** IC receives the event if new allocated component can not be reconfigured */
  REPROVISION_FAILED,
  /** IC receives the event if Instance will be recovered */
  RECOVER_INSTANCE;
}
