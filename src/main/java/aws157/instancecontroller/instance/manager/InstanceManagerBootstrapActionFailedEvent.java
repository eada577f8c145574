/*
 * Instance manager event of type BOOTSTRAPACTION_FAILED carrying the local startup fail reason and
 * the instance status message that describe a failed bootstrap action.
 */
package aws157.instancecontroller.instance.manager;

import aws157.instancecontroller.InstanceControllerProtos;

/**
 * Event that's triggered on bootstrap action failure
 */
public class InstanceManagerBootstrapActionFailedEvent extends InstanceManagerEvent{

  /**
   * Both fields are final and set only by the constructor, so the event's payload cannot change
   * once it is created.
   */
  private final InstanceControllerProtos.LocalStartupFailReason localStartupFailReason;
  private final InstanceControllerProtos.InstanceStatusMessage instanceStatusMessage;

  public InstanceManagerBootstrapActionFailedEvent(InstanceControllerProtos.LocalStartupFailReason localStartupFailReason,
      InstanceControllerProtos.InstanceStatusMessage instanceStatusMessage) {
    super(InstanceManagerEventType.BOOTSTRAPACTION_FAILED);
    this.localStartupFailReason = localStartupFailReason;
    this.instanceStatusMessage = instanceStatusMessage;
  }

  public InstanceControllerProtos.LocalStartupFailReason getLocalStartupFailReason() {
    return localStartupFailReason;
  }

  public InstanceControllerProtos.InstanceStatusMessage getInstanceStatusMessage() {
    return instanceStatusMessage;
  }
}
