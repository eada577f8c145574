package aws157.instancecontroller.instance.manager;

/**
 * Event that's triggered when a bootstrap action is received.
 */
public class InstanceManagerBootstrapInstanceEvent extends InstanceManagerEvent {

  /**
   * No payload; handlers act on the BOOTSTRAP_INSTANCE type alone.
   */
  public InstanceManagerBootstrapInstanceEvent() {
    super(InstanceManagerEventType.BOOTSTRAP_INSTANCE);
  }
  
}
