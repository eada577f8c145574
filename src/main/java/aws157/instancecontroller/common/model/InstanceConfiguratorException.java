/*
 * Unchecked exception that carries a local startup fail reason and an instance status message, and
 * uses that message's detail string as its own exception message; callers read both values back
 * through the getters.
 */
package aws157.instancecontroller.common.model;

import aws157.instancecontroller.InstanceControllerProtos;

public class InstanceConfiguratorException extends RuntimeException {
  private final InstanceControllerProtos.LocalStartupFailReason localStartupFailReason;
  private final InstanceControllerProtos.InstanceStatusMessage instanceStatusMessage;

  public InstanceConfiguratorException(InstanceControllerProtos.LocalStartupFailReason localStartupFailReason, InstanceControllerProtos.InstanceStatusMessage instanceStatusMessage) {
    // instanceStatusMessage must not be null, since its detail is read here before any field is
    // set.
    super(instanceStatusMessage.getDetail());
    this.localStartupFailReason = localStartupFailReason;
    this.instanceStatusMessage = instanceStatusMessage;
  }

  public InstanceConfiguratorException(InstanceControllerProtos.LocalStartupFailReason localStartupFailReason, InstanceControllerProtos.InstanceStatusMessage instanceStatusMessage, Exception exception) {
    // Same as the constructor above, but keeps the given exception as the cause.
    super(instanceStatusMessage.getDetail(), exception);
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
