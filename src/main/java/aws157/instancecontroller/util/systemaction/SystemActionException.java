package aws157.instancecontroller.util.systemaction;

import aws157.instancecontroller.util.systemaction.SystemActionOutput.ErrorCode;

/**
 * Exception from the system action.
 */
public class SystemActionException extends Exception {
  private ErrorCode errorCode;
  private Object[] args;
  private SystemActionType type;
  private Exception exception;

  /**
   * Same as the full constructor, with no cause.
   */
  public SystemActionException(SystemActionType type, ErrorCode errorCode, Object... args) {
    this(null, type, errorCode, args);
  }

  /**
   * Constructs exceptions for system actions.
   *
   * @param exception the cause of this exception or null
   * @param errorCode error code for this exception
   * @param args the arguments passed to String.format
   */
  public SystemActionException(Exception exception, SystemActionType type, ErrorCode errorCode,
      Object... args) {
    // The message is formatted here, so a format that needs more args than are given throws from
    // the constructor.
    super(String.format(errorCode.getMessageFormat(), args), exception);
    this.type = type;
    this.errorCode = errorCode;
    this.args = args;
    this.exception = exception;
  }

  /**
   * Formats the same args again, so errorDetail matches this exception's message. The cause is
   * kept only in memory, because the output's exception field is transient.
   */
  public SystemActionOutput toSystemActionOutput() {
    return SystemActionOutput.newBuilder()
        .withType(this.type)
        .withErrorCode(this.errorCode, args)
        .withException(exception)
        .build();
  }
}
