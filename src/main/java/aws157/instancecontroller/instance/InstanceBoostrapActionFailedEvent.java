/*
 * Instance event of type BOOTSTRAPACTION_FAILED that carries the local startup fail reason and an
 * instance status message.
 */
package aws157.instancecontroller.instance;

import aws157.instancecontroller.InstanceControllerProtos;

public class InstanceBoostrapActionFailedEvent extends InstanceEvent {
  private final InstanceControllerProtos.LocalStartupFailReason localStartupFailReason;
  private final InstanceControllerProtos.InstanceStatusMessage instanceStatusMessage;

  public InstanceBoostrapActionFailedEvent(InstanceControllerProtos.LocalStartupFailReason localStartupFailReason,
      InstanceControllerProtos.InstanceStatusMessage instanceStatusMessage) {
    super(InstanceEventType.BOOTSTRAPACTION_FAILED);
    this.localStartupFailReason = localStartupFailReason;
    this.instanceStatusMessage = instanceStatusMessage;
  }

  public InstanceControllerProtos.LocalStartupFailReason getLocalStartupFailReason() {
    return localStartupFailReason;
  }

  public InstanceControllerProtos.InstanceStatusMessage getInstanceStatusMessage() {
    return instanceStatusMessage;
  }

  @Override
  public String toString() {
    // Prints an empty reason when it is null; the status message is left out of the text.
    return String.format("InstanceEvent: { type: %s, failReason: %s:, timestamp: %d }",
        getType(), getLocalStartupFailReason() == null ? "" : getLocalStartupFailReason().toString(), getTimestamp());
  }
}
